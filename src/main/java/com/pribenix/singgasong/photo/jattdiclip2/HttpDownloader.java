/*
 * Streams the body of a blocking HTTP GET into a file and reports progress to a ProgressListener
 * in chunks the size of the listener's buffer. The listener is called in a fixed order:
 * setTotalBytes once, getBufferSize once, then onProgress after each chunk is written. A true
 * answer from onProgress stops the copy. The status and content type are checked before dest is
 * opened, so a rejected answer never creates the file.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
final class HttpDownloader {
    interface ProgressListener {
        /**
         * How many bytes to take in between two onProgress calls.
         */
        int getBufferSize();

        /**
         * Returns true when the download is to stop.
         */
        boolean onProgress(long downloadedBytes);

        /**
         * The length the server announced, 0 when it gave none.
         */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Throws on an answer other than 200, on a MIME type listed as unacceptable and on a failed
     * transfer; returns early when the listener asks to stop. Only a complete download leaves a
     * file behind.
     */
    static void download(String url, File dest, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Keeps only the media type before any parameters, so "Audio/MPEG; charset=x"
                // becomes "audio/mpeg". The collection must therefore hold lower-case types
                // without parameters.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            // getContentLength gives -1 when the server sent no length, and the max turns that
            // into the 0 the listener expects.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            // The buffer size sets how often onProgress fires.
            byte[] buffer = new byte[listener.getBufferSize()];
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            try {
                long downloaded = 0;
                int read = 0;
                // read becomes -1 only at end of stream, so the last pass writes whatever is left,
                // possibly nothing. Example: 10 bytes with a 4-byte buffer gives onProgress(4),
                // onProgress(8), onProgress(10). With 8 bytes, the last pass reports 8 a second
                // time.
                while (read >= 0) {
                    int filled = 0;
                    // Keeps reading until the buffer is full or the stream ends, so every chunk
                    // but the last is exactly buffer.length bytes.
                    while (filled < buffer.length
                            && (read = in.read(buffer, filled, buffer.length - filled)) >= 0) {
                        filled += read;
                    }
                    out.write(buffer, 0, filled);
                    downloaded += filled;
                    if (listener.onProgress(downloaded)) {
                        // Returning here skips complete = true, so the finally block deletes the
                        // partial file.
                        return;
                    }
                }
                complete = true;
            } finally {
                in.close();
                out.close();
                // Runs after an exception as well as after a stop request.
                if (!complete) {
                    dest.delete();
                }
            }
        } finally {
            // Runs even when the status or type check throws.
            connection.disconnect();
        }
    }
}
