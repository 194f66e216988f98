package net.mivorio.dev734430.app824050;

import android.widget.Toast;

final class Audio369313_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio369313 outer;

  Audio369313_TrackInfoErrorRunnable(Audio369313 paramAudio369313)
  {
    this.outer = paramAudio369313;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is dismissed first, then a long toast reports the failure.
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
