/*
 * Serves a fixed RSS document at /feed.xml and an HTML page at every other path. It expands a
 * two-entry list, a bundled asset then a feed URL, through Playlist.PlaylistExpander. The feed
 * holds three items, one without an enclosure, so the expansion must give the asset plus two audio
 * tracks. The HTML page must make the whole build fail.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {
    /**
     * Enclosure URLs name port 1 and are only compared as strings here. The CDATA description
     * keeps its markup as text.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Cast</title>"
            + "<item><title>One</title><description><![CDATA[First <b>show</b>]]></description>"
            + "<enclosure url=\"http://127.0.0.1:1/one.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Two</title><enclosure url=\"http://127.0.0.1:1/two.mp3\"/></item>"
            + "</channel></rss>";

    private HttpServer server;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system choose a free port, which expand() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = (exchange.getRequestURI().getPath().equals("/feed.xml")
                        ? FEED : "<html><body>Not a feed</body></html>").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Playlist expand(String path) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // The four arrays are parallel. Index 0 is asset "a.wav"; index 1 is typed "feed" and
        // stands for the feed's items.
        return new Playlist.PlaylistExpander("list", "List").expand(new String[]{"a.wav", url},
                new String[]{"A", "Feed"}, new String[]{"", ""}, new String[]{"asset", "feed"}).build();
    }

    @Test
    public void feedItemsWithAnEnclosureBecomeAudioTracks() {
        Playlist p = expand("/feed.xml");
        // 3 = the asset plus One and Two. "No audio" lacks an enclosure and is left out.
        assertEquals(3, p.size());
        assertEquals(AudioItem.Type.ASSET, p.getItem(0).type);
        AudioItem one = p.getItem(1);
        assertEquals("One", one.title);
        assertEquals("First <b>show</b>", one.description);
        assertEquals("http://127.0.0.1:1/one.mp3", one.uri);
        assertEquals(AudioItem.Type.AUDIO, one.type);
        assertEquals("Two", p.getItem(2).title);
    }

    @Test
    public void aBodyThatIsNoRssFailsTheExpansion() {
        // Failure gives null for the whole build, not a playlist holding only the asset.
        assertNull(expand("/page.html"));
    }
}
