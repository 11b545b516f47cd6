/*
 * Holds a playlist's tracks in two orders: the fixed list order that all indexes refer to, and the
 * permutation in order, which next and previous follow while shuffled. PlaylistExpander builds a
 * Playlist from resource string arrays, fetching each RSS feed on a worker thread so that the
 * feed's entries become AUDIO tracks. PlaylistLoader saves a Playlist as two JSON lines in an
 * app-private file and reads it back. open must run before read, because read uses the file name
 * open stored. Both helpers keep a volatile state that another thread can set to CANCELLED.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The tracks of one screen, in list order, with a play order (used while shuffled), the current
 * track and the shuffle and repeat modes the player follows.
 */
public class Playlist {

    /**
     * SHUFFLE makes next and previous follow order; SEQUENTIAL ignores order and walks the list
     * indexes.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Checked only when a track completes; a MANUAL next always wraps from the last track to the
     * first.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How the playlist is loaded: by its screen, as soon as the screen starts. */
    public enum LoadMode { AUTOMATIC }

    /** Why the player moves on: the user asked for it, or the track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Track-type tokens of the resource arrays; filled by prepare(). */
    private static Map<String, AudioItem.Type> trackTypes;

    /** Identifies the playlist (its asset folder); playlists with the same id match. */
    public String id;
    public String name;
    /** Asset folder of the ASSET tracks. */
    public String folder;
    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    // Carried from a playlist to its expansion and saved with it.
    public String playlistUrl;
    public String shoutcastFile;
    public String shoutcastServer;
    public int longPlayTolerance;

    /**
     * order was sized from this list in the constructor, so the two line up only while the list
     * keeps its size.
     */
    private final List<AudioItem> items;
    /** order[k] is the list index of the k-th track to play while shuffled. */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range index into -1.
     */
    private int currentIndex = -1;

    /**
     * Starts with the identity order, so order[i] == i until shuffle() runs.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; ++i) {
            order[i] = i;
        }
    }

    /**
     * Builds the token table of the track types once.
     */
    static synchronized void prepare() {
        // The field is assigned only after the map is filled, and the method is synchronized, so a
        // concurrent caller never sees a partial table.
        if (trackTypes == null) {
            Map<String, AudioItem.Type> types = new HashMap<String, AudioItem.Type>();
            types.put("asset", AudioItem.Type.ASSET);
            types.put("audio", AudioItem.Type.AUDIO);
            types.put("stream", AudioItem.Type.STREAM);
            types.put("feed", AudioItem.Type.FEED);
            trackTypes = types;
        }
    }

    static AudioItem.Type typeOf(String token) {
        prepare();
        // Tokens are trimmed and lower-cased, so " Feed " maps to FEED. A null or unknown token
        // throws instead of returning null, so one bad resource entry stops the whole build.
        AudioItem.Type type = token == null ? null : trackTypes.get(token.trim().toLowerCase(Locale.US));
        if (type == null) {
            throw new IllegalArgumentException("Unknown track type: " + token);
        }
        return type;
    }

    static String tokenOf(AudioItem.Type type) {
        // Inverse of typeOf for the saved JSON: FEED gives "feed", which typeOf reads back.
        return type.name().toLowerCase(Locale.US);
    }

    /**
     * True when a track of the arrays is a feed, which has to be fetched to list its tracks.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter array. An entry counts only when its type is FEED and its file is
        // not empty, and an unknown type token met before such an entry throws.
        for (int i = 0; i < types.length && i < files.length; ++i) {
            if (typeOf(types[i]) == AudioItem.Type.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * The same playlist, perhaps in another version (e.g. reloaded): same id.
     */
    public boolean matches(Playlist other) {
        // Compares ids only, so two instances with different tracks or orders can still match.
        return other != null && AudioItem.equal(id, other.id);
    }

    /**
     * The very same instance.
     */
    public boolean isSame(Playlist other) {
        return other == this;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the stored permutation even in SEQUENTIAL mode, where next and previous do not
        // use it.
        return other != null && Arrays.equals(order, other.order);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // On a 3-track list, both 5 and -2 clear the current track to -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // Rejects negative indexes, so -1 never counts as current.
        return index >= 0 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Key of the track in the download cache: its uri.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        // null for an index outside the list.
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            // The first match wins, so with duplicate tracks the lowest list index is returned.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            // The first match wins here as well.
            if (AudioItem.equal(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws a new play order for shuffle mode; the list order stays.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); ++i) {
            indexes.add(i);
        }
        // Each call draws a new permutation. currentIndex is a list index, so the current track
        // stays current while its place in the play order moves.
        Collections.shuffle(indexes);
        // Writes into the existing array, whose length is the item count taken at construction.
        for (int i = 0; i < order.length; ++i) {
            order[i] = indexes.get(i);
        }
    }

    /** List index of the k-th track to play. */
    private int playOrder(int k) {
        // In SHUFFLE with order {2, 0, 1}, step 0 plays list index 2.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[k] : k;
    }

    /** Place of the current track in the play order, -1 if none. */
    private int playPosition() {
        // Searches the play order for the current list index. With currentIndex -1 nothing matches
        // and -1 comes back, which next and previous treat as before the first step.
        for (int k = 0; k < items.size(); ++k) {
            if (playOrder(k) == currentIndex) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last.
     * @return the new current index, -1 for an empty playlist
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int k = playPosition();
        // Step 0, or no current track, wraps to the last step: with 4 tracks, step 0 goes to step
        // 3. The repeat mode is not consulted.
        k = k <= 0 ? items.size() - 1 : k - 1;
        currentIndex = playOrder(k);
        return currentIndex;
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it and
     * OFF stops after the last track; otherwise the last track is followed by the first.
     * @return the new current index, or -1 when there is none to play (the index is kept)
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // ONE_TRACK keeps the index only for a completed track when a track is current; a manual
        // skip still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return currentIndex;
        }
        // With no current track, playPosition gives -1, so k is 0 and play starts at the first
        // step.
        int k = playPosition() + 1;
        if (k >= items.size()) {
            // With 3 tracks in OFF and the current track at step 2, a completion returns -1 and
            // leaves currentIndex unchanged, while a manual next wraps to step 0. ALL_TRACKS wraps
            // in both cases.
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            k = 0;
        }
        currentIndex = playOrder(k);
        return currentIndex;
    }

    /**
     * Builds a playlist: from the resource arrays as they are, or with each feed fetched and its
     * items listed (expand, on a worker thread; cancel() may come from another thread).
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        /**
         * Becomes the playlist's folder, and also its id when no id was set.
         */
        public String assetsPath;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistUrl;
        public String shoutcastFile;
        public String shoutcastServer;
        public int longPlayTolerance;

        /**
         * Collects tracks in the order they are added; build copies the list, so later additions
         * do not reach a playlist already built.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() writes it from another thread while expand reads it between
         * entries and feed events.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        /**
         * The feed connection in progress, published so that cancel() can disconnect it and end a
         * blocked read.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            // Only the owner is set here; id, name and assetsPath stay null unless assigned later,
            // so build would give a playlist with a null id.
            ownerClassName = context.getClass().getName();
        }

        /**
         * For a playlist known by id; the id is its asset folder.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            // The same value serves as both id and asset folder.
            this.assetsPath = id;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
                                          int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // Walks the files array, so the other arrays need at least as many entries. FEED
            // entries are added unexpanded, and the state stays PENDING, which build accepts.
            for (int i = 0; i < files.length; ++i) {
                tracks.add(new AudioItem(typeOf(types[i]), files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        /**
         * Adds the tracks, each feed replaced by the AUDIO tracks of its items. A feed that cannot
         * be fetched or is no RSS makes the expansion fail.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            state = PlaylistLoader.LoadState.RUNNING;
            try {
                // The cancel check runs before each entry. Tracks added before a cancel stay in
                // the list, but build then returns null.
                for (int i = 0; i < files.length && !isCancelled(); ++i) {
                    AudioItem.Type type = typeOf(types[i]);
                    // A feed adds its items' tracks in feed order, at the feed's place in the
                    // list; the feed entry's own title and description are not kept.
                    if (type == AudioItem.Type.FEED) {
                        readFeed(files[i]);
                    } else {
                        tracks.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                    }
                }
                if (!isCancelled()) {
                    state = PlaylistLoader.LoadState.DONE;
                }
            } catch (IOException | XmlPullParserException e) {
                if (!isCancelled()) {
                    state = PlaylistLoader.LoadState.FAILED;
                }
            } catch (RuntimeException e) {
                // A connection cut by cancel() may also fail this way (the JDK's HttpURLConnection).
                if (!isCancelled()) {
                    throw e;
                }
            }
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            // Published before any network wait, so a cancel() during connect or read can cut it.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            // 15-second limits on connecting and on each read, so a stalled server ends in an
            // IOException and a FAILED expansion.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            try {
                // Any status other than 200 throws and fails the whole expansion, not only this
                // feed.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                InputStream in = conn.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding leaves the parser to work out the encoding from the document
                // itself.
                parser.setInput(in, null);
                parser.nextTag();
                // The root must be rss, so an Atom feed or an HTML page throws
                // XmlPullParserException and fails the expansion.
                parser.require(XmlPullParser.START_TAG, null, "rss");
                AudioItem item = null;
                // Text collects across TEXT and CDATA events and resets at every start tag, so an
                // element's text is everything since the most recent opening tag.
                String text = "";
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                     event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        text = "";
                        if ("item".equals(tag)) {
                            // Each item starts as an AUDIO track with an empty title and
                            // description and no uri.
                            item = new AudioItem(AudioItem.Type.AUDIO, null, "", "");
                        } else if (item != null && "enclosure".equals(tag)) {
                            // The enclosure's url attribute becomes the uri; a later enclosure in
                            // the same item replaces an earlier one.
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) {
                        text += parser.getText();
                    } else if (event == XmlPullParser.END_TAG && item != null) {
                        if ("title".equals(tag)) {
                            item.title = text.trim();
                        } else if ("description".equals(tag)) {
                            item.description = text.trim();
                        } else if ("item".equals(tag)) {
                            // Items without an enclosure url are dropped.
                            if (item.uri != null && item.uri.length() > 0) {
                                tracks.add(item);
                            }
                            item = null;
                        }
                    }
                }
                in.close();
            } finally {
                // Cleared before disconnecting, so a later cancel() cannot reach the connection of
                // a finished feed.
                connection = null;
                conn.disconnect();
            }
        }

        /**
         * Stops an expansion from another thread, cutting a feed download short.
         */
        public void cancel() {
            // The state is set before disconnecting, so the expand thread already sees CANCELLED
            // when the cut connection makes its read fail, and does not record FAILED.
            state = PlaylistLoader.LoadState.CANCELLED;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        /**
         * @return the playlist, or null when the expansion failed or was cancelled
         */
        public Playlist build() {
            // A PENDING expander, one filled only through addTracks, builds normally.
            if (state == PlaylistLoader.LoadState.FAILED || isCancelled()) {
                return null;
            }
            // The copy gives the playlist a list of its own, so the order array sized from it
            // stays aligned.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(tracks));
            // Falls back to the asset folder when no id was set.
            playlist.id = id != null ? id : assetsPath;
            playlist.name = name;
            playlist.folder = assetsPath;
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.playlistUrl = playlistUrl;
            playlist.shoutcastFile = shoutcastFile;
            playlist.shoutcastServer = shoutcastServer;
            playlist.longPlayTolerance = longPlayTolerance;
            // A shuffled playlist gets a new random order at every build.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist to an app-private file and reads it back. The file's first line is a
     * header with the time of saving; the second line is the playlist.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoadState state = LoadState.PENDING;
        /** When the opened or written file was saved (epoch ms). */
        public long timestamp;

        /**
         * Set from the constructor for write, and replaced by read.
         */
        private Playlist playlist;
        /**
         * Stored by open and used by read, so open must come first.
         */
        private String filename;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the header. A missing file throws FileNotFoundException; an unreadable header
         * marks the load as failed.
         */
        public void open(Context context, String filename) throws IOException {
            // A load cancelled before it starts does nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            this.filename = filename;
            BufferedReader reader = reader(context);
            try {
                // An empty file gives a null header and FAILED rather than an exception, and a
                // header without a numeric timestamp fails through JSONException. read does not
                // check for this, so callers check hasFailed after open.
                String header = reader.readLine();
                if (header == null) {
                    state = LoadState.FAILED;
                } else {
                    timestamp = new JSONObject(header).getLong("timestamp");
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
            } finally {
                reader.close();
            }
        }

        /**
         * Reads the playlist of the opened file.
         * @return the playlist, or null when cancelled
         */
        public Playlist read(Context context) throws IOException {
            if (isCancelled()) {
                return null;
            }
            BufferedReader reader = reader(context);
            try {
                // Skips the header line; the file is read again from the start because open closed
                // its reader.
                reader.readLine();
                String body = reader.readLine();
                if (body == null) {
                    throw new IOException("No playlist in " + filename);
                }
                playlist = fromJson(new JSONObject(body));
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } finally {
                reader.close();
            }
            // A cancel during the read still returns the parsed playlist but keeps the CANCELLED
            // state.
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // The header records the time of writing, not the time the playlist was built.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any existing file of that name.
            Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                // Writes two lines, the header JSON and then the playlist JSON, each ended by a
                // newline, as open and read expect.
                writer.write(new JSONObject().put("timestamp", timestamp).toString());
                writer.write('\n');
                writer.write(toJson(playlist).toString());
                writer.write('\n');
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } finally {
                writer.close();
            }
        }

        private BufferedReader reader(Context context) throws IOException {
            return new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                // JSONObject.put with a null value leaves the key out, so null fields are absent
                // from the file and come back as null through optString(..., null).
                items.put(new JSONObject().put("type", tokenOf(item.type)).put("uri", item.uri)
                        .put("title", item.title).put("description", item.description)
                        .put("album", item.album).put("artist", item.artist).put("year", item.year));
            }
            JSONArray order = new JSONArray();
            // The permutation is saved even in SEQUENTIAL mode, so a later switch to SHUFFLE keeps
            // it.
            for (int index : p.order) {
                order.put(index);
            }
            return new JSONObject().put("id", p.id).put("name", p.name).put("folder", p.folder)
                    .put("owner", p.ownerClassName).put("loadMode", p.loadMode.name())
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("playlistUrl", p.playlistUrl).put("shoutcastFile", p.shoutcastFile)
                    .put("shoutcastServer", p.shoutcastServer)
                    .put("longPlayTolerance", p.longPlayTolerance)
                    .put("currentIndex", p.currentIndex).put("order", order).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); ++i) {
                JSONObject o = array.getJSONObject(i);
                // type and uri are required: a missing one throws JSONException, which read turns
                // into a failed load.
                AudioItem item = new AudioItem(typeOf(o.getString("type")), o.getString("uri"),
                        o.optString("title", null), o.optString("description", null));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.ownerClassName = json.optString("owner", null);
            // Mode names must match the constants exactly as name() wrote them; anything else
            // throws IllegalArgumentException.
            p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.playlistUrl = json.optString("playlistUrl", null);
            p.shoutcastFile = json.optString("shoutcastFile", null);
            p.shoutcastServer = json.optString("shoutcastServer", null);
            // 0 when the key is absent.
            p.longPlayTolerance = json.optInt("longPlayTolerance");
            JSONArray order = json.getJSONArray("order");
            // Copies no more entries than there are items, so a longer saved order is cut, and a
            // shorter one leaves the rest of the identity order from the constructor.
            for (int k = 0; k < order.length() && k < p.order.length; ++k) {
                p.order[k] = order.getInt(k);
            }
            // Goes through setCurrentIndex, so an index outside the loaded items becomes -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }
    }
}
