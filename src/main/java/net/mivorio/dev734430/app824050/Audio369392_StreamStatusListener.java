package net.mivorio.dev734430.app824050;

/**
 * Passes track info for its item back to the outer activity. It records the stream's URI when an
 * error code of -3 or -1 is reported.
 */
final class Audio369392_StreamStatusListener implements MetadataTask.Listener {

    final Audio369392 outer;
    final AudioItem item;


    Audio369392_StreamStatusListener(Audio369392 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    /**
     * A later failure overwrites lastBadHtml, so only the newest URI is kept.
     */
    @Override
    public final void onError(String uri, int code) {
        if (code == MetadataTask.ERROR_BAD_PAGE || code == MetadataTask.ERROR_NO_PAGE) {
            // Only these two error codes store the URI, as the outer activity's lastBadHtml.
            outer.lastBadHtml = uri;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        // Uses the item captured at construction, not whatever the activity shows now.
        outer.showTrackInfo(item, info);
    }
}
