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
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                StringBuilder body = new StringBuilder();
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = in.readLine()) != null; ) {
                    body.append(line);
                }
                return parse(body.toString().replaceAll("<[^>]*>", ""));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static TrackInfo parse(String text) {
        String[] fields = text.split(",", 7);

        if (fields.length < 7) {
            return null;
        }
        try {
            TrackInfo info = new TrackInfo();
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
