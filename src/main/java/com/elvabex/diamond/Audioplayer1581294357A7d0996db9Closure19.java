package com.elvabex.diamond;

import android.widget.Toast;

final class Audioplayer1581294357A7d0996db9Closure19
  implements Runnable
{
  final Audioplayer_1581294357_a7d0996db9 player;

  Audioplayer1581294357A7d0996db9Closure19(Audioplayer_1581294357_a7d0996db9 paramAudioplayer_1581294357_a7d0996db9)
  {
    this.player = paramAudioplayer_1581294357_a7d0996db9;
  }

  public final void run()
  {
    this.player.removeDialog(3);
    Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
  }
}
