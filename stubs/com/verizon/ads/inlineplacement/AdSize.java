/*
 * Stand-in for the Verizon Ads SDK's inline AdSize, for builds and tests without the real SDK: a
 * banner's width and height in dp.
 */
package com.verizon.ads.inlineplacement;

public class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
