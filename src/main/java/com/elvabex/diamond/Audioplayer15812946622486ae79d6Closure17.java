package com.elvabex.diamond;

final class Audioplayer15812946622486ae79d6Closure17 implements TrackInfoCallback {

	final Audioplayer_1581294662_2486ae79d6 player;

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		player.removeDialog(3);
		Audioplayer_1581294662_2486ae79d6.access$5300(player);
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
		Audioplayer_1581294662_2486ae79d6.access$5100(player);
		player.showingTrackInfo = true;
		Audioplayer_1581294662_2486ae79d6.access$5500(player);
		player.showDialog(2);
	}

	 Audioplayer15812946622486ae79d6Closure17(	final Audioplayer_1581294662_2486ae79d6 owner, final AudioItem item) {
		this.player = owner;
		this.item = item;
	}
}
