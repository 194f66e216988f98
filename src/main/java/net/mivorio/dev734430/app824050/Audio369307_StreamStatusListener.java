package net.mivorio.dev734430.app824050;

final class Audio369307_StreamStatusListener
  implements MetadataTask.PlaylistListener
{
  final Audio369307 outer;
  final AudioItem item;

  Audio369307_StreamStatusListener(Audio369307 paramAudio369307, AudioItem paramAudioItem)
  {
    this.outer = paramAudio369307;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the message, stored on the outer activity as lastBadHtml;
    // any other code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.outer.lastBadHtml = paramString;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 paramTrackInfo2)
  {
    // Hands the fetched track info, together with the item this listener was created for, back to
    // the outer activity.
    this.outer.showTrackInfo(this.item, paramTrackInfo2);
  }
}
