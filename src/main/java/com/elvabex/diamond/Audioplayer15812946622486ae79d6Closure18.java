package com.elvabex.diamond;

final class Audioplayer15812946622486ae79d6Closure18
    implements Runnable
{

    @Override
    public final void run()
    {
    	player.removeDialog(3);
    	Audioplayer_1581294662_2486ae79d6.access$5300(player);
    	Audioplayer_1581294662_2486ae79d6.access$5500(player);
    	player.trackInfoTitle = item.title;
    	player.trackInfoArtist = "";
    	player.trackInfoAlbum = "";
    	player.trackInfoYear = "";
    	player.trackInfoShoutcast = "";
    	player.trackInfoDescription = item.description;
    	Audioplayer_1581294662_2486ae79d6.access$5100(player);
    	player.showingTrackInfo = true;
    	player.showDialog(2);
    }

    final Audioplayer_1581294662_2486ae79d6 player;
    final AudioItem item;

    Audioplayer15812946622486ae79d6Closure18(Audioplayer_1581294662_2486ae79d6 audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }
}
