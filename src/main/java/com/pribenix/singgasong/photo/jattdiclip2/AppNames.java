/*
 * getTitleResId always returns R.string.app_name whatever the context, and getTitle turns any
 * resource id into text through the given context.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.content.Context;

/**
 * The app's name, for texts that need a title when a track has none.
 */
public class AppNames {
    public static int getTitleResId(Context context) {
        return R.string.app_name;
    }

    public static String getTitle(Context context, int resId) {
        return context.getString(resId);
    }
}
