/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast on the outer
 * activity.
 */
package net.mivorio.dev734430.app824050;

import android.widget.Toast;

final class Audio369307_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio369307 outer;

  Audio369307_TrackInfoErrorRunnable(Audio369307 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
