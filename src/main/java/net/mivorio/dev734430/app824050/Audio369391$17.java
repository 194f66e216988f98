package net.mivorio.dev734430.app824050;

/**
 * Callback for one track's info lookup; it fills the owner's info fields and then swaps dialog 3
 * for dialog 2.
 */
final class Audio369391$17 implements InfoCallback {
    final Audio369391 owner;
    final AudioItem track;

    Audio369391$17(Audio369391 audio369391, AudioItem audioItem) {
        this.owner = audio369391;
        this.track = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio369391.access$5400(this.owner);
        this.owner.infoTitle = this.track.title;
        // A null result still opens the info dialog, with the artist, album and year fields blank.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        this.owner.infoGenre = "";
        this.owner.infoDescription = this.track.description;
        Audio369391.access$5100(this.owner);
        // Set before showDialog, so dialog 2 finds the info fields already filled.
        this.owner.trackInfoReady = true;
        Audio369391.access$5600(this.owner);
        this.owner.showDialog(2);
    }
}
