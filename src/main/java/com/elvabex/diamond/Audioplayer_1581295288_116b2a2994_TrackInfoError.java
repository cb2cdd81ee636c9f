/*
 * Posted when a track's info cannot be fetched: it removes the getting-info dialog and shows a
 * long toast with the unable-to-get-track-info message.
 */
package com.elvabex.diamond;

import android.widget.Toast;

final class Audioplayer_1581295288_116b2a2994_TrackInfoError implements Runnable {
	Audioplayer_1581295288_116b2a2994_TrackInfoError(Audioplayer_1581295288_116b2a2994 player) {
		super();
		this.player = player;
	}

	final Audioplayer_1581295288_116b2a2994 player;

	@Override
	public final void run() {
		player.removeDialog(Audioplayer_1581295288_116b2a2994.DIALOG_GETTING_INFO);
		
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();				
	}			
}
