/*
 * Stand-in for the analytics service, which can't be had here: it records nothing.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.content.Context;

public class AnalyticsHelper {
    public static void start(Context context) {
    }

    public static void stop() {
    }
}
