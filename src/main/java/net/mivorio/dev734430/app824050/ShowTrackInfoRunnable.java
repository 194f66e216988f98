/*
 * Shows the track-info dialog for an AudioItem using only its title and description, with artist,
 * album, year and shoutcast fields empty, after removing the progress dialog.
 */
package net.mivorio.dev734430.app824050;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio369325 audio;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(Audio369325 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio369325.DIALOG_ID_GETTING_TRACK_INFO);
        audio.resetTrackInfoState();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio369325.DIALOG_ID_TRACK_INFO);
    }

}
