package com.elvabex.diamond;

import android.widget.Toast;

final class Audioplayer1581292023Bfb7602cdfClosure19 implements Runnable {
    final Audioplayer_1581292023_bfb7602cdf player;

    Audioplayer1581292023Bfb7602cdfClosure19(Audioplayer_1581292023_bfb7602cdf audioplayer_1581292023_bfb7602cdf) {
        player = audioplayer_1581292023_bfb7602cdf;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
