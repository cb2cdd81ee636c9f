package com.elvabex.diamond;

import android.widget.Toast;

final class Audioplayer1581295613126ad810a9Closure19 implements Runnable
{
	final Audioplayer_1581295613_126ad810a9 owner;

	Audioplayer1581295613126ad810a9Closure19(Audioplayer_1581295613_126ad810a9 owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
