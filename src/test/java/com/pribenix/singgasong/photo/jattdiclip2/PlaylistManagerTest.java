/*
 * Drives each screen's IntentService playlist manager directly, with no activity. A local
 * broadcast receiver keeps the last PLAYLIST_LOADED or PLAYLIST_NOT_LOADED intent. load() calls
 * onHandleIntent with a LOAD action and file name, then idles the main looper so that the
 * broadcast arrives. saveAged() writes a real saved playlist and back-dates its header. This
 * covers both sides of the one-day limit (23 h fresh, 25 h stale) and an unreadable header.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

/**
 * Each screen's playlist manager loading its saved playlist: fresh within a day, stale after,
 * and an unreadable file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use one prefix without a screen name, unlike actions, which carry the screen's
     * simple name.
     */
    static final String EXTRA = "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screens.ALL;
    }

    private final String prefix;
    private final String file;
    private final Class<? extends IntentService> type;
    private IntentService manager;
    private Intent result;

    public PlaylistManagerTest(Class<? extends Activity> screen) throws ClassNotFoundException {
        // For example, Audio617915 gives
        // "com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager."; actions and
        // the preferences name are built from it.
        prefix = "com.pribenix.singgasong.photo.jattdiclip2." + screen.getSimpleName() + ".PlaylistManager.";
        file = screen.getSimpleName() + "_playlist.json";
        type = Class.forName(screen.getName() + "_PlaylistManager").asSubclass(IntentService.class);
    }

    @Before
    public void create() {
        // Only onCreate runs; no intent is started, so work happens only when load() calls
        // onHandleIntent.
        manager = Robolectric.buildIntentService(type).create().get();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        // Local broadcast matching needs every category of the intent to be in the filter, so this
        // admits broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Only the latest broadcast is kept; each load() overwrites the one before.
                result = intent;
            }
        }, filter);
    }

    /** Saves a playlist, then sets the header's save time to the given age. */
    private void saveAged(long ageMillis) throws IOException {
        new Playlist.PlaylistLoader(PlaylistTest.playlist("list", 2)).write(manager, file);
        String body = new String(java.nio.file.Files.readAllBytes(manager.getFileStreamPath(file).toPath()), "UTF-8");
        // Keeps everything from the first newline on and swaps the first line for a header holding
        // only the back-dated timestamp.
        writeFile("{\"timestamp\":" + (System.currentTimeMillis() - ageMillis) + "}"
                + body.substring(body.indexOf('\n')));
    }

    private void writeFile(String text) throws IOException {
        FileOutputStream out = manager.openFileOutput(file, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private String load() throws Exception {
        Intent intent = new Intent(prefix + "action.LOAD", null, manager, type);
        intent.putExtra(EXTRA + "FILENAME", file);
        // onHandleIntent is protected, so it is reached by reflection, and the work runs on the
        // test thread instead of the service's worker.
        Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        work.invoke(manager, intent);
        // LocalBroadcastManager posts delivery to the main looper, so result is set only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        // Strips the screen prefix, leaving for example "broadcast.PLAYLIST_LOADED".
        return result.getAction().substring(prefix.length());
    }

    /** The status the manager keeps in its preferences. */
    private String status() {
        // The preferences name is the prefix without its trailing dot.
        return manager.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    @Test
    public void loadTakesAPlaylistSavedWithinADayAndRefusesAnOlderOne() throws Exception {
        // 23 hours is inside the day: loaded, and the kept status is FRESH.
        saveAged(23 * 3600 * 1000L);
        assertEquals("broadcast.PLAYLIST_LOADED", load());
        assertEquals("FRESH", status());

        saveAged(25 * 3600 * 1000L);
        // 25 hours is past the day: not loaded, and the broadcast's STATUS extra says STALE.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", load());
        assertEquals("STALE", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anUnreadableHeaderEndsInErrorLoadingNotLoading() throws Exception {
        // The first line is not JSON, so the header cannot be read at all.
        writeFile("not json\n{}\n");
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", load());
        assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", status());
    }
}
