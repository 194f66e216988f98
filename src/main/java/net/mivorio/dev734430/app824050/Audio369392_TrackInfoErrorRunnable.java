/*
 * Runnable that closes the outer activity's progress dialog and shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev734430.app824050;

import android.widget.Toast;

final class Audio369392_TrackInfoErrorRunnable implements Runnable {

    final Audio369392 outer;


    Audio369392_TrackInfoErrorRunnable(Audio369392 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio369392.DIALOG_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
