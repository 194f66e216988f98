/*
 * Reads the metadata tags of a track stored as an app asset and passes the resulting TrackInfo, or
 * null when a runtime exception stops the read, to the InfoCallback given at construction. The
 * retriever is released and the descriptor closed whether or not the read succeeds.
 */
package net.mivorio.dev734430.app824050;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset track; closes the descriptor when done. */
class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    TrackInfo getInfo(AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can point into a larger file, so the start offset and length
            // mark out the track's bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
