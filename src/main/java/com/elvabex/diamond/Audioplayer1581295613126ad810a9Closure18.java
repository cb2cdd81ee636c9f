package com.elvabex.diamond;

final class Audioplayer1581295613126ad810a9Closure18 implements Runnable
{
	final Audioplayer_1581295613_126ad810a9 owner;
	final AudioItem itemAtIndex;

	Audioplayer1581295613126ad810a9Closure18(Audioplayer_1581295613_126ad810a9 owner, AudioItem itemAtIndex)
	{
		super();
		this.owner = owner;
		this.itemAtIndex = itemAtIndex;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audioplayer_1581295613_126ad810a9.access$5300(owner);
		Audioplayer_1581295613_126ad810a9.access$5500(owner);
		owner.trackInfoTitle = this.itemAtIndex.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.itemAtIndex.description;
		Audioplayer_1581295613_126ad810a9.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
