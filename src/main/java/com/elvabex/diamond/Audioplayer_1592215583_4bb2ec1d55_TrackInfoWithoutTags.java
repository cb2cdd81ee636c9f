package com.elvabex.diamond;

/**
 * Shows track info without artist, album and year.
 */
final class Audioplayer_1592215583_4bb2ec1d55_TrackInfoWithoutTags implements Runnable {
	
	/**
	 * A reference to the main player activity.
	 */
	final Audioplayer_1592215583_4bb2ec1d55 player;
	
	/**
	 * A reference to the audio item.
	 */
	final AudioItem item;
	
	/**
	 * Constructor.
	 * @param player The player.
	 * @param item The item on which information is being retrieved.
	 */
	Audioplayer_1592215583_4bb2ec1d55_TrackInfoWithoutTags(Audioplayer_1592215583_4bb2ec1d55 player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		// Takes the same steps as the track info callback with null info, so both open dialog 2
		// with empty artist, album and year.
		player.removeDialog(3);
		player.pendingTrackItem = null;
		player.trackInfoTask = null;
		// Parse and show track info
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		// Create track info dialog
		player.showDialog(2);
	}
}
