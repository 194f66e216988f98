/*
 * Fills the outer activity's track-info fields from the item alone, leaving artist, album, year
 * and Shoutcast text empty. It refreshes the views and shows dialog 2 after it removes dialog 3
 * and prepares the track-info dialog.
 */
package net.mivorio.dev734430.app824050;

final class Audio369307_NoTrackInfoRunnable
  implements Runnable
{
  final Audio369307 outer;
  final AudioItem item;

  Audio369307_NoTrackInfoRunnable(Audio369307 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfoState();
    this.outer.prepareTrackInfoDialog();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
