package net.mivorio.dev734430.app824050;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
final class Audio369392_TrackInfoErrorRunnable implements Runnable {

    /*synthetic*/ final Audio369392 outer;


    Audio369392_TrackInfoErrorRunnable(Audio369392 outerObject) {
        super();
        outer = outerObject;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
