package net.mivorio.dev734430.app824050;

import android.widget.Toast;

/**
 * Shown when track info cannot be fetched: it removes dialog 3 and shows a long toast instead of
 * the info dialog.
 */
final class Audio369391_TrackInfoErrorRunnable implements Runnable {
    final Audio369391 owner;

    Audio369391_TrackInfoErrorRunnable(Audio369391 audio369391) {
        this.owner = audio369391;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
