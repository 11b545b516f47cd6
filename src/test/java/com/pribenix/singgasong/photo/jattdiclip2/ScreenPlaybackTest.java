/*
 * Runs against every screen in Screens.ALL with a new Services per test. The player fetched in
 * setUp is the instance the screens bind to. open builds the activity with an optional intent and
 * runs what it started. tapRow and click tap a view and then settle, which delivers intents and
 * advances the main looper. Assertions then read the player's state, the screen's texts and the
 * latest toast. Services makes every media source report 180000 ms, which is where the "3:00"
 * total comes from.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * Each screen: open, play a row, the controls, the modes, the options menu and the AutoPlayTrack
 * extra. (A rotation is in TrackInfoTest.)
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest {
    /**
     * The name pattern labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screens.ALL;
    }

    private final Class<? extends Activity> screen;
    private Services services;
    private AudioService player;

    public ScreenPlaybackTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        services = new Services();
        // Fetched before any screen opens, so Services creates it first and the screens' binds
        // reach this same object.
        player = services.get(AudioService.class);
    }

    private ActivityController<? extends Activity> open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume before the started intents
        // are delivered.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        services.deliver();
        return controller;
    }

    private String[] titles(Activity activity) {
        // The array is found by the name "<screen>_track_titles". getIdentifier gives 0 when there
        // is none, and getStringArray then throws.
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(
                screen.getSimpleName() + "_track_titles", "array", activity.getPackageName()));
    }

    private void tapRow(Activity activity, int position) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition is null for a row not laid out, so only visible rows
        // can be tapped.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Delivers what the screen started and lets the player prepare. */
    private void settle() throws Exception {
        services.deliver();
        // Advancing the looper clock by 100 ms runs delayed posts due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTitleRowsAndControls() throws Exception {
        Activity activity = open(null).get();

        // The title must equal the label the manifest gives this activity.
        assertEquals(activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0)
                .loadLabel(activity.getPackageManager()).toString(), activity.getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // One row per entry in the screen's titles array.
        assertEquals(titles(activity).length, list.getAdapter().getItemCount());
        assertEquals(titles(activity)[0], ((TextView) list.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.title)).getText().toString());
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.seekbar, R.id.track_title, R.id.time_current, R.id.time_total}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // The ad container only has to exist. Its visibility is not checked.
        assertNotNull(activity.findViewById(R.id.contentAdLayout));
    }

    @Test
    public void tappingARowPlaysItAndShowsItsTitleAndTimes() throws Exception {
        Activity activity = open(null).get();

        tapRow(activity, 1);

        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(titles(activity)[1], player.getCurrentItem().title);
        assertTrue(text(activity, R.id.track_title).contains(titles(activity)[1]));
        // 180000 ms from the media info shows as 3:00.
        assertEquals("3:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertNotNull(shadowOf(player).getLastForegroundNotification());
    }

    @Test
    public void controlsPauseResumeSkipAndSeek() throws Exception {
        Activity activity = open(null).get();
        tapRow(activity, 0);

        click(activity, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        View time = activity.findViewById(R.id.time_current);
        // Samples the time view's visibility at 600 ms and again 500 ms later. A change between
        // the two samples shows the blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int blink = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue("the time blinks while paused", blink != time.getVisibility());

        click(activity, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        click(activity, R.id.next);
        assertEquals(titles(activity)[1], player.getCurrentItem().title);
        // Next then previous brings the player back to row 0.
        click(activity, R.id.prev);
        assertEquals(titles(activity)[0], player.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true. 90000 ms is 1:30, and the position
        // is checked with >= because playback goes on during settle.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        settle();
        assertTrue(player.getPosition() >= 90000);
        assertEquals("1:30", text(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSwitchToastAndAreKept() throws Exception {
        ActivityController<? extends Activity> controller = open(null);
        Activity activity = controller.get();

        click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The modes are read from the player after a row plays.
        tapRow(activity, 0);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // The screen is destroyed but Services is kept, so the second open sees the modes already
        // set.
        controller.pause().stop().destroy();

        Activity again = open(null).get();
        // Repeat was one track, so the next click reports all songs, which shows the mode survived
        // the new screen.
        click(again, R.id.indicator_repeat);
        assertEquals(again.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // Shuffle is turned off through the menu so the indicator can turn it on again.
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        click(again, R.id.indicator_shuffle);
        assertEquals(again.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuSharesStopsAndFindsNoCurrentTrack() throws Exception {
        Activity activity = open(null).get();
        tapRow(activity, 0);

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text names the playing track.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(titles(activity)[0]));

        shadowOf(activity).clickMenuItem(R.id.stop);
        settle();
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // After stop there is no current track to go to.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** Each screen's track arrays seven times over: more rows than the window shows. */
    @Implements(Resources.class)
    public static class LongArrays extends ShadowResources {
        /**
         * The Resources object this shadow stands for.
         */
        @RealObject private Resources resources;

        @Implementation
        protected String[] getStringArray(int id) {
            // The real lookup goes through ExpandablePlaylistTest.ResourcesDirect, so it does not
            // call back into this shadow.
            String[] array = reflector(ExpandablePlaylistTest.ResourcesDirect.class, resources).getStringArray(id);
            // Only the four track arrays are lengthened, which keeps files, titles, descriptions
            // and types parallel.
            if (!resources.getResourceEntryName(id).matches(".*_track_(files|titles|descriptions|types)")) {
                return array;
            }
            // With 3 tracks this gives 21 rows, and row i takes array[i % 3], so row 12 is track
            // 0. An empty array gives zero rows and the loop never runs.
            String[] rows = new String[array.length * 7];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = array[i % array.length];
            }
            return rows;
        }
    }

    @Test
    @Config(shadows = LongArrays.class)
    public void goToCurrentTrackBringsTheRowThatPlaysIntoView() throws Exception {
        // Row 12 exists only because the arrays were lengthened.
        Activity activity = open(new Intent().putExtra("AutoPlayTrack", 12)).get();
        settle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.scrollToPosition(0);
        settle();
        // Scrolled to the top, row 12 is outside the 800-pixel window and has no holder.
        assertNull(list.findViewHolderForAdapterPosition(12));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        settle();
        // After the menu entry the playing row is laid out and has a holder.
        assertNotNull(list.findViewHolderForAdapterPosition(12));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
        Activity activity = open(new Intent().putExtra("AutoPlayTrack", 1)).get();
        settle();

        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(titles(activity)[1], player.getCurrentItem().title);
    }
}
