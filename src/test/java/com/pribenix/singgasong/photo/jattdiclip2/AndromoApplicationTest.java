package com.pribenix.singgasong.photo.jattdiclip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.lang.reflect.Field;

import hotchemi.android.rate.AppRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {
    @Test
    public void startRecordsInstallDateOnceAndCountsEachStart() throws Exception {
        // AppRate keeps the first Application it saw; tests share one process, so start afresh.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        prefs.edit().clear().commit();
        app.onCreate();
        long installDate = prefs.getLong("android_rate_install_date", 0L);
        assertTrue(installDate > 0L);
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));
        assertEquals(app.getApplicationContext(), AndromoApplication.getContext());

        app.onCreate();

        assertEquals(installDate, prefs.getLong("android_rate_install_date", 0L));
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
    }
}
