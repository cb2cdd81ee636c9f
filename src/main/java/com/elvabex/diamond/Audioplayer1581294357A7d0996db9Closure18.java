package com.elvabex.diamond;

final class Audioplayer1581294357A7d0996db9Closure18
  implements Runnable
{
  final Audioplayer_1581294357_a7d0996db9 player;
  final AudioItem item;

  Audioplayer1581294357A7d0996db9Closure18(Audioplayer_1581294357_a7d0996db9 paramAudioplayer_1581294357_a7d0996db9, AudioItem paramAudioItem)
  {
    this.player = paramAudioplayer_1581294357_a7d0996db9;
    this.item = paramAudioItem;
  }

  public final void run()
  {
    this.player.removeDialog(3);
    Audioplayer_1581294357_a7d0996db9.access$5300(this.player);
    Audioplayer_1581294357_a7d0996db9.access$5500(this.player);
    this.player.trackInfoTitle = this.item.title;
    this.player.trackInfoArtist = "";
    this.player.trackInfoAlbum = "";
    this.player.trackInfoYear = "";
    this.player.trackInfoShoutcast = "";
    this.player.trackInfoDescription = this.item.description;
    Audioplayer_1581294357_a7d0996db9.access$5100(this.player);
    this.player.showingTrackInfo = true;
    this.player.showDialog(2);
  }
}
