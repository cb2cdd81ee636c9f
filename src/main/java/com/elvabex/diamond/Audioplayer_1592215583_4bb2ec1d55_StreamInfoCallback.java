package com.elvabex.diamond;

/**
 * Callback receiving stream metadata for an audio item.
 */
final class Audioplayer_1592215583_4bb2ec1d55_StreamInfoCallback implements StreamInfoTask.LoadCallback {
	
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
	Audioplayer_1592215583_4bb2ec1d55_StreamInfoCallback(Audioplayer_1592215583_4bb2ec1d55 player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onMetadata(ItemResult metadata) {
		// The item given to the constructor is passed on, so the info is shown for the item this
		// lookup was started for.
		player.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onResponse(String html, int status) {
		// Keep the response for the failure statuses -3 and -1
		if (status == StreamInfoTask.BAD_PAGE || status == StreamInfoTask.NO_ANSWER) {
			// Other statuses leave lastBadHtml untouched, so it holds the most recent failing page
			// rather than the most recent response.
			player.lastBadHtml = html;
		}
	}
}
