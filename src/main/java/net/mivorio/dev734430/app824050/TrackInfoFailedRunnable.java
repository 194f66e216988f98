/*
 * Closes the progress dialog shown while fetching track info and tells the user, with a long
 * toast, that the info could not be got.
 */
package net.mivorio.dev734430.app824050;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio369325 audio;

    TrackInfoFailedRunnable(Audio369325 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio369325.DIALOG_ID_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
