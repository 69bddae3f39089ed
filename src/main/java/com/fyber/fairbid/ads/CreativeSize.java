/*
 * Immutable width and height pair for banners. You can create it directly or through a fluent
 * builder, which starts both dimensions at 0. Equality and hashing use only the two numbers, so
 * separately built sizes with equal dimensions match.
 */
package com.fyber.fairbid.ads;

import androidx.annotation.NonNull;

/**
 * A banner size. Width and height may also be the layout values -1 (match parent) and -2 (wrap
 * content).
 */
public class CreativeSize {
    public static final CreativeSize BANNER_320_50 = Builder.newBuilder().withWidth(320).withHeight(50).build();

    public final int width;
    public final int height;

    public CreativeSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass comparison, an instance of a subclass never equals a plain
        // CreativeSize, even with the same dimensions.
        if (o == null || getClass() != o.getClass()) return false;
        CreativeSize that = (CreativeSize) o;
        return width == that.width && height == that.height;
    }

    @Override
    public int hashCode() {
        // For BANNER_320_50 this gives 31 * 320 + 50 = 9970. Layout values such as -1 or -2 go
        // through the same formula unchanged.
        return 31 * width + height;
    }

    @NonNull
    @Override
    public String toString() {
        // Negative layout values print as they are, for example "-1x50" for a match-parent width.
        return width + "x" + height;
    }

    /**
     * Builds a size; unset dimensions are 0.
     */
    public static class Builder {
        public int width;
        public int height;

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder withWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder withHeight(int height) {
            this.height = height;
            return this;
        }

        public CreativeSize build() {
            return new CreativeSize(width, height);
        }
    }
}
