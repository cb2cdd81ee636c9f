/*
 * Run when track info cannot be fetched: it removes dialog 3 from the screen and shows a long
 * toast saying the track info is unavailable.
 */
package com.elvabex.diamond;

import android.widget.Toast;

final class Audioplayer_1581294357_a7d0996db9_TrackInfoError
  implements Runnable
{
  final Audioplayer_1581294357_a7d0996db9 player;

  Audioplayer_1581294357_a7d0996db9_TrackInfoError(Audioplayer_1581294357_a7d0996db9 player)
  {
    this.player = player;
  }

  public final void run()
  {
    this.player.removeDialog(3);
    Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
