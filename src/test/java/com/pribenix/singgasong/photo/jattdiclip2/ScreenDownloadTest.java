/*
 * Runs against every screen in Screens.ALL. Before each test, a local HTTP server on a free port
 * serves a quick track and a slow one. A two-row remote playlist under the screen's name is saved,
 * and open() builds the screen and has its playlist manager load that playlist. Row 0 is the quick
 * track and row 1 the slow one. Each test picks context menu entries through entry and select,
 * then waits on the shared Services with until, which also hands the intents the screen starts to
 * the real services. tearDown releases the slow handler before closing the activity, the services
 * and the server.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * From the screen: the row context menu's download entries for remote tracks served on
 * 127.0.0.1, through the bound cache service.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenDownloadTest {
    /**
     * Prefix for action and extra names, ending in a dot so a screen or component name can be
     * appended directly.
     */
    private static final String P = "com.pribenix.singgasong.photo.jattdiclip2.";

    @ParameterizedRobolectricTestRunner.Parameters
    public static List<Object[]> screens() {
        // Each element is a one-element array holding a screen class, which the runner passes to
        // the constructor.
        return Screens.ALL;
    }

    private final Class<? extends Activity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both latches go to AudioCacheServiceTest.slow. The cancel test treats requested reaching
     * zero as the slow request having arrived, and counts gate down after cancelling.
     */
    private final CountDownLatch requested = new CountDownLatch(1), gate = new CountDownLatch(1);
    private HttpServer server;
    private Services services;
    private ActivityController<? extends Activity> controller;

    public ScreenDownloadTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system pick a free port, so url() must read the bound port back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool rather than a single thread, so a handler held on gate does not stop the quick
        // track from being served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> AudioCacheServiceTest.answer(exchange, "audio/mpeg"));
        server.createContext("/slow.mp3", AudioCacheServiceTest.slow(requested, gate));
        server.start();
        // The order fixes the rows: position 0 is track.mp3 and position 1 is slow.mp3, as every
        // test assumes.
        String[] files = {url("/track.mp3"), url("/slow.mp3")};
        // Titles, empty descriptions and the "audio" types are parallel to files. The file is
        // named after the screen, and open() passes the same name as the FILENAME extra.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(screen.getSimpleName(), "Remote")
                .expand(files, new String[] {"Track", "Slow"}, new String[] {"", ""},
                        new String[] {"audio", "audio"}).build())
                .write(app, screen.getSimpleName() + "_playlist.json");
        open();
    }

    @After
    public void tearDown() throws Exception {
        // Counted down first so a handler still blocked on the slow request can return before the
        // server stops. Counting down a latch already at zero does nothing.
        gate.countDown();
        controller.pause().stop().destroy();
        services.stop();
        server.stop(0);
        // Clears the registered cache map so the next open() waits for a newly registered one.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Opens the screen and has its playlist manager load the saved remote playlist, as the app
     * loads a saved playlist; waits for the list and the cache service.
     */
    private void open() throws Exception {
        // A new Services resets the static broadcast manager and cache maps, so a second open()
        // behaves like a new process.
        services = new Services();
        controller = Robolectric.buildActivity(screen).setup();
        // An explicit component named "<screen class>_PlaylistManager". The intent is not run here
        // but by the deliver calls inside until.
        app.startService(new Intent(P + screen.getSimpleName() + ".PlaylistManager.action.LOAD")
                .setClassName(app, screen.getName() + "_PlaylistManager")
                .putExtra(P + "PlaylistManager.extra.FILENAME", screen.getSimpleName() + "_playlist.json"));
        // Row 1 is the last row of the loaded playlist, so its menu offering play-link shows the
        // remote list is bound, and a non-null map shows the cache service has started.
        services.until(() -> AudioCacheService.getCacheMap("audio_cache.dat") != null
                && entry(1, R.string.audio_context_menu_play_link) != null);
    }

    /**
     * Lays the screen out and returns the list's row at this position.
     */
    private View row(int position) {
        // RecyclerView only creates child views during layout. Without a fixed 480x800 measure and
        // layout, findViewByPosition would return null.
        View window = controller.get().getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        // Null when the position is not laid out inside the window.
        return ((RecyclerView) controller.get().findViewById(R.id.recycler))
                .getLayoutManager().findViewByPosition(position);
    }

    /**
     * Opens the row's context menu and returns its entry with this text, or null when the menu
     * does not offer it.
     */
    private MenuItem entry(int position, int text) {
        // A fresh builder on each call, so entries from an earlier menu never carry over.
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        // row() lays the window out again on each call. A missing row leaves the menu empty, so
        // this returns null and until can poll before the list fills.
        if (row(position) != null) {
            row(position).createContextMenu(menu);
        }
        for (int i = 0; i < menu.size(); i++) {
            // Matches by the displayed title resolved from the resource, and the first match wins.
            if (menu.getItem(i).getTitle().toString().equals(app.getString(text))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int position, int text) {
        MenuItem item = entry(position, text);
        // The failure message is the entry's text, so a missing entry is named in the report.
        assertNotNull(app.getString(text), item);
        // Goes through the activity's handler as a real tap does. Any intents it starts wait for
        // the next deliver.
        controller.get().onContextItemSelected(item);
    }

    @Test
    public void downloadAndPlayFetchesWithTheProgressNotificationThenPlaysTheCopy() throws Exception {
        select(0, R.string.audio_context_menu_download_and_play);
        // The same instance the screen is bound to, because Services registered this object's
        // binder for the cache intent.
        AudioCacheService cache = services.get(AudioCacheService.class);
        // Read right after the selection, before any delivery loop, so the service must already be
        // in the foreground with the downloading title.
        assertEquals(app.getString(R.string.status_downloading), shadowOf(shadowOf(cache)
                .getLastForegroundNotification()).getContentTitle());

        AudioService player = services.get(AudioService.class);
        services.until(player::isPlaying);

        // The current item keeps the remote URL as its uri while isStreaming is false, so it plays
        // from the cached copy.
        assertEquals(url("/track.mp3"), player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
        // The foreground notification has ended once the download finished.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theCopyIsKnownAfterARestartPlaysFromThereAndDeleteRemovesIt() throws Exception {
        select(0, R.string.audio_context_menu_download);
        AudioCacheService cache = services.get(AudioCacheService.class);
        // Taken before the download completes and kept to check that delete removes this very
        // file.
        String path = cache.getFilePath(url("/track.mp3"));
        services.until(() -> cache.isDownloaded(url("/track.mp3")));

        // The user leaves the screen, the process ends, the screen starts anew.
        controller.pause().stop().destroy();
        services.stop();
        // With the in-memory map gone, the downloaded state after open() can only come from what
        // the cache service stored.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        open();
        // Loading is asynchronous, so the test waits for the local-play entry rather than reading
        // the menu once.
        services.until(() -> entry(0, R.string.audio_context_menu_play_local) != null);
        // A known copy replaces the download-and-play offer.
        assertNull(entry(0, R.string.audio_context_menu_download_and_play));
        select(0, R.string.audio_context_menu_play_local);
        AudioService player = services.get(AudioService.class);
        services.until(player::isPlaying);
        assertFalse(player.isStreaming());

        select(0, R.string.audio_context_menu_delete);
        // After delete the row offers download again, and the earlier path no longer exists.
        services.until(() -> entry(0, R.string.audio_context_menu_download_and_play) != null);
        assertFalse(new File(path).exists());
    }

    @Test
    public void aCopyWhoseFileIsGoneIsOfferedForDownloadAgainOnReturn() throws Exception {
        select(0, R.string.audio_context_menu_download);
        AudioCacheService cache = services.get(AudioCacheService.class);
        services.until(() -> cache.isDownloaded(url("/track.mp3")));
        // The file is removed behind the service. assertTrue confirms it existed, so the test
        // cannot pass on a wrong path.
        assertTrue(new File(cache.getFilePath(url("/track.mp3"))).delete());

        // The screen returns through restart, start and resume without being recreated, so that
        // path must check the file again.
        controller.pause().stop().restart().start().resume();

        services.until(() -> entry(0, R.string.audio_context_menu_download_and_play) != null);
        assertNull(entry(0, R.string.audio_context_menu_play_local));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // A one-element array so the anonymous receiver can set a flag the test reads.
        boolean[] ended = new boolean[1];
        // A broadcast carrying the default category only matches a filter that lists it.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The download's own end carries the request's TO_PATH.
                ended[0] |= intent.hasExtra(P + "extra.TO_PATH");
            }
        }, filter);
        // Row 1 is slow.mp3, whose response is held on gate so the download stays running.
        select(1, R.string.audio_context_menu_download);
        // The downloader works on its own thread, as on a device, so the screen stays usable.
        services.get(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Both the server having received the request and the menu offering cancel must hold
        // before cancelling.
        services.until(() -> requested.getCount() == 0
                && entry(1, R.string.audio_context_menu_cancel_download) != null);

        select(1, R.string.audio_context_menu_cancel_download);
        // Services hands a ".CANCEL" action to the IntentService's onStartCommand, not
        // onHandleIntent, so it arrives while the transfer still runs on the downloader's thread.
        services.deliver();
        // Releases the held response so the transfer returns and the downloader can end and
        // broadcast.
        gate.countDown();
        services.until(() -> ended[0]);

        AudioCacheService cache = services.get(AudioCacheService.class);
        // After the end broadcast the item is CANCELLED, its partial file is gone and the row
        // offers download again.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url("/slow.mp3")).state);
        assertFalse(new File(cache.getFilePath(url("/slow.mp3"))).exists());
        assertNotNull(entry(1, R.string.audio_context_menu_download_and_play));
    }

    @Test
    public void theCurrentTracksMenuPausesAndStopsIt() throws Exception {
        // A plain tap plays the row, unlike the menu entries used above.
        row(0).performClick();
        AudioService player = services.get(AudioService.class);
        services.until(player::isPlaying);

        select(0, R.string.audio_context_menu_pause);
        // The pause intent from the menu only runs on deliver.
        services.deliver();
        assertTrue(player.isPaused());
        // A paused track's menu no longer offers pause.
        assertNull(entry(0, R.string.audio_context_menu_pause));
        select(0, R.string.audio_context_menu_stop);
        services.deliver();
        assertTrue(player.isStopped());
    }
}
