package com.elvabex.diamond;

final class Audioplayer1581295613126ad810a9Closure16 implements StreamInfoTask.LoadCallback
{
	final Audioplayer_1581295613_126ad810a9 owner;
	final AudioItem item;

	Audioplayer1581295613126ad810a9Closure16(Audioplayer_1581295613_126ad810a9 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(ItemResult metadata)
	{
		Audioplayer_1581295613_126ad810a9.access$3300(owner, item, metadata);
	}

	@Override
	public final void onResponse(String s, int error)
	{
		if(error == -3 || error == -1)
			owner.lastBadHtml = s;
	}
}
