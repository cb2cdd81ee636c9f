package com.elvabex.diamond;

/**
 * Callback to show the track info dialog when the track info is returned.
 */
final class Audioplayer_1592215583_4bb2ec1d55_TrackInfoCallback implements TrackInfoCallback {
	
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
	Audioplayer_1592215583_4bb2ec1d55_TrackInfoCallback(Audioplayer_1592215583_4bb2ec1d55 player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is closed and the pending item cleared before the fields for dialog 2 are
		// filled.
		player.removeDialog(3);
		player.pendingTrackItem = null;
		// Parse and show track info
		player.trackInfoTitle = item.title;
		// A null info still opens the dialog; artist, album and year become empty strings, never
		// null.
		if (info != null) {
			player.trackInfoArtist = info.artist;
			player.trackInfoAlbum = info.album;
			player.trackInfoYear = info.year;
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		// Always empty here, whatever the info holds.
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		// Create track info dialog
		player.trackInfoTask = null;
		player.showDialog(2);
	}
}
