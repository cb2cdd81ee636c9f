package com.elvabex.diamond;

/**
 * Callback to show the track info dialog when the track info is returned.
 */
final class Audioplayer15922155834bb2ec1d55Closure17 implements TrackInfoCallback {
	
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
	Audioplayer15922155834bb2ec1d55Closure17(Audioplayer_1592215583_4bb2ec1d55 player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		player.removeDialog(3);
		Audioplayer_1592215583_4bb2ec1d55.access$5300(player);
		// Parse and show track info
		player.trackInfoTitle = item.title;
		if (info != null) {
			player.trackInfoArtist = info.artist;
			player.trackInfoAlbum = info.album;
			player.trackInfoYear = info.year;
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		Audioplayer_1592215583_4bb2ec1d55.access$5100(player);
		player.showingTrackInfo = true;
		// Create track info dialog
		Audioplayer_1592215583_4bb2ec1d55.access$5500(player);
		player.showDialog(2);
	}
}
