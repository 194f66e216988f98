/*
 * Closes the get-info dialog and shows the unable_to_get_track_info string as a long toast on the
 * outer activity.
 */
package net.mivorio.dev734430.app824050;

import android.widget.Toast;

final class Audio369313_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio369313 outer;

  Audio369313_TrackInfoErrorRunnable(Audio369313 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(Audio369313.DIALOG_GET_INFO);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
