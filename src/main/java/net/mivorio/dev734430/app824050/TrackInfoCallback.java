/*
 * Receives the result of a track lookup and shows it in the activity's info dialog after closing
 * the progress dialog. Artist, album and year come from the result; the title and description come
 * from the item.
 */
package net.mivorio.dev734430.app824050;

final class TrackInfoCallback implements InfoCallback {

    final Audio369385 activity;
    final AudioItem item;

    TrackInfoCallback(final Audio369385 initialActivity, final AudioItem initialItem) {
        activity = initialActivity;
        item = initialItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        activity.removeDialog(Audio369385.DIALOG_ID_GETTING_TRACK_INFO);
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of reading them from the result.
        if (null != ti) {
            activity.trackInfoArtist = ti.artist;
            activity.trackInfoAlbum = ti.album;
            activity.trackInfoYear = ti.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // Runs after the views are filled, just before the dialog is shown.
        activity.prepareTrackInfoDialog();
        activity.showDialog(Audio369385.DIALOG_ID_TRACK_INFO);
    }
}
