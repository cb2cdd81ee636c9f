/*
 * Forwards the stream metadata for one item to the screen's showTrackInfo, and stores a failed
 * response's text in the screen's lastBadHtml.
 */
package com.elvabex.diamond;

final class Audioplayer_1581295288_116b2a2994_StreamInfoCallback implements StreamInfoTask.LoadCallback {

	Audioplayer_1581295288_116b2a2994_StreamInfoCallback(Audioplayer_1581295288_116b2a2994 player, AudioItem item) {
		super();
		this.player = player;
		this.item = item;
	}

	final Audioplayer_1581295288_116b2a2994 player;
	final AudioItem item;

	@Override
	public final void onMetadata(ItemResult result) {
		player.showTrackInfo(item, result);
	}

	@Override
	public final void onResponse(String html, int code) {
		// Keep the HTML of a failed response
		if (code == StreamInfoTask.BAD_PAGE || code == StreamInfoTask.NO_ANSWER) {
			player.lastBadHtml = html;
		}
	}
}
