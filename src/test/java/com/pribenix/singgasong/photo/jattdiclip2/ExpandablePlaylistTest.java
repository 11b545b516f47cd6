/*
 * Runs once for each screen in Screens.ALL against a local HTTP server, with FeedArrays rewriting
 * each screen's track arrays to name one feed, optionally after the first shipped track. Tests
 * drive the activity through Robolectric and call services.deliver() before reading results. The
 * server counts every request in fetches, which is how a test tells a feed fetch from a load of
 * the saved playlist. leave() swaps in a new Services to begin afresh, and age() back-dates the
 * saved file so that it counts as stale. The static feed and bundled fields are shared with the
 * shadow and are reset before each test.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Through the screen: its track arrays name one podcast feed (served here on 127.0.0.1),
 * so its playlist manager expands, saves and reloads the playlist.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ExpandablePlaylistTest.FeedArrays.class)
public class ExpandablePlaylistTest {
    /** The feed the screens' track arrays name. */
    static String feed;
    /** Whether the arrays hold the screen's first bundled track ahead of the feed. */
    static boolean bundled;

    /**
     * The screens' track arrays as the app's resources hold them when the playlist is one feed
     * (the shipped arrays hold bundled tracks only).
     */
    @Implements(Resources.class)
    public static class FeedArrays extends ShadowResources {
        /**
         * The Resources instance this shadow stands for, injected by Robolectric so that names can
         * be resolved and the real method reached.
         */
        @RealObject private Resources resources;

        /**
         * Chooses by name suffix: an entry ending _track_files becomes {feed}, one ending
         * _track_types becomes {"feed"}, and titles or descriptions become {"Cast"}. With bundled
         * set, shipped[0] goes first, giving two entries. Every other array is returned as
         * shipped.
         */
        @Implementation
        protected String[] getStringArray(int id) {
            String name = resources.getResourceEntryName(id);
            // The @Direct call runs Resources' own getStringArray and skips this shadow, so
            // reading the shipped array does not call back into this method.
            String[] shipped = reflector(ResourcesDirect.class, resources).getStringArray(id);
            if (name.matches(".*_track_(files|titles|descriptions|types)")) {
                String own = name.endsWith("files") ? feed : name.endsWith("types") ? "feed" : "Cast";
                // shipped[0] is read only when bundled is set, so only that case needs a non-empty
                // shipped array.
                return bundled ? new String[] {shipped[0], own} : new String[] {own};
            }
            return shipped;
        }
    }

    @ForType(Resources.class)
    interface ResourcesDirect {
        @Direct
        String[] getStringArray(int id);
    }

    /**
     * Each Object[] in Screens.ALL supplies the single constructor argument, a screen's activity
     * class.
     */
    @ParameterizedRobolectricTestRunner.Parameters
    public static List<Object[]> screens() {
        return Screens.ALL;
    }

    private final Class<? extends Activity> screen;
    private final Class<? extends Service> manager;
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpServer server;
    private Services services;

    public ExpandablePlaylistTest(Class<? extends Activity> screen) throws ClassNotFoundException {
        this.screen = screen;
        // The manager is found by naming convention: the screen's full class name plus
        // "_PlaylistManager". A screen lacking one fails in the constructor with
        // ClassNotFoundException.
        manager = Class.forName(screen.getName() + "_PlaylistManager").asSubclass(Service.class);
    }

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, so url() reads the actual port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Counted before the path is inspected, so fetches includes the failed and cancelled
            // requests too.
            fetches.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow.xml")) {
                // While its worker waits for the feed, the manager is sent CANCEL (on the main thread).
                services.get(manager).onStartCommand(new Intent("com.pribenix.singgasong.photo.jattdiclip2."
                        + screen.getSimpleName() + ".PlaylistManager.action.CANCEL", null,
                        RuntimeEnvironment.getApplication(), manager), 0, 99);
                // The exchange is closed without any response headers or body being sent.
                exchange.close();
                return;
            }
            // /feed.xml gets a two-item RSS channel whose enclosures point back at this server.
            // Every other path gets an HTML page, which is not a feed.
            byte[] body = (path.equals("/feed.xml") ? "<rss version=\"2.0\"><channel><title>Cast</title>"
                    + "<item><title>One</title><enclosure url=\"" + url("/one.mp3") + "\"/></item>"
                    + "<item><title>Two</title><enclosure url=\"" + url("/two.mp3") + "\"/></item>"
                    + "</channel></rss>" : "<html><body>Not a feed</body></html>").getBytes("UTF-8");
            // The length given is the byte count of the UTF-8 body, matching what is then written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Each test begins with the feed URL and no bundled track. Tests that need other values
        // set the statics after this runs.
        feed = url("/feed.xml");
        bundled = false;
        services = new Services();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private ActivityController<? extends Activity> start() throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        // Tests read rows straight after start() returns, so delivery happens here, not in each
        // test.
        services.deliver();
        return controller;
    }

    /** Leaves the screen, and the app's process ends: the next start begins afresh. */
    private void leave(ActivityController<? extends Activity> controller) throws Exception {
        // pause, stop and destroy are applied in that order, as Robolectric requires.
        controller.pause().stop().destroy();
        services.deliver();
        services = new Services();
    }

    /** Dates the saved playlist back by a day and an hour. */
    private void age() throws Exception {
        // The saved file is named after the screen: its simple class name plus "_playlist.json",
        // in the app's private files.
        File file = RuntimeEnvironment.getApplication().getFileStreamPath(screen.getSimpleName() + "_playlist.json");
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Keeps everything from the first newline on and replaces the first line with a header
        // holding only a timestamp. The timestamp is 25 * 3600 * 1000 = 90,000,000 ms ago, an hour
        // past one day; any other header field is dropped.
        Files.write(file.toPath(), ("{\"timestamp\":" + (System.currentTimeMillis() - 25 * 3600 * 1000L) + "}"
                + saved.substring(saved.indexOf('\n'))).getBytes(StandardCharsets.UTF_8));
    }

    private List<String> rows(Activity activity) {
        // Only child views that are laid out are read, so the titles are the visible rows, not the
        // whole adapter.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private MenuItem refresh(Activity activity) {
        // Tests treat this item's action view as the spinner: shown while a refresh runs, null
        // once it has ended.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private String status() {
        // The manager's status lives in shared preferences named after its action prefix, under
        // the key STATUS. null means none is stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.pribenix.singgasong.photo.jattdiclip2."
                + screen.getSimpleName() + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    @Test
    public void refreshExpandsTheFeedIntoItsEpisodesAndTheyPlay() throws Exception {
        Activity activity = start().get();
        assertEquals(Arrays.asList("One", "Two"), rows(activity));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Checked before deliver(), while the refresh is still pending.
        assertTrue(refresh(activity).getActionView().isShown());
        services.deliver();
        assertNull(refresh(activity).getActionView());
        // One fetch of /feed.xml at start and one for the refresh; no episode file has been
        // requested yet.
        assertEquals(2, fetches.get());

        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        services.deliver();
        AudioService player = services.get(AudioService.class);
        assertTrue(player.isPlaying());
        // The second row is the feed's second item, so the player holds the enclosure URL of
        // "Two".
        assertEquals(url("/two.mp3"), player.getCurrentItem().uri);
    }

    @Test
    public void theNextStartWithinADayLoadsTheSavedPlaylistAndFetchesNothing() throws Exception {
        // The first start fetches and saves. After leave(), a start within a day must show the
        // same rows without a second fetch.
        leave(start());
        assertEquals(Arrays.asList("One", "Two"), rows(start().get()));
        assertEquals(1, fetches.get());
    }

    @Test
    public void aSavedPlaylistOlderThanADayIsFetchedAgainOnReturnAndAtTheNextStart() throws Exception {
        ActivityController<? extends Activity> controller = start();
        // Stopped but not destroyed, so restart() later makes the screen return rather than start
        // anew.
        controller.pause().stop();
        services.deliver();
        // Ageing between stop and return makes the return find a stale playlist, giving the second
        // fetch. After leave(), ageing again makes the fresh start fetch a third time.
        age();
        controller.restart().resume();
        services.deliver();
        assertEquals(2, fetches.get());

        leave(controller);
        age();
        assertEquals(Arrays.asList("One", "Two"), rows(start().get()));
        assertEquals(3, fetches.get());
    }

    /** Plays the screen's second row: the class that the player's notification opens. */
    private String notificationOpens(Activity activity) throws Exception {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        services.deliver();
        // Reads the content PendingIntent of the AudioService's last foreground notification and
        // returns the component class of its saved intent.
        return shadowOf(shadowOf(services.get(AudioService.class)).getLastForegroundNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void theNotificationOfAnExpandedOrSavedPlaylistOpensItsScreen() throws Exception {
        ActivityController<? extends Activity> controller = start();
        // The first check covers the playlist just expanded from the feed. After leave(), the
        // second covers the one loaded from the saved file.
        assertEquals(screen.getName(), notificationOpens(controller.get()));
        leave(controller);
        assertEquals(screen.getName(), notificationOpens(start().get()));
    }

    @Test
    public void theInfoOfABundledTrackReadWhileTheScreenTurnsShowsOnceItsPlaylistIsBack() throws Exception {
        // With bundled set, row 0 is the screen's first shipped track, and its title is captured
        // before the screen is recreated.
        bundled = true;
        ActivityController<? extends Activity> controller = start();
        String title = rows(controller.get()).get(0);
        TrackInfoTest.chooseTrackInfo(controller.get());

        // The recreated screen asks its playlist manager for the playlist again.
        controller.recreate();
        services.deliver();

        TextView shown = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        // The dialog must show the title captured before recreation, so its text is filled once
        // the recreated screen has its playlist again.
        assertEquals(title, shown.getText().toString());
    }

    /** Refreshes from the feed at the path: the spinner must end; returns the status kept. */
    private String refreshFrom(String path) throws Exception {
        Activity activity = start().get();
        // feed changes only after the screen has started, so the start still expands /feed.xml and
        // only the refresh uses the new path.
        feed = url(path);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        services.deliver();
        // Whether the refresh failed or was cancelled, the spinner must be gone.
        assertNull(refresh(activity).getActionView());
        return status();
    }

    @Test
    public void aFeedThatIsNotRssEndsTheSpinnerWithTheErrorStatus() throws Exception {
        // /page.html gets the HTML body, so expansion fails.
        assertEquals("ERROR_EXPANDING", refreshFrom("/page.html"));
    }

    @Test
    public void aCancelEndsTheSpinnerWithTheCancelledStatus() throws Exception {
        // /slow.xml makes the server handler send CANCEL while the fetch is still open.
        assertEquals("CANCELLED_EXPANDING", refreshFrom("/slow.xml"));
    }
}
