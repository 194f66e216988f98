/*
 * Fills the activity's track info dialog for an item that has no looked-up details. It closes the
 * progress dialog, takes the title and description from the item, blanks the remaining fields and
 * then shows the dialog.
 */
package net.mivorio.dev734430.app824050;

final class NoTrackInfoRunnable implements Runnable {

    final Audio369385 activity;
    final AudioItem item;

    NoTrackInfoRunnable(Audio369385 initialActivity, final AudioItem initialItem) {
        activity = initialActivity;
        item = initialItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio369385.DIALOG_ID_GETTING_TRACK_INFO);
        activity.resetTrackInfoState();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The fields are assigned before the views are updated, so the dialog shows this item's
        // values.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio369385.DIALOG_ID_TRACK_INFO);
    }
}
