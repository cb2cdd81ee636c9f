package com.elvabex.diamond;

final class Audioplayer15812946622486ae79d6Closure16 implements StreamInfoTask.LoadCallback {

	final Audioplayer_1581294662_2486ae79d6 player;

	final AudioItem item;

	@Override
	public final void onResponse(String html, int reply) {
		switch (reply) {
		case -3 :
		case -1 :
			player.lastBadHtml = html;
			break;
		}
	}

	@Override
	public final void onMetadata(ItemResult metadata)
	{
		Audioplayer_1581294662_2486ae79d6.access$3300(player, item, metadata);
	}

	 Audioplayer15812946622486ae79d6Closure16(	final Audioplayer_1581294662_2486ae79d6 owner, final AudioItem item) {
		this.player = owner;
		this.item = item;
	}

}
