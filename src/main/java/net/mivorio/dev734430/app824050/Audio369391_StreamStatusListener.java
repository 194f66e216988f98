package net.mivorio.dev734430.app824050;

/**
 * Listener for the track-info lookup of one track; it keeps only error messages and forwards the
 * loaded info to its owner.
 */
final class Audio369391_StreamStatusListener implements MetadataTask.PlaylistListener {
    final Audio369391 owner;
    final AudioItem track;

    Audio369391_StreamStatusListener(Audio369391 audio369391, AudioItem audioItem) {
        this.owner = audio369391;
        this.track = audioItem;
    }

    @Override
    public final void onError(String str, int i) {
        // Only status codes -1 and -3 are kept as error text; every other code is ignored.
        if (i == -1 || i == -3) {
            this.owner.lastBadHtml = str;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        this.owner.showTrackInfo(this.track, trackInfo2);
    }
}
