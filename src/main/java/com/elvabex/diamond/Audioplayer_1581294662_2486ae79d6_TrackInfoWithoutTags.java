/*
 * Opens the track-info dialog for an item without tag data, taking the title and description from
 * the item and leaving the tag fields blank.
 */
package com.elvabex.diamond;

final class Audioplayer_1581294662_2486ae79d6_TrackInfoWithoutTags
    implements Runnable
{

    @Override
    public final void run()
    {
    	// Clears pending lookup state first, as the tag callback does for a null result.
    	player.removeDialog(3);
    	player.pendingTrackInfo = null;
    	player.metadataTask = null;
    	player.trackInfoTitle = item.title;
    	player.trackInfoArtist = "";
    	player.trackInfoAlbum = "";
    	player.trackInfoYear = "";
    	player.trackInfoShoutcast = "";
    	player.trackInfoDescription = item.description;
    	player.trackInfoScrollY = 0;
    	player.showingTrackInfo = true;
    	player.showDialog(2);
    }

    final Audioplayer_1581294662_2486ae79d6 player;
    final AudioItem item;

    Audioplayer_1581294662_2486ae79d6_TrackInfoWithoutTags(Audioplayer_1581294662_2486ae79d6 player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }
}
