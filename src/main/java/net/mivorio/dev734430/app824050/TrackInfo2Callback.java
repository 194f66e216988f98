package net.mivorio.dev734430.app824050;

/**
 * Bridges a track info lookup back into the activity.
 */
final class TrackInfo2Callback implements MetadataTask.Listener
{
	final Audio369303 audio;
	final AudioItem item;

	TrackInfo2Callback(Audio369303 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	@Override
	public void onError(String reason, int itemNum)
	{
		// only codes -3 and -1 keep their message
		if(itemNum==-3 || itemNum==-1)
			audio.lastBadHtml = reason;
	}
	@Override
	public void onTrackInfo(TrackInfo2 pls)
	{
		audio.showTrackInfo(item, pls);
	}
}
