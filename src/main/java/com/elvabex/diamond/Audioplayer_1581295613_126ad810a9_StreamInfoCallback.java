/*
 * Passes the results of a StreamInfoTask load to the owning player for one item: metadata goes to
 * showTrackInfo, and the HTML of a BAD_PAGE or NO_ANSWER response is kept in the owner's
 * lastBadHtml.
 */
package com.elvabex.diamond;

final class Audioplayer_1581295613_126ad810a9_StreamInfoCallback implements StreamInfoTask.LoadCallback
{
	final Audioplayer_1581295613_126ad810a9 owner;
	final AudioItem item;

	Audioplayer_1581295613_126ad810a9_StreamInfoCallback(Audioplayer_1581295613_126ad810a9 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(ItemResult metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onResponse(String html, int status)
	{
		if(status == StreamInfoTask.BAD_PAGE || status == StreamInfoTask.NO_ANSWER)
			owner.lastBadHtml = html;
	}
}
