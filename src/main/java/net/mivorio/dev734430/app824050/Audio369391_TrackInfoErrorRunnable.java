/*
 * Closes the progress dialog and shows a long toast saying track info could not be retrieved.
 */
package net.mivorio.dev734430.app824050;

import android.widget.Toast;

final class Audio369391_TrackInfoErrorRunnable implements Runnable {
    final Audio369391 owner;

    Audio369391_TrackInfoErrorRunnable(Audio369391 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio369391.DIALOG_GETTING_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
