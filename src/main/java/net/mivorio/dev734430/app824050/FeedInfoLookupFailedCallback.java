/*
 * Closes the lookup progress dialog and shows the track-info dialog with only the feed item's
 * title and description. Artist, album, year and shoutcast fields are blanked.
 */
package net.mivorio.dev734430.app824050;

final class FeedInfoLookupFailedCallback implements Runnable
{
	final Audio369303 audio;
	final AudioItem item;

	FeedInfoLookupFailedCallback(Audio369303 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run()
	{
		audio.removeDialog(Audio369303.DIALOG_ID_GETTING_TRACK_INFO);
		audio.resetTrackInfoState();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio369303.DIALOG_ID_TRACK_INFO);
	}
}
