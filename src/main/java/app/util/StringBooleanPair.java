/*
 * Immutable value holder pairing a single string with a single boolean flag.
 */
package app.util;

public final class StringBooleanPair {
    public final String string;
    public final boolean flag;

    public StringBooleanPair(String string, boolean flag) {
        this.string = string;
        this.flag = flag;
    }
}
