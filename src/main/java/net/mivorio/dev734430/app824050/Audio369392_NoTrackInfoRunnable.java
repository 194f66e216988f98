/*
 * Runnable that closes the outer activity's progress dialog and shows the track info dialog with
 * only the item's title and description, leaving artist, album, year and Shoutcast empty.
 */
package net.mivorio.dev734430.app824050;

final class Audio369392_NoTrackInfoRunnable implements Runnable {

    final Audio369392 outer;
    final AudioItem item;


    Audio369392_NoTrackInfoRunnable(Audio369392 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio369392.DIALOG_PROGRESS);
        outer.resetTrackInfoState();
        // Here the dialog is prepared before the fields are filled, and updateTrackInfoViews runs
        // once they are all set.
        outer.prepareTrackInfoDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio369392.DIALOG_TRACK_INFO);
    }
}
