/*
 * Posted when track info cannot be fetched: it removes the waiting dialog and shows a long toast
 * with the unable-to-get-track-info message.
 */
package com.elvabex.diamond;

import android.widget.Toast;

final class Audioplayer_1581292023_bfb7602cdf_TrackInfoError implements Runnable {
    final Audioplayer_1581292023_bfb7602cdf player;

    Audioplayer_1581292023_bfb7602cdf_TrackInfoError(Audioplayer_1581292023_bfb7602cdf player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1581292023_bfb7602cdf.DIALOG_WAIT_GETTING_TRACK_INFO);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
