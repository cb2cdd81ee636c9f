package com.elvabex.diamond;

/**
 * Callback receiving stream metadata for an audio item.
 */
final class Audioplayer15922155834bb2ec1d55Closure16 implements StreamInfoTask.LoadCallback {
	
	/**
	 * A reference to the main player activity.
	 */
	final Audioplayer_1592215583_4bb2ec1d55 player;
	
	/**
	 * A reference to the audio item.
	 */
	final AudioItem item;
	
	/**
	 * Constructor.
	 * @param player The player.
	 * @param item The item on which information is being retrieved.
	 */
	Audioplayer15922155834bb2ec1d55Closure16(Audioplayer_1592215583_4bb2ec1d55 player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onMetadata(ItemResult metadata) {
		Audioplayer_1592215583_4bb2ec1d55.access$3300(player, item, metadata);
	}
	
	@Override
	public final void onResponse(String html, int status) {
		// Keep the response for the failure statuses -3 and -1
		if (status == -3 || status == -1) {
			player.lastBadHtml = html;
		}
	}
}
