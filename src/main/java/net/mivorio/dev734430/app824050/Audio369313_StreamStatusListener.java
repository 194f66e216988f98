package net.mivorio.dev734430.app824050;

/**
 * Receives metadata results for one item and forwards them to the outer activity.
 */
final class Audio369313_StreamStatusListener
  implements MetadataTask.Listener
{
  final Audio369313 outer;
  final AudioItem item;

  Audio369313_StreamStatusListener(Audio369313 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  /**
   * A later error with one of these codes replaces the URI stored earlier.
   */
  @Override
  public final void onError(String uri, int code)
  {
    // Only error codes -3 and -1 keep the stream's URI, stored on the outer activity as
    // lastBadHtml; any other code is ignored.
    if ((code == MetadataTask.ERROR_BAD_PAGE) || (code == MetadataTask.ERROR_NO_PAGE))
      this.outer.lastBadHtml = uri;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 info)
  {
    // Hands the fetched track info, together with the item this listener was created for, back to
    // the outer activity.
    this.outer.showTrackInfo(this.item, info);
  }
}
