package com.pribenix.singgasong.photo.jattdiclip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio617915_PlaylistManagerTest {
    static final String PREFIX = "com.pribenix.singgasong.photo.jattdiclip2.Audio617915.PlaylistManager.";
    static final String EXTRA = "com.pribenix.singgasong.photo.jattdiclip2.PlaylistManager.extra.";
    static final String FILE = "Audio617915_playlist.json";

    private Audio617915_PlaylistManager manager;
    private Intent result;

    @Before
    public void create() {
        manager = Robolectric.buildIntentService(Audio617915_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                result = intent;
            }
        }, filter);
    }

    /** Saves a playlist, then sets the header's save time to the given age. */
    private void saveAged(long ageMillis) throws IOException {
        new Playlist.PlaylistLoader(PlaylistTest.playlist("Audio617915/list", 2)).write(manager, FILE);
        String body = new String(java.nio.file.Files.readAllBytes(manager.getFileStreamPath(FILE).toPath()), "UTF-8");
        writeFile("{\"timestamp\":" + (System.currentTimeMillis() - ageMillis) + "}"
                + body.substring(body.indexOf('\n')));
    }

    private void writeFile(String text) throws IOException {
        FileOutputStream out = manager.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private String load() {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, manager, Audio617915_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return result.getAction().substring(PREFIX.length());
    }

    @Test
    public void loadTakesAPlaylistSavedWithinADayAndRefusesAnOlderOne() throws IOException {
        saveAged(23 * 3600 * 1000L);
        assertEquals("broadcast.PLAYLIST_LOADED", load());
        assertEquals(2, Audio617915_PlaylistManager.getLoadedPlaylist().size());
        assertSame(PlaylistStatus.FRESH, Audio617915_PlaylistManager.readStatus(manager));

        saveAged(25 * 3600 * 1000L);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", load());
        assertEquals("STALE", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anUnreadableHeaderEndsInErrorLoadingNotLoading() throws IOException {
        writeFile("not json\n{}\n");
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", load());
        assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
        assertSame(PlaylistStatus.ERROR_LOADING, Audio617915_PlaylistManager.readStatus(manager));
    }
}
