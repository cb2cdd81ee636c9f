package com.elvabex.diamond;

final class Audioplayer1581295288116b2a2994Closure16 implements StreamInfoTask.LoadCallback {

	Audioplayer1581295288116b2a2994Closure16(Audioplayer_1581295288_116b2a2994 mainActivity, AudioItem audioItem) {
		super();
		this.mainActivity = mainActivity;
		this.audioItem = audioItem;
	}

	final Audioplayer_1581295288_116b2a2994 mainActivity;
	final AudioItem audioItem;

	@Override
	public final void onMetadata(ItemResult Result) {
		Audioplayer_1581295288_116b2a2994.access$3300(mainActivity, audioItem, Result);
	}

	@Override
	public final void onResponse(String html, int code) {
		// Keep the HTML of a failed response
		if (code == -3 || code == -1) {
			mainActivity.lastBadHtml = html;
		}
	}
}
