package com.elvabex.diamond;

final class Audioplayer1581295613126ad810a9Closure17 implements TrackInfoCallback
{
	final Audioplayer_1581295613_126ad810a9 owner;
	final AudioItem item;

	Audioplayer1581295613126ad810a9Closure17(Audioplayer_1581295613_126ad810a9 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audioplayer_1581295613_126ad810a9.access$5300(owner);
		owner.trackInfoTitle = item.title;
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audioplayer_1581295613_126ad810a9.access$5100(owner);
		owner.showingTrackInfo = true;
		Audioplayer_1581295613_126ad810a9.access$5500(owner);
		owner.showDialog(2);
	}
}
