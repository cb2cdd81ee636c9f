/*
 * Shows track info for an item without reading tags: closes the wait dialog, clears the owner's
 * pending item and task, sets title and description from the item, and blanks artist, album, year
 * and shoutcast before opening the info dialog.
 */
package com.elvabex.diamond;

final class Audioplayer_1581295613_126ad810a9_TrackInfoWithoutTags implements Runnable
{
	final Audioplayer_1581295613_126ad810a9 owner;
	final AudioItem itemAtIndex;

	Audioplayer_1581295613_126ad810a9_TrackInfoWithoutTags(Audioplayer_1581295613_126ad810a9 owner, AudioItem itemAtIndex)
	{
		super();
		this.owner = owner;
		this.itemAtIndex = itemAtIndex;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audioplayer_1581295613_126ad810a9.DIALOG_WAIT_GETTING_TRACK_INFO);
		owner.pendingItem = null;
		owner.infoTask = null;
		owner.trackInfoTitle = this.itemAtIndex.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.itemAtIndex.description;
		// Resets the scroll so the dialog opens at its top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audioplayer_1581295613_126ad810a9.DIALOG_HAVE_TRACK_INFO);
	}
}
