package net.mivorio.dev734430.app824050;

/**
 * Shows dialog 2 with only the item's title and description. The other track fields are cleared so
 * that stale values are not shown.
 */
final class Audio369392_NoTrackInfoRunnable implements Runnable {

    /*synthetic*/ final Audio369392 outer;
    /*synthetic*/ final AudioItem val$item;


    Audio369392_NoTrackInfoRunnable(Audio369392 outerObject, AudioItem itemParam) {
        super();
        outer = outerObject;
        val$item = itemParam;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfoState();
        outer.prepareTrackInfoDialog();
        outer.trackTitle = val$item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = val$item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
