/*
 * When run, this Runnable removes the owner's DIALOG_WAIT_GETTING_TRACK_INFO dialog and then shows
 * the unable_to_get_track_info string as a long toast.
 */
package com.elvabex.diamond;

import android.widget.Toast;

final class Audioplayer_1581295613_126ad810a9_TrackInfoError implements Runnable
{
	final Audioplayer_1581295613_126ad810a9 owner;

	Audioplayer_1581295613_126ad810a9_TrackInfoError(Audioplayer_1581295613_126ad810a9 owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audioplayer_1581295613_126ad810a9.DIALOG_WAIT_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
