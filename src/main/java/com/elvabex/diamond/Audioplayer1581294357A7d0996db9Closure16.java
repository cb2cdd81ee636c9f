package com.elvabex.diamond;

final class Audioplayer1581294357A7d0996db9Closure16
  implements StreamInfoTask.LoadCallback
{
  final Audioplayer_1581294357_a7d0996db9 player;
  final AudioItem item;

  Audioplayer1581294357A7d0996db9Closure16(Audioplayer_1581294357_a7d0996db9 paramAudioplayer_1581294357_a7d0996db9, AudioItem paramAudioItem)
  {
    this.player = paramAudioplayer_1581294357_a7d0996db9;
    this.item = paramAudioItem;
  }

  public final void onMetadata(ItemResult paramStreamMetadata)
  {
    Audioplayer_1581294357_a7d0996db9.access$3300(this.player, this.item, paramStreamMetadata);
  }

  public final void onResponse(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.player.lastBadUrl = paramString;
  }
}
