package net.mivorio.dev734430.app824050;

/**
 * Fills the track-info fields of the outer activity from the loaded info and then shows dialog 2.
 * Dialog 3 is removed first.
 */
final class Audio369392_TrackInfoCallback implements InfoCallback {

    /*synthetic*/ final Audio369392 outer;
    /*synthetic*/ final AudioItem val$item;


    Audio369392_TrackInfoCallback(Audio369392 outerObject, AudioItem itemParam) {
        super();
        outer = outerObject;
        val$item = itemParam;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.resetTrackInfoState();
        outer.trackTitle = val$item.title;
        if (info != null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // Always cleared, because info for an item does not supply this field.
        outer.trackShoutcast = "";
        outer.trackDescription = val$item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
