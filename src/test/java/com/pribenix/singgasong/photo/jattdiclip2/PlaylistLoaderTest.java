/*
 * Saves a two-track playlist (an asset and a live stream) that is shuffled, set to repeat all and
 * moved to index 1. It reads the playlist back through Playlist.PlaylistLoader. The header
 * timestamp is checked after open() and before read(), and must fall between the time taken before
 * write and now. The remaining asserts check that items, descriptions, shuffle order, current
 * index and repeat mode survive the round trip.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {
    @Test
    public void savedPlaylistReadsBackWithItsSaveTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist saved = new Playlist.PlaylistExpander("Audio617915/list", "List").expand(
                new String[]{"a.wav", "http://127.0.0.1:1/live"}, new String[]{"A", "Live"},
                new String[]{"first", "radio"}, new String[]{"asset", "stream"}).build();
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The shuffled order is what gets saved; hasSameOrder later compares the read list against
        // it.
        saved.shuffle();
        saved.setCurrentIndex(1);
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).write(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "test_playlist.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist read = loader.read(context);

        // Both id and folder come back equal to the expander's first argument.
        assertEquals("Audio617915/list", read.id);
        assertEquals("Audio617915/list", read.folder);
        assertEquals(2, read.size());
        assertTrue(read.getItem(0).isSameAs(saved.getItem(0)));
        assertTrue(read.getItem(1).type.isLiveStream());
        assertEquals("radio", read.getItem(1).description);
        assertTrue(read.hasSameOrder(saved));
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
    }
}
