/*
 * Hands stream metadata for one item to the screen's showTrackInfo, and stores the url of a
 * response that was a bad page or got no answer in the screen's lastBadUrl.
 */
package com.elvabex.diamond;

final class Audioplayer_1581294357_a7d0996db9_StreamInfoCallback
  implements StreamInfoTask.LoadCallback
{
  final Audioplayer_1581294357_a7d0996db9 player;
  final AudioItem item;

  Audioplayer_1581294357_a7d0996db9_StreamInfoCallback(Audioplayer_1581294357_a7d0996db9 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  public final void onMetadata(ItemResult metadata)
  {
    this.player.showTrackInfo(this.item, metadata);
  }

  public final void onResponse(String url, int status)
  {
    if ((status == StreamInfoTask.BAD_PAGE) || (status == StreamInfoTask.NO_ANSWER))
      this.player.lastBadUrl = url;
  }
}
