/*
 * Fetches and parses a live stream's status page off the listener's thread. doInBackground turns
 * the stream URL into a status-page request, strips HTML tags from the body and parses the seven
 * comma-separated figures into a TrackInfo. Every failure path goes through fail(), which records
 * text and code in fields and returns null. onPostExecute then reads those fields and gives them
 * to a TrackListener; any other listener gets the null through the parent's onPostExecute.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, /7.html on the stream's server, whose body is
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song
 * title".
 */
public class TrackLoader extends MetadataTask<String> {
    /**
     * A listener that is told of a failed look-up, with the server's answer (or the failure) and
     * its code, instead of getting null.
     */
    public interface TrackListener extends TrackInfoListener {
        void onTrackError(String text, int code);
    }

    /** The server answered with an error status. */
    static final int ERROR_ANSWER = -1;
    /** No answer: the server could not be reached or the connection broke. */
    static final int ERROR_NO_ANSWER = -2;
    /** The server answered with a page that is no status page. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    /**
     * Set by fail() during doInBackground and read later by onPostExecute; they keep the last
     * failure until the next one.
     */
    private String errorText;
    private int errorCode;

    public TrackLoader(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The status page is only served to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A connect or read that takes more than 15 s throws an IOException, which ends as
            // ERROR_NO_ANSWER.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // The reported text is the status and message, e.g. "404 Not Found".
                    return fail(connection.getResponseCode() + " " + connection.getResponseMessage(), ERROR_ANSWER);
                }
                StringBuilder body = new StringBuilder();
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Lines are joined with no separator.
                for (String line; (line = in.readLine()) != null; ) {
                    body.append(line);
                }
                // Removes everything between angle brackets, so
                // "<body>12,1,30,500,9,128,Song</body>" becomes "12,1,30,500,9,128,Song".
                String text = body.toString().replaceAll("<[^>]*>", "");
                TrackInfo info = parse(text);
                // A page that does not parse is reported with its tag-stripped text.
                return info != null ? info : fail(text, ERROR_NOT_STATUS_PAGE);
            } finally {
                // Runs on every return path, including the fail() returns inside the try.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also covers a malformed URI, since MalformedURLException is an IOException; the text
            // is the exception's class and message.
            return fail(e.toString(), ERROR_NO_ANSWER);
        }
    }

    private TrackInfo fail(String text, int code) {
        errorText = text;
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // A plain TrackInfoListener has no error callback, so it gets the null through the
        // parent's onPostExecute.
        if (info == null && listener instanceof TrackListener) {
            ((TrackListener) listener).onTrackError(errorText, errorCode);
        } else {
            super.onPostExecute(info);
        }
    }

    private static TrackInfo parse(String text) {
        // With a limit of 7, commas after the sixth one stay in the title:
        // "12,1,30,500,9,128,Song, Live" has the title "Song, Live".
        String[] fields = text.split(",", 7);

        if (fields.length < 7) {
            return null;
        }
        try {
            TrackInfo info = new TrackInfo();
            // The listener count comes first and the status second, unlike the field order in
            // TrackInfo.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
