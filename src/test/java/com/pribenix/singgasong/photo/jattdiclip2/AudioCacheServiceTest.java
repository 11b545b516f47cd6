/*
 * Runs real downloads through AudioCacheService and FileDownloader against a local HTTP server.
 * Each test starts a server on a free port, records the downloader's and the cache's local
 * broadcasts, and creates the cache service. Tests send commands straight to onStartCommand.
 * pump() and await() then drive the main looper and hand each recorded service start to one
 * controller per class, until a matching broadcast has been recorded. The broadcasts list, the
 * services map, the startId counter and the two latches are shared between the helpers and the
 * slow.mp3 handler.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Downloads through AudioCacheService and FileDownloader from a local HTTP server. Services the
 * code starts are run here (Robolectric only records them), each class as one instance.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the services use.
     */
    private static final String P = "com.pribenix.singgasong.photo.jattdiclip2.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper, so entries appear only when pump() idles it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Keyed by class name, so each service class has one instance per test; tearDown destroys
     * every entry.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * One-shot latches for the slow.mp3 handler: requested opens once the first 64 KiB is sent,
     * and gate lets the rest go.
     */
    private final CountDownLatch requested = new CountDownLatch(1), gate = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService cache;
    /**
     * Grows with every onStartCommand call to any service, so no two starts share an id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        Services.freshProcess();
        // Port 0 takes a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each exchange runs on its own thread, so a slow.mp3 response waiting on the gate does
        // not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> answer(exchange, "audio/mpeg"));
        // Same body as track.mp3; only the content type differs.
        server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8"));
        server.createContext("/slow.mp3", slow(requested, gate));
        server.start();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR",
                "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // create() runs onCreate but not onStartCommand; commands come later through command().
        cache = startCache();
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Drops the in-memory map for this file name, the same step the restart test uses, so it
        // does not carry into the next test.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        server.stop(0);
    }

    static void answer(HttpExchange exchange, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A fixed length of 3000 zero bytes, which the download test checks as the file size.
        exchange.sendResponseHeaders(200, 3000);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(new byte[3000]);
        }
    }

    /**
     * Sends a little, counts requested down, then waits for the gate before the rest.
     */
    static HttpHandler slow(CountDownLatch requested, CountDownLatch gate) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 65,536 + 3,145,728 = 3,211,264 bytes up front.
            exchange.sendResponseHeaders(200, 65536 + (3 << 20));
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[65536]);
                out.flush();
                requested.countDown();
                // After 10 s the handler goes on even if the gate was never opened. A write to a
                // client that has hung up throws, which the catch takes.
                gate.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 << 20]);
            } catch (IOException | InterruptedException e) {
                // the client hung up
            }
        };
    }

    private AudioCacheService startCache() {
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class).create();
        // Registered so pump() reuses this instance and tearDown destroys it.
        services.put(AudioCacheService.class.getName(), controller);
        return controller.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void command(String action, String url) {
        // Each command is a new start with the next startId.
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action)
                .putExtra(P + "extra.FROM_URI", url), 0, ++startId);
    }

    /**
     * Delivers the local broadcasts and the services started so far.
     */
    @SuppressWarnings("unchecked")
    private void pump() throws ClassNotFoundException {
        // Delivers recorded broadcasts and other posted main-thread work before reading the
        // started services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Robolectric only records startService calls; this pops them one by one and delivers
        // each. A delivered start may start another service, so the looper is idled after each.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (!services.containsKey(name)) {
                // The service is built and created on the first start for its class.
                services.put(name, Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name)).create());
            }
            services.get(name).get().onStartCommand(next, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // Polls for up to 10 s, pumping before each check so results from download threads reach
        // the broadcasts list.
        long end = System.currentTimeMillis() + 10000;
        for (pump(); !done.getAsBoolean(); pump()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private Intent find(String action, String extra, String value) {
        for (Intent intent : broadcasts) {
            // Returns the first match in arrival order; extra names get the P + "extra." prefix.
            if (intent.getAction().equals(P + action)
                    && (extra == null || value.equals(intent.getStringExtra(P + "extra." + extra)))) {
                return intent;
            }
        }
        return null;
    }

    private Intent awaitBroadcast(String action) throws Exception {
        await(() -> find(action, null, null) != null);
        return find(action, null, null);
    }

    private String download(String path) throws Exception {
        command("DOWNLOAD", url(path));
        awaitBroadcast("AudioCache.broadcast.DOWNLOADED");
        // Returns the URL so tests can look the item up afterwards.
        return url(path);
    }

    @Test
    public void downloadWritesTheFileWithProgressNotificationAndFlagsTheItem() throws Exception {
        String url = url("/track.mp3");
        command("DOWNLOAD", url);
        // The foreground notification is set as soon as the command is taken, before any bytes
        // arrive.
        assertNotNull(shadowOf(cache).getLastForegroundNotification());

        Intent done = awaitBroadcast("AudioCache.broadcast.DOWNLOADED");

        assertEquals(url, done.getStringExtra(P + "extra.FROM_URI"));
        // The saved file holds exactly the 3000 bytes the server sent.
        assertEquals(3000, new File(done.getStringExtra(P + "extra.TO_PATH")).length());
        assertTrue(cache.isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheMapIsSavedAndKnownAfterRestart() throws Exception {
        // Names the file the cache map is saved to; SAVED shows it was written.
        cache.setCurrentFile("audio_cache.dat");
        String url = download("/track.mp3");
        awaitBroadcast("AudioCache.broadcast.SAVED");

        // The process ends: services, pending starts and the in-memory maps are gone.
        services.remove(AudioCacheService.class.getName()).destroy();
        // Drains starts still pending so the new instance does not get them.
        while (shadowOf(app).getNextStartedService() != null) {
            // dropped
        }
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        cache = startCache();
        cache.setCurrentFile("audio_cache.dat");
        // Cleared so the LOADED found next comes from the new instance.
        broadcasts.clear();
        awaitBroadcast("AudioCache.broadcast.LOADED");

        assertTrue(cache.isDownloaded(url));
        // The downloaded file is still on disk and is found through the reloaded map.
        assertTrue(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = download("/track.mp3");
        String path = cache.getFilePath(url);

        command("DELETE", url);
        awaitBroadcast("AudioCache.broadcast.DELETED");

        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(url));
    }

    @Test
    public void cancelStopsARunningDownloadOnceAndTheQueuedOneStillArrives() throws Exception {
        String url = url("/slow.mp3"), queued = url("/track.mp3");
        command("DOWNLOAD", url);
        // Waits until the first 64 KiB has been sent, so the cancel hits a transfer already
        // running.
        await(() -> requested.getCount() == 0);
        // Queued behind the slow download.
        command("DOWNLOAD", queued);

        cache.cancelDownload(url);
        pump();
        // The downloader has not stopped itself, because the queued download is still to run.
        assertFalse(shadowOf(services.get(FileDownloader.class.getName()).get()).isStoppedBySelf());
        // Lets the server go on; the cancelled client has already hung up.
        gate.countDown();
        await(() -> find("AudioCache.broadcast.DOWNLOADED", "FROM_URI", queued) != null);

        // The cancelled URL never reports DOWNLOADED.
        assertNull(find("AudioCache.broadcast.DOWNLOADED", "FROM_URI", url));
        // Only the download's own end, which carries the request's TO_PATH, reports the cancel.
        broadcasts.removeIf(intent -> !intent.getAction().equals(P + "FileDownloader.broadcast.CANCELLED"));
        assertEquals(1, broadcasts.size());
        assertEquals(cache.getFilePath(url), broadcasts.get(0).getStringExtra(P + "extra.TO_PATH"));
        // The item is marked CANCELLED and its partial file has been removed.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void aCancelOrARequestWithoutExtrasIsTakenByTheDownloader() throws Exception {
        // Built directly, with no cache service in between.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        services.put(FileDownloader.class.getName(), downloader);

        // A cancel when nothing is running, then a start with no action or extras.
        downloader.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, ++startId);
        downloader.get().onStartCommand(new Intent(), 0, ++startId);

        // awaitBroadcast returns the first ERROR, so the cancel, sent first, must not have
        // reported a different error.
        assertEquals(app.getString(R.string.error_invalid_parameters),
                awaitBroadcast("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cachedTrackAnswersAlreadyInCacheAndLeavesNoNotification() throws Exception {
        String url = download("/track.mp3");

        command("DOWNLOAD", url);
        // One pump is enough: the answer comes without any network access.
        pump();

        assertNotNull(find("AudioCache.broadcast.ALREADY_IN_CACHE", "FROM_URI", url));
        NotificationManager manager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is left, not even a finished one.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void htmlAnswerOrUnreachableServerEndsInError() throws Exception {
        String html = url("/page.mp3");
        String unreachable;
        // Binds a free port and closes it when the block ends, so nothing listens there and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, server.getAddress().getAddress())) {
            unreachable = "http://127.0.0.1:" + socket.getLocalPort() + "/track.mp3";
        }
        command("DOWNLOAD", html);
        command("DOWNLOAD", unreachable);

        // The FILE extra carries the URL that failed; both requests must fail, each on its own.
        await(() -> find("AudioCache.broadcast.ERROR", "FILE", html) != null
                && find("AudioCache.broadcast.ERROR", "FILE", unreachable) != null);

        // The HTML answer is rejected and leaves no file behind.
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(html).state);
        assertFalse(new File(cache.getFilePath(html)).exists());
    }
}
