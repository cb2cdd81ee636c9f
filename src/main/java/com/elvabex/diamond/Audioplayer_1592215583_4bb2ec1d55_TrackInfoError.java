package com.elvabex.diamond;

import android.widget.Toast;

/**
 * Task to show the track info error on the UI thread.
 */
final class Audioplayer_1592215583_4bb2ec1d55_TrackInfoError implements Runnable {
	
	/**
	 * A reference to the main player activity.
	 */
	final Audioplayer_1592215583_4bb2ec1d55 player;
	
	/**
	 * Constructor.
	 * @param player The player.
	 */
	Audioplayer_1592215583_4bb2ec1d55_TrackInfoError(Audioplayer_1592215583_4bb2ec1d55 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		// Only dialog 3 is closed; unlike the success paths, pendingTrackItem and trackInfoTask
		// are left as they are.
		player.removeDialog(3);
		// Show Toast message
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
