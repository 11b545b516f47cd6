package com.pribenix.singgasong.photo.jattdiclip2;

import android.content.Context;
import android.content.res.Resources;

public class AndromoApplication extends AirBopApplication {
    private static Context context;
    private static Resources resources;
    /**
     * context is set only in onCreate, so calling this before onCreate has run passes a null
     * context to AnalyticsHelper.start.
     */
    static void updateAnalyticsState(boolean disabled) {
        if (disabled) {
            AnalyticsHelper.stop();
        } else {
            AnalyticsHelper.start(context);
        }
    }

    public static Context getContext() {
        return context;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load later.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        resources = getResources();
        context = getApplicationContext();
        AdHelper.init();

        hotchemi.android.rate.AppRate rater = hotchemi.android.rate.AppRate.with(this);
        rater.setInstallDays(3);
        rater.setLaunchTimes(0);
        rater.setRemindInterval(1);
        rater.setMessage(R.string.rate_popup_text);
        // Remember the install date on the first launch, and count this start (monitor() does
        // both in android_rate_pref_file).
        // This runs once per process start, not per activity launch, so the count tracks
        // application starts.
        rater.monitor();
    }
}
