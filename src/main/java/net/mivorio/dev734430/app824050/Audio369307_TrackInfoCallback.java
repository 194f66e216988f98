/*
 * Fills the outer activity's track-info fields from the item and an optional TrackInfo, then shows
 * dialog 2 in place of dialog 3. A null info leaves artist, album and year empty; title and
 * description always come from the item and the Shoutcast field is always cleared.
 */
package net.mivorio.dev734430.app824050;

final class Audio369307_TrackInfoCallback
  implements InfoCallback
{
  final Audio369307 outer;
  final AudioItem item;

  Audio369307_TrackInfoCallback(Audio369307 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfoState();
    this.outer.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoYear = info.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    // Here the dialog is prepared after the views have been updated.
    this.outer.prepareTrackInfoDialog();
    this.outer.showDialog(2);
  }
}
