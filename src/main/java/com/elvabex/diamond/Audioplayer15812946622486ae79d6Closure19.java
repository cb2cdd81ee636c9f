package com.elvabex.diamond;

import android.widget.Toast;

final class Audioplayer15812946622486ae79d6Closure19
    implements Runnable
{

    @Override
    public final void run()
    {
    	player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1581294662_2486ae79d6 player;

    Audioplayer15812946622486ae79d6Closure19(Audioplayer_1581294662_2486ae79d6 audioplayer)
    {
        player = audioplayer;
    }
}
