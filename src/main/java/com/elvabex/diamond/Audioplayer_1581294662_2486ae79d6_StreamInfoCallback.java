/*
 * Handles stream-info results for one audio item: bad-page or no-answer replies store the URL in
 * the player, and metadata is passed to the player's track-info display.
 */
package com.elvabex.diamond;

final class Audioplayer_1581294662_2486ae79d6_StreamInfoCallback implements StreamInfoTask.LoadCallback {

	final Audioplayer_1581294662_2486ae79d6 player;

	final AudioItem item;

	@Override
	public final void onResponse(String url, int reply) {
		// Other reply codes leave lastBadHtml as it was.
		switch (reply) {
		case StreamInfoTask.BAD_PAGE :
		case StreamInfoTask.NO_ANSWER :
			player.lastBadHtml = url;
			break;
		}
	}

	@Override
	public final void onMetadata(ItemResult metadata)
	{
		player.showTrackInfo(item, metadata);
	}

	 Audioplayer_1581294662_2486ae79d6_StreamInfoCallback(	final Audioplayer_1581294662_2486ae79d6 owner, final AudioItem item) {
		this.player = owner;
		this.item = item;
	}

}
