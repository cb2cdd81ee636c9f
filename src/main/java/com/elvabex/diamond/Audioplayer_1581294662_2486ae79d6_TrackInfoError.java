/*
 * Run when track info cannot be fetched: it removes dialog 3 from the player screen and shows a
 * long toast with the unable-to-get-track-info message.
 */
package com.elvabex.diamond;

import android.widget.Toast;

final class Audioplayer_1581294662_2486ae79d6_TrackInfoError
    implements Runnable
{

    @Override
    public final void run()
    {
    	player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1581294662_2486ae79d6 player;

    Audioplayer_1581294662_2486ae79d6_TrackInfoError(Audioplayer_1581294662_2486ae79d6 player)
    {
        this.player = player;
    }
}
