/*
 * Runs every test once per screen class, building it under Robolectric, long-clicking its first
 * list row and choosing Track info from the context menu. trackInfo records the progress dialog
 * that this choice shows and steps the services until it closes, then returns the latest dialog:
 * the info dialog on success, or still the progress dialog on failure. Stream cases bind a
 * throwaway screen to the player, give the player a playlist with the same id holding one stream,
 * then build the screen under test so it takes that playlist over. assertFailed relies on the
 * progress field that an earlier trackInfo call set.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * A row's context menu, Track info: a progress dialog, then the info dialog or the failure toast.
 * Live streams are served by a local SHOUTcast-like server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Each Object[] in Screens.ALL becomes the constructor's single argument.
     */
    @ParameterizedRobolectricTestRunner.Parameters
    public static List<Object[]> screens() {
        return Screens.ALL;
    }

    private final Class<? extends Activity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();
    /**
     * Counts requests to the status page; JUnit makes a new instance per test, so it starts at
     * zero each time.
     */
    private final AtomicInteger asked = new AtomicInteger();
    /**
     * Stays null unless the test called serve, which is why tearDown checks it.
     */
    private HttpServer server;
    private Activity activity;
    private Dialog progress;

    public TrackInfoTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of zero stops at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsTitleDescriptionAndTags() throws Exception {
        activity = Robolectric.buildActivity(screen).setup().get();
        services.deliver();
        // The screen hands its playlist to the player; its first row is a bundled track.
        Playlist playlist = services.get(AudioService.class).getPlaylist();
        AudioItem track = playlist.getItem(0);
        // The retriever knows a bundled file by its offset in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Android's openFd only works on assets stored uncompressed in the package.
        AssetFileDescriptor afd = app.getAssets().openFd(playlist.folder + "/" + track.uri);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sine Waves");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        // The metadata is registered first because the look-up runs inside trackInfo.
        Dialog info = trackInfo();

        assertEquals(track.title, text(info, R.id.title_text));
        assertEquals(track.description, text(info, R.id.description_text));
        assertEquals("The Tones", text(info, R.id.artist_text));
        assertEquals("Sine Waves", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
    }

    @Test
    public void rotationKeepsTheInfoDialogAndTheModes() throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        // The click here changes the repeat mode; after rotation a further click must announce
        // repeating all songs, which depends on the mode surviving the rebuild.
        activity.findViewById(R.id.indicator_repeat).performClick();
        Dialog before = trackInfo();
        String title = text(before, R.id.title_text);

        // Destroys the activity and builds a new one from its saved instance state.
        controller.recreate();
        services.deliver();

        // The recreated screen shows its own dialog, rebuilt from its saved state.
        Dialog info = ShadowDialog.getLatestDialog();
        assertNotSame(before, info);
        assertTrue(info.isShowing());
        assertEquals(title, text(info, R.id.title_text));
        controller.get().findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamShowsItsServerFigures() throws Exception {
        // Traced through the assertions: 12 and 9 fill the current-listeners text, 30 the peak,
        // 100 the maximum, 128 the bitrate, and the last field ends the title.
        serve(200, "<html><body>12,1,30,100,9,128,Some Band - Some Song</body></html>");

        Dialog info = trackInfo();

        String figures = text(info, R.id.shoutcast_text);

        assertTrue(figures, figures.contains(app.getString(R.string.metadata_status_online)));
        assertTrue(figures, figures.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(figures, figures.contains(app.getString(R.string.metadata_peak_listeners, 30)));
        assertTrue(figures, figures.contains(app.getString(R.string.metadata_max_listeners, 100)));
        assertTrue(figures, figures.contains(app.getString(R.string.metadata_bitrate, 128)));
        // Only the end is checked, so the title may carry text before the song.
        assertTrue(text(info, R.id.title_text).endsWith("Some Band - Some Song"));
    }

    @Test
    public void errorPageFailsAndIsNotAskedAgain() throws Exception {
        // The body is still sent with the 404 status.
        serve(404, "<html><body>Not found</body></html>");

        trackInfo();
        assertFailed();

        // The stream is remembered as bad: its info shows at once, without its server.
        Dialog info = trackInfo();
        // "Radio" is the title streamScreen gave the stream item.
        assertEquals("Radio", text(info, R.id.title_text));
        // One request proves that the second look-up never reached the server.
        assertEquals(1, asked.get());
    }

    @Test
    public void noServerFails() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket closes when the try ends, so nothing
        // listens on that port afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        streamScreen("http://127.0.0.1:" + port + "/stream");

        trackInfo();
        assertFailed();
    }

    private void assertFailed() {
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No dialog followed the progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /**
     * A stream server whose status page answers with the status and body given.
     */
    private void serve(int status, String page) throws Exception {
        // Port 0 picks a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served, so asked counts status-page requests alone, not requests for
        // the stream path.
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Passing the body length sends a fixed-length response rather than a chunked one.
            exchange.sendResponseHeaders(status, body.length);
            // Closing the response body ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        streamScreen("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
    }

    /**
     * Opens the screen again while the player holds a version of its playlist with one live
     * stream, which the screen takes over when it binds the player.
     */
    private void streamScreen(String uri) throws Exception {
        // This first screen is only built to bind the player and is not kept.
        Robolectric.buildActivity(screen).setup();
        services.deliver();
        AudioService player = services.get(AudioService.class);
        // The same id as the player's current playlist lets the next screen take it over; the
        // arrays are parallel, one entry per item.
        player.setPlaylist(new Playlist.PlaylistExpander(player.getPlaylist().id, "Radio").expand(new String[] {uri},
                new String[] {"Radio"}, new String[] {"A live radio."}, new String[] {"stream"}).build());
        // This second screen is the one the test drives.
        activity = Robolectric.buildActivity(screen).setup().get();
    }

    /**
     * Long-clicks the first row, picks Track info from its context menu, and returns the last
     * dialog once the look-up has ended (the progress dialog is gone).
     */
    private Dialog trackInfo() throws Exception {
        services.deliver();
        chooseTrackInfo(activity);
        // Right after the menu choice, the latest dialog is the progress dialog.
        progress = ShadowDialog.getLatestDialog();
        // The look-up ends when the screen takes its progress dialog down.
        services.until(() -> !progress.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Long-clicks the first row and picks Track info from its context menu. */
    static void chooseTrackInfo(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Needs at least one laid-out row, which setup provides.
        list.getChildAt(0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // Items are matched by their label rather than their position, so the menu's order does
        // not matter.
        for (int i = 0; i < items.getCount(); i++) {
            if (activity.getString(R.string.audio_context_menu_track_info).equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
    }

    private static String text(Dialog dialog, int id) {
        // The view must exist in the dialog and be a TextView, or this throws.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
