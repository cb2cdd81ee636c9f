/*
 * Finishes a tag lookup for one track. It removes dialog 3, clears trackInfoItem and
 * trackInfoTask, and fills title, tags and description from the item and the result, leaving tags
 * empty when the result is null. Dialog 2 is then shown scrolled to the top.
 */
package com.elvabex.diamond;

final class Audioplayer_1581294357_a7d0996db9_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audioplayer_1581294357_a7d0996db9 player;
  final AudioItem item;

  Audioplayer_1581294357_a7d0996db9_TrackInfoCallback(Audioplayer_1581294357_a7d0996db9 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  public final void onTrackInfo(TrackInfo info)
  {
    this.player.removeDialog(3);
    this.player.trackInfoItem = null;
    this.player.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.player.trackInfoArtist = info.artist;
      this.player.trackInfoAlbum = info.album;
      this.player.trackInfoYear = info.year;
    }
    else
    {
      this.player.trackInfoArtist = "";
      this.player.trackInfoAlbum = "";
      this.player.trackInfoYear = "";
    }
    // The shoutcast field is always cleared, because a TrackInfo result supplies only artist,
    // album and year here.
    this.player.trackInfoShoutcast = "";
    this.player.trackInfoDescription = this.item.description;
    this.player.trackInfoScrollY = 0;
    this.player.showingTrackInfo = true;
    this.player.trackInfoTask = null;
    this.player.showDialog(2);
  }
}
