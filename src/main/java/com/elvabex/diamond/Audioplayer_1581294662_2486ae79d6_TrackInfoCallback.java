/*
 * Handles a tag lookup for one item: it fills the player's track-info fields, clears the pending
 * lookup, and replaces dialog 3 with dialog 2.
 */
package com.elvabex.diamond;

final class Audioplayer_1581294662_2486ae79d6_TrackInfoCallback implements TrackInfoCallback {

	final Audioplayer_1581294662_2486ae79d6 player;

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		player.removeDialog(3);
		player.pendingTrackInfo = null;
		player.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year instead of
		// nulls.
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
		// Reset scrolling so the dialog opens at its top.
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.metadataTask = null;
		player.showDialog(2);
	}

	 Audioplayer_1581294662_2486ae79d6_TrackInfoCallback(	final Audioplayer_1581294662_2486ae79d6 owner, final AudioItem item) {
		this.player = owner;
		this.item = item;
	}
}
