package net.mivorio.dev734430.app824050;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status page (7.html) of a SHOUTcast v1 live stream. Its body holds
 * "current,status,peak,max,unique,bitrate,song title".
 */
class MetadataTask extends InfoTask<String, TrackInfo2> {
    /** The status page could not be read. */
    static final int ERROR_NO_PAGE = -1;
    /** The status page holds no status line. */
    static final int ERROR_BAD_PAGE = -3;

    interface Listener {
        /** The status page of the stream at uri is unusable. */
        void onError(String uri, int code);

        /** The status, or {@link TrackInfo2#empty()}; always called, after any onError. */
        void onTrackInfo(TrackInfo2 info);
    }

    private final Listener listener;
    private String uri;
    private int errorCode;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    TrackInfo2 getInfo(String streamUri) {
        // Kept for onPostExecute, which passes it to onError.
        uri = streamUri;
        String page;
        // RuntimeException is caught as well as IOException, so any failure to reach the page ends
        // as ERROR_NO_PAGE.
        try {
            URL stream = new URL(streamUri);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // A SHOUTcast server sends the stream itself to anything that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // 10 s to connect and 10 s for each read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Any status other than 200 counts as no page.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_NO_PAGE;
                    return null;
                }
                page = readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_NO_PAGE;
            return null;
        }
        // Parsing runs after the connection is closed and outside the try, so a bad body gives
        // ERROR_BAD_PAGE, not ERROR_NO_PAGE.
        TrackInfo2 info = parse(page);
        if (info == null) {
            errorCode = ERROR_BAD_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        // A null from getInfo always has its errorCode set, so onError gets a real code.
        if (info == null) {
            listener.onError(uri, errorCode);
            info = TrackInfo2.empty();
        }
        listener.onTrackInfo(info);
    }

    /** The status in the body of a 7.html page, or null when there is none. */
    static TrackInfo2 parse(String page) {
        // The page is Latin-1 text, so lowercasing keeps its length and the indexes found also fit
        // page.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // end < start also rejects a </body> that comes before <body>.
        if (start < 0 || end < start) {
            return null;
        }
        // The limit of 7 keeps commas inside the song title: "1,1,5,32,1,128,A, B" gives the title
        // "A, B".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // The arguments are the title, then fields 1, 0, 4, 2, 3 and 5 in that order; keep
            // this order in step with the TrackInfo2 constructor.
            return new TrackInfo2(fields[6].trim(),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns 0 only for an empty buffer, so > 0 still ends the loop at end of
            // stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // ISO-8859-1 maps each byte to one char, so any byte sequence decodes without error.
            return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        } finally {
            in.close();
        }
    }
}
