/*
 * Shows track info built from the item alone, for a track whose tags were not read. It removes the
 * getting-info dialog, clears the pending item and task, fills title and description, and blanks
 * artist, album, year and shoutcast. The track-info dialog then opens scrolled to the top.
 */
package com.elvabex.diamond;

final class Audioplayer_1581295288_116b2a2994_TrackInfoWithoutTags implements Runnable {
	Audioplayer_1581295288_116b2a2994_TrackInfoWithoutTags(Audioplayer_1581295288_116b2a2994 player, AudioItem item) {
		super();
		this.player = player;
		this.item = item;
	}

	final Audioplayer_1581295288_116b2a2994 player;
	final AudioItem item;

	@Override
	public final void run() {
		player.removeDialog(Audioplayer_1581295288_116b2a2994.DIALOG_GETTING_INFO);
		
		player.pendingItem = null;

		player.infoTask = null;

		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;

		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;

		player.showDialog(Audioplayer_1581295288_116b2a2994.DIALOG_TRACK_INFO);
	}
}
