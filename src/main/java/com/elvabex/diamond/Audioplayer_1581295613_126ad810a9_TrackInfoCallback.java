/*
 * When track info arrives, closes the wait dialog, clears the owner's pending item and task, fills
 * the owner's track info fields from the item and the tags, and shows the track info dialog.
 */
package com.elvabex.diamond;

final class Audioplayer_1581295613_126ad810a9_TrackInfoCallback implements TrackInfoCallback
{
	final Audioplayer_1581295613_126ad810a9 owner;
	final AudioItem item;

	Audioplayer_1581295613_126ad810a9_TrackInfoCallback(Audioplayer_1581295613_126ad810a9 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(Audioplayer_1581295613_126ad810a9.DIALOG_WAIT_GETTING_TRACK_INFO);
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// With no tags, artist, album and year become empty strings so the dialog gets no nulls.
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.infoTask = null;
		owner.showDialog(Audioplayer_1581295613_126ad810a9.DIALOG_HAVE_TRACK_INFO);
	}
}
