/*
 * Reads the title, artist, album and year tags of a media source given as a URI string and hands
 * the resulting TrackInfo to an InfoCallback. getInfo opens a MediaMetadataRetriever, fills a
 * TrackInfo through readTags and releases the retriever in every case. onPostExecute then passes
 * on the result, which is null when opening or reading the source threw.
 */
package net.mivorio.dev734430.app824050;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track file at a URL. */
class TrackInfoTask extends InfoTask<String, TrackInfo> {
    private final InfoCallback callback;

    TrackInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    TrackInfo getInfo(String uri) {
        // A fresh retriever for each call; the finally block releases it whether the read succeeds
        // or throws.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map treats the string as a URI; the empty map adds no
            // request headers.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata returns null for a tag the source lacks, so any of the four fields may
        // be null.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * Swallows errors from release, so a failing release never replaces the result of getInfo.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing left to do
        }
    }
}
