package net.mivorio.dev734430.app824050;

/**
 * Records the stream's URI when its status page is missing or bad; other errors are ignored.
 */
final class TrackInfoLoadListener implements MetadataTask.Listener {
    final Audio369325 audio;
    final AudioItem audioItem;

    TrackInfoLoadListener(Audio369325 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 data) {
        // Sends the result back together with the item the lookup was started for.
        this.audio.showTrackInfo(this.audioItem, data);
    }

    @Override
    public final void onError(final String uri, final int errorType) {
        if (errorType == MetadataTask.ERROR_BAD_PAGE || errorType == MetadataTask.ERROR_NO_PAGE) {
            audio.lastBadHtml = uri;
        }
    }
}
