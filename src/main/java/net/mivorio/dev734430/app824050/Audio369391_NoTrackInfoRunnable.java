/*
 * Fills and shows the track-info dialog for a track that has no looked-up metadata. The progress
 * dialog is closed, the state reset, and the title and description copied from the track with the
 * other fields blank; then the views are refreshed and the dialog shown.
 */
package net.mivorio.dev734430.app824050;

final class Audio369391_NoTrackInfoRunnable implements Runnable {
    final Audio369391 owner;
    final AudioItem track;

    Audio369391_NoTrackInfoRunnable(Audio369391 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio369391.DIALOG_GETTING_INFO);
        this.owner.resetTrackInfoState();
        // Here the dialog is prepared before the fields are filled, whereas the lookup callback
        // prepares it afterwards.
        this.owner.prepareTrackInfoDialog();
        this.owner.infoTitle = this.track.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        this.owner.infoDescription = this.track.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio369391.DIALOG_SHOW_TRACK_INFO);
    }
}
