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
	public void onError(String uri, int code)
	{
		// only a missing or bad status page keeps the stream's URI
		if(code==MetadataTask.ERROR_BAD_PAGE || code==MetadataTask.ERROR_NO_PAGE)
			audio.lastBadHtml = uri;
	}
	/**
	 * The item is the one given at construction, not whatever plays now.
	 */
	@Override
	public void onTrackInfo(TrackInfo2 info)
	{
		audio.showTrackInfo(item, info);
	}
}
