/*
 * Closes the activity's track info progress dialog and shows a long toast saying that track info
 * could not be obtained.
 */
package net.mivorio.dev734430.app824050;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio369385 activity;

    TrackInfoErrorRunnable(Audio369385 initialActivity) {
        activity = initialActivity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio369385.DIALOG_ID_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
