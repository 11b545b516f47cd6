package com.pribenix.singgasong.photo.jattdiclip2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Date;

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

        a.a.a.a_2 rater = a.a.a.a_2.a(this);
        rater.c = 3;
        rater.d = 0;
        rater.e_3 = 1;
        rater.b_3.g_3 = R.string.rate_popup_text;
        // Remember the install date on the first launch
        if (rater.a_5.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor editor = a.a.a.e.a(rater.a_5);
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }
        Context rateContext = rater.a_5;
        // This runs once per process start, not per activity launch, so the count tracks
        // application starts.
        int launchTimes = a.a.a.e.c(rater.a_5) + 1;
        SharedPreferences.Editor editor = a.a.a.e.a(rateContext);
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }
}
