package net.mivorio.dev734430.app824050;

/**
 * Records the message of failed pages for error types -1 and -3; other errors are ignored.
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
        this.audio.showTrackInfo(this.audioItem, data);
    }

    @Override
    public final void onError(final String message, final int errorType) {
        if (errorType == -3 || errorType == -1) {
            audio.lastBadHtml = message;
        }
    }
}
