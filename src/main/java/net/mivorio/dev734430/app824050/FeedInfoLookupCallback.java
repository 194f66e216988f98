/*
 * Fills Audio369303's track-info fields from a looked-up TrackInfo and blanks artist, album and
 * year when none came back. It then swaps the progress dialog for the track-info dialog.
 */
package net.mivorio.dev734430.app824050;

final class FeedInfoLookupCallback implements InfoCallback
{
	final Audio369303 audio;
	final AudioItem item;

	FeedInfoLookupCallback(Audio369303 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo ti)
	{
		audio.removeDialog(Audio369303.DIALOG_ID_GETTING_TRACK_INFO);
		audio.resetTrackInfoState();
		// Title and description always come from the feed item, not from the lookup.
		audio.trackInfoTitle = item.title;
		if(ti != null)
		{
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		// The old dialog is removed before showDialog, so it is rebuilt with the new fields.
		audio.prepareTrackInfoDialog();
		audio.showDialog(Audio369303.DIALOG_ID_TRACK_INFO);
	}
}
