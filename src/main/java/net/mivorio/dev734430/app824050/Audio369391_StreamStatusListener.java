package net.mivorio.dev734430.app824050;

/**
 * Listener for the track-info lookup of one track; it keeps the URI of a failed stream and
 * forwards the loaded info to its owner.
 */
final class Audio369391_StreamStatusListener implements MetadataTask.Listener {
    final Audio369391 owner;
    final AudioItem track;

    Audio369391_StreamStatusListener(Audio369391 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onError(String uri, int code) {
        // Only status codes -1 and -3 keep the stream's URI; every other code is ignored.
        if (code == MetadataTask.ERROR_NO_PAGE || code == MetadataTask.ERROR_BAD_PAGE) {
            // A later failure overwrites an earlier one, so only the most recent URI is kept.
            this.owner.lastBadHtml = uri;
        }
    }

    /**
     * Passes the track captured at construction, not whichever track the owner holds when the
     * result arrives.
     */
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        this.owner.showTrackInfo(this.track, trackInfo2);
    }
}
