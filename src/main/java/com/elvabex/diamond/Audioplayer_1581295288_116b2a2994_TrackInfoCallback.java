/*
 * Completes a tag lookup for one track: it removes the getting-info dialog, clears pendingItem and
 * infoTask, and copies title, artist, album, year and description into the screen's fields. A null
 * result gives empty tags. The shoutcast text is cleared and the track-info dialog opens at the
 * top.
 */
package com.elvabex.diamond;

final class Audioplayer_1581295288_116b2a2994_TrackInfoCallback implements TrackInfoCallback {
	Audioplayer_1581295288_116b2a2994_TrackInfoCallback(Audioplayer_1581295288_116b2a2994 player, AudioItem item ) {
		super();
		this.player = player;
		this.item = item;
	}

	final Audioplayer_1581295288_116b2a2994 player;
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		player.removeDialog(Audioplayer_1581295288_116b2a2994.DIALOG_GETTING_INFO);
		
		player.pendingItem = null;

		player.trackInfoTitle = item.title;

		if (result != null)
		{
		      player.trackInfoArtist = result.artist;
		      player.trackInfoAlbum = result.album;
		      player.trackInfoYear = result.year;
		}
		else
		{
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}

		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;

		player.trackInfoScrollY = 0;

		player.showingTrackInfo = true;

		player.infoTask = null;
		player.showDialog(Audioplayer_1581295288_116b2a2994.DIALOG_TRACK_INFO);
	}


}
