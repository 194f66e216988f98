/*
 * Closes the lookup progress dialog and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev734430.app824050;

import android.widget.Toast;

final class FeedInfoLookupCancelledCallback implements Runnable
{
	final Audio369303 audio;

	FeedInfoLookupCancelledCallback(Audio369303 audio)
	{
		this.audio = audio;
	}

	@Override
	public void run()
	{
		audio.removeDialog(Audio369303.DIALOG_ID_GETTING_TRACK_INFO);
		Toast.makeText(audio,R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
