/*
 * Tests the app's start-up work: the rating library's install date and launch count, the rating
 * dialog once the install is old enough, and the registered Glide module. Each start goes through
 * restart(), which clears the library's static instance and its preferences before calling
 * onCreate on the shared Application.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.List;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import hotchemi.android.rate.AppRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {
    @Test
    public void startRecordsInstallDateOnceAndCountsEachStart() throws Exception {
        // An install date of 0 lets onCreate record the current time.
        SharedPreferences prefs = restart(0L);
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        long installDate = prefs.getLong("android_rate_install_date", 0L);
        assertTrue(installDate > 0L);
        // restart() cleared the preferences, so this start is the first one counted.
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));
        assertEquals(app.getApplicationContext(), AndromoApplication.getContext());

        // A second start without clearing: the date must stay the same and the count must grow.
        app.onCreate();

        assertEquals(installDate, prefs.getLong("android_rate_install_date", 0L));
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
    }

    @Test
    public void rateDialogShowsOnAScreenOnceInstalledThreeDays() throws Exception {
        new Services();
        // Installed just now, so no dialog is expected.
        restart(System.currentTimeMillis());
        Robolectric.buildActivity(Audio617915.class).setup();
        assertNull(ShadowDialog.getLatestDialog());

        // Four days old (345,600,000 ms earlier), which is past the three-day threshold.
        restart(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
        Robolectric.buildActivity(Audio617915.class).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void glideConfigurationIsTheRegisteredGlideModule() {
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        // Exactly one module, the app's own, is declared in the manifest.
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }

    /**
     * Starts the application again with the given install date (0: none yet). AppRate keeps the
     * first Application it saw, and tests share one process, so it starts afresh too.
     */
    private static SharedPreferences restart(long installDate) throws Exception {
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // The field is static, so the target object is null.
        singleton.set(null, null);
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        // commit() writes synchronously, so onCreate reads the new values; clear() also resets the
        // launch count.
        prefs.edit().clear().putLong("android_rate_install_date", installDate).commit();
        app.onCreate();
        return prefs;
    }
}
