// Stand-in for the Chartboost SDK's CBLogging, for builds and tests without the real SDK: only the
// log levels the adapter passes.
package com.chartboost.sdk.Libraries;

public class CBLogging {
    public enum Level { ALL, NONE }
}
