/*
 * Drives AudioService through its playlist with Robolectric's ShadowMediaPlayer, so no audio is
 * fetched. Every source reports a 1000 ms duration with no preparation delay. start() builds a
 * three-track playlist and records state and error broadcasts. Tests start playback with play(),
 * move time past a track's end with finishTrack(), and then check the index, the playing state and
 * the last broadcast.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private AudioService service;
    private Playlist playlist;
    private final List<Intent> received = new ArrayList<Intent>();

    @Before
    public void start() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Duration 1000 ms and preparation delay 0, so a track is ready as soon as the
                // looper runs.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        service = Robolectric.buildService(AudioService.class).create().get();
        // Port 1 is never contacted, because the shadow player serves every source.
        String[] files = {"http://127.0.0.1:1/a.mp3", "http://127.0.0.1:1/b.mp3", "http://127.0.0.1:1/c.mp3"};
        playlist = new Playlist.PlaylistExpander("list", "List")
                .expand(files, files, files, new String[]{"audio", "audio", "audio"}).build();
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter("com.pribenix.singgasong.photo.jattdiclip2.broadcast.STATE_CHANGED");
        filter.addAction("com.pribenix.singgasong.photo.jattdiclip2.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver appends in delivery order, so the newest broadcast is at the end of the
        // list.
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private void play(int index) {
        Intent intent = new Intent(service.getPlayAction(), null, service, AudioService.class);
        intent.putExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.TRACK_INDEX", index);
        // Every call uses start id 1.
        service.onStartCommand(intent, 0, 1);
        // Runs the posted prepare-and-start work so playback has begun when play() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        // 1100 ms passes the 1000 ms duration by 100 ms, so the completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playsTheTappedTrackAndStopsAfterTheLastWithRepeatOff() {
        play(1);
        assertTrue(service.isPlaying());
        assertEquals("http://127.0.0.1:1/b.mp3", service.getCurrentItem().uri);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("Playing", received.get(received.size() - 1)
                .getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.STATE"));

        finishTrack();
        // After b finishes, the next index, c, is playing.
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        finishTrack();
        // c is the last track and repeat is off, so playback stops instead of wrapping to a.
        assertTrue(service.isStopped());
    }

    @Test
    public void playsABundledTrackOfTheScreensPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(service);
        // Points the expander at the screen's bundled asset folder before the tracks are added.
        expander.assetsPath = "Audio617915/playlist_1064047_928934_617915";
        playlist = expander.addTracks(service, R.array.Audio617915_track_files, R.array.Audio617915_track_titles,
                R.array.Audio617915_track_descriptions, R.array.Audio617915_track_types).build();
        service.setPlaylist(playlist);
        play(1);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentItem().isAsset());
        // The duration comes from the media info provider set in start().
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void repeatOneTrackPlaysTheTrackAgain() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        finishTrack();
        // With ONE_TRACK the index stays at 2 after the track ends, and playback continues.
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatKeepsFailingIsRetriedThenReported() {
        // Makes setting this data source throw every time, so every attempt fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:1/a.mp3"), new IOException("down"));
        play(0);
        // Three retries are made before the service gives up and stops.
        assertEquals(3, service.retryCount);
        assertTrue(service.isStopped());
        Intent error = received.get(received.size() - 1);
        assertEquals("com.pribenix.singgasong.photo.jattdiclip2.broadcast.ERROR", error.getAction());
        // The last broadcast is the error, and it carries a message.
        assertNotNull(error.getStringExtra("com.pribenix.singgasong.photo.jattdiclip2.extra.ERROR_MESSAGE"));
    }
}
