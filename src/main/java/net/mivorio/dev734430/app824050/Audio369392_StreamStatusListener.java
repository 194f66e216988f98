package net.mivorio.dev734430.app824050;

/**
 * Passes track info for val$item back to the outer activity. It records the path when a size code
 * of -3 or -1 is reported.
 */
final class Audio369392_StreamStatusListener implements MetadataTask.PlaylistListener {

    /*synthetic*/ final Audio369392 outer;
    /*synthetic*/ final AudioItem val$item;


    Audio369392_StreamStatusListener(Audio369392 outerObject, AudioItem itemParam) {
        super();
        outer = outerObject;
        val$item = itemParam;
    }

    @Override
    public final void onError(String newPath, int playlistSize) {
        if (playlistSize == -3 || playlistSize == -1) {
            // Only these two size codes store the path, as the outer activity's lastBadHtml.
            outer.lastBadHtml = newPath;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 track) {
        outer.showTrackInfo(val$item, track);
    }
}
