/*
 * Reads colours from Android themes and derives colours that stay readable on them. Only
 * getThemeResId and resolveColor read the current theme directly. getBackgroundColor reads from a
 * style resource id, such as the one getThemeResId returns. getTextColor and getControlColor are
 * pure arithmetic on packed colour ints.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours read from the app's theme, and colours that stay readable on them.
 */
public class ThemeColors {
    /**
     * The style resource that the theme attribute names, or 0.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();

        // resolveRefs is true, so an attribute that points at a style is followed through to that
        // style's resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }

        return 0;
    }

    /**
     * The primary colour of the given theme, which its bars are drawn in.
     */
    public static int getBackgroundColor(Context context, int themeResId) {
        // Reads from the given style resource rather than the current theme, so it works for a
        // theme that is not applied.
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {R.attr.colorPrimary});
        int color = a.getColor(0, Color.BLACK);
        // A TypedArray must be recycled once read; the colour is copied out first.
        a.recycle();
        return color;
    }

    /**
     * White on a dark background, black on a light one.
     */
    public static int getTextColor(int bgColor) {
        // Weighted brightness from 0 to 1, with green counting most. Pure red gives 0.299, so
        // white text; mid grey 128 gives about 0.502, so black text.
        double luminance = (0.299 * Color.red(bgColor) + 0.587 * Color.green(bgColor)
                + 0.114 * Color.blue(bgColor)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /**
     * The accent colour halfway to the background, for controls that are switched off.
     */
    public static int getControlColor(int bgColor, int accentColor) {
        // Each channel is the floor of the average, and the result is always fully opaque. Black
        // with accent (255, 64, 129) gives (127, 32, 64).
        return Color.rgb((Color.red(bgColor) + Color.red(accentColor)) / 2,
                (Color.green(bgColor) + Color.green(accentColor)) / 2,
                (Color.blue(bgColor) + Color.blue(accentColor)) / 2);
    }

    /**
     * Reads the colour attribute from the context's own theme, falling back to black when the
     * theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }
}
