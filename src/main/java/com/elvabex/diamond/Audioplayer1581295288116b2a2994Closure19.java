package com.elvabex.diamond;

import android.widget.Toast;

final class Audioplayer1581295288116b2a2994Closure19 implements Runnable {
	Audioplayer1581295288116b2a2994Closure19(Audioplayer_1581295288_116b2a2994 mainActivity) {
		super();
		this.mainActivity = mainActivity;
	}

	final Audioplayer_1581295288_116b2a2994 mainActivity;

	@Override
	public final void run() {
		mainActivity.removeDialog(3);
		
		Toast.makeText(mainActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();				
	}			
}
