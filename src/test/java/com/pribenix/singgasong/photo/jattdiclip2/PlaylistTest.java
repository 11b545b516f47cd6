/*
 * Builds asset-only playlists through PlaylistExpander. Tests check how next and previous move
 * under each repeat mode, that shuffling plays every track once without changing item indexes, and
 * that matches compares ids only. PlaylistManagerTest reuses playlist().
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * For size n it gives files t0.wav to t(n-1).wav, titles "Track i" (also passed as
     * descriptions) and type asset. The id is passed as both expander arguments.
     */
    static Playlist playlist(String id, int size) {
        String[] files = new String[size], titles = new String[size], types = new String[size];
        for (int i = 0; i < size; ++i) {
            files[i] = "t" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander(id, id).expand(files, titles, titles, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("a", 3);
        p.setCurrentIndex(2);
        // From the last index 2 with the default repeat mode, COMPLETED gives -1 and MANUAL wraps
        // to 0. Under ONE_TRACK, COMPLETED stays on 0 and MANUAL moves to 1. Under ALL_TRACKS from
        // 2, COMPLETED wraps to 0 and previous() wraps back to 2.
        assertEquals(-1, p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, p.next(Playlist.AdvanceReason.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertEquals(0, p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.previous());
    }

    @Test
    public void shuffledOrderPlaysEachTrackOnceAndKeepsTheList() {
        Playlist p = playlist("a", 20);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        // Begins with one MANUAL step, then steps by COMPLETED until -1; Set.add returns false on
        // any repeat.
        for (int i = p.next(Playlist.AdvanceReason.MANUAL); i >= 0; i = p.next(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(i));
        }
        assertEquals(20, played.size());
        // Index 7 still holds t7.wav: shuffling changes the play order, not the item list.
        assertEquals("t7.wav", p.getItem(7).uri);
        assertFalse(p.hasSameOrder(playlist("a", 20)));
    }

    @Test
    public void playlistsMatchByIdOnly() {
        assertTrue(playlist("a", 2).matches(playlist("a", 3)));
        assertFalse(playlist("a", 2).matches(playlist("b", 2)));
        // A null argument gives false.
        assertFalse(playlist("a", 2).matches(null));
    }
}
