/*
 * Receives the fetched TrackInfo for an AudioItem, fills the Audio369325 track-info fields from
 * the item's title and description plus the result's artist, album and year, and swaps the
 * progress dialog for the track-info dialog.
 */
package net.mivorio.dev734430.app824050;

final class Audio369325_TrackInfoCallback implements InfoCallback {
    final Audio369325 audio;
    final AudioItem audioItem;

    Audio369325_TrackInfoCallback(Audio369325 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        audio.removeDialog(Audio369325.DIALOG_ID_GETTING_TRACK_INFO);
        audio.resetTrackInfoState();
        audio.trackInfoTitle = audioItem.title;
        // A null result still shows the dialog, with artist, album and year left empty.
        if (ti != null) {
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        this.audio.updateTrackInfoViews();
        // Flagged as showing before the dialog is opened.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(Audio369325.DIALOG_ID_TRACK_INFO);
    }
}
