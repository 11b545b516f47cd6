/*
 * Stand-in for the ad network glue, which can't be had here: it shows no ad and leaves the ad
 * layout as it is.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {
    public static void init() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
