/*
 * Turns a track-info lookup result into the track-info dialog. Artist, album and year come from
 * the result, or are blank when it is null. Title and description always come from the track, and
 * the progress dialog is removed before the views are updated and the dialog is shown.
 */
package net.mivorio.dev734430.app824050;

final class Audio369391_TrackInfoCallback implements InfoCallback {
    final Audio369391 owner;
    final AudioItem track;

    Audio369391_TrackInfoCallback(Audio369391 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(Audio369391.DIALOG_GETTING_INFO);
        this.owner.resetTrackInfoState();
        this.owner.infoTitle = this.track.title;
        // A null result still opens the dialog, showing the track's own fields with blanks rather
        // than an error.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.track.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(Audio369391.DIALOG_SHOW_TRACK_INFO);
    }
}
