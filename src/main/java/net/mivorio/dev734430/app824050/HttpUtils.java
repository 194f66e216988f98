package net.mivorio.dev734430.app824050;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * These helpers block on the network, so Android requires them to run off the main thread.
 */
public final class HttpUtils {

    public interface ProgressListener {
        int getProgressStep();

        void setTotalBytes(long totalBytes);

        /** Returns true when the transfer should stop. */
        boolean onProgress(long bytesSoFar);
    }

    /**
     * Opens the connection and reads the response status; never returns null, and throws for a
     * response that is not 2xx.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null) connection.setRequestProperty("Accept", accept);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        // getResponseCode sends the request, so timeouts and HTTP errors surface here, before any
        // caller reads the body.
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            // Disconnected before throwing, because the caller never receives this connection.
            String message = code + " " + connection.getResponseMessage() + ": " + url;
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    /** True when the response's media type (parameters ignored) is one of the given types. */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> contentTypes) {
        String type = connection.getContentType();
        if (type == null) return false;
        // Example: "audio/mpeg; charset=utf-8" becomes "audio/mpeg" before the case-insensitive
        // compare.
        int p = type.indexOf(';');
        if (p >= 0) type = type.substring(0, p);
        type = type.trim();
        for (String contentType : contentTypes) {
            if (type.equalsIgnoreCase(contentType)) return true;
        }
        return false;
    }

    /**
     * Writes the response body to file.part and renames it to file when complete. The listener
     * gets the total size first, then is asked for its step, and is told the progress after every
     * step and at the end; when it answers true the partial file is deleted and false returned.
     */
    public static boolean saveToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        // Writing to a .part file keeps a half-written body from ever appearing under the final
        // name.
        File part = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            // This is -1 when the server sends no length; the listener receives that value
            // unchanged.
            listener.setTotalBytes(connection.getContentLengthLong());
            long step = listener.getProgressStep();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // Example: step 65536 reports at the first read that reaches 65536 bytes, then at
                // least 65536 bytes later; step 0 reports after every read.
                long next = step;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= next) {
                        next = bytes + step;
                        // Returning here still runs the finally, which disconnects and deletes the
                        // .part file.
                        if (listener.onProgress(bytes)) return false;
                    }
                }
                // This final report lets the listener cancel even after the whole body has been
                // read.
                if (listener.onProgress(bytes)) return false;
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) part.delete();
        }
        // Runs after the finally, so a failed rename throws with the complete .part file still in
        // place.
        if (!part.renameTo(file)) throw new IOException("Unable to rename " + part);
        return true;
    }
}
