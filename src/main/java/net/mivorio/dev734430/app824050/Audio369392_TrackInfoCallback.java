/*
 * Callback that replaces the progress dialog with the track info dialog, filling it from the
 * item's title and description plus the artist, album and year of the returned info.
 */
package net.mivorio.dev734430.app824050;

final class Audio369392_TrackInfoCallback implements InfoCallback {

    final Audio369392 outer;
    final AudioItem item;


    Audio369392_TrackInfoCallback(Audio369392 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(Audio369392.DIALOG_PROGRESS);
        outer.resetTrackInfoState();
        outer.trackTitle = item.title;
        // A null info is allowed; artist, album and year then become empty strings rather than
        // null.
        if (info != null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(Audio369392.DIALOG_TRACK_INFO);
    }
}
