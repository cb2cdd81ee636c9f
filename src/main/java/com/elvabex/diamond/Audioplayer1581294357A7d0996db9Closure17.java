package com.elvabex.diamond;

final class Audioplayer1581294357A7d0996db9Closure17
  implements TrackInfoCallback
{
  final Audioplayer_1581294357_a7d0996db9 player;
  final AudioItem item;

  Audioplayer1581294357A7d0996db9Closure17(Audioplayer_1581294357_a7d0996db9 paramAudioplayer_1581294357_a7d0996db9, AudioItem paramAudioItem)
  {
    this.player = paramAudioplayer_1581294357_a7d0996db9;
    this.item = paramAudioItem;
  }

  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.player.removeDialog(3);
    Audioplayer_1581294357_a7d0996db9.access$5300(this.player);
    this.player.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.player.trackInfoArtist = paramTrackInfo.artist;
      this.player.trackInfoAlbum = paramTrackInfo.album;
      this.player.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.player.trackInfoArtist = "";
      this.player.trackInfoAlbum = "";
      this.player.trackInfoYear = "";
    }
    this.player.trackInfoShoutcast = "";
    this.player.trackInfoDescription = this.item.description;
    Audioplayer_1581294357_a7d0996db9.access$5100(this.player);
    this.player.showingTrackInfo = true;
    Audioplayer_1581294357_a7d0996db9.access$5500(this.player);
    this.player.showDialog(2);
  }
}
