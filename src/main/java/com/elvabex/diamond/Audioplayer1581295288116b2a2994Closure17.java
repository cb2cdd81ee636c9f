package com.elvabex.diamond;

final class Audioplayer1581295288116b2a2994Closure17 implements TrackInfoCallback {
	Audioplayer1581295288116b2a2994Closure17(Audioplayer_1581295288_116b2a2994 MainActivityVar, AudioItem AudioItemVar ) {
		super();
		this.MainActivityVar = MainActivityVar;
		this.AudioItemVar = AudioItemVar;
	}

	final Audioplayer_1581295288_116b2a2994 MainActivityVar;
	final AudioItem AudioItemVar;

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		MainActivityVar.removeDialog(3);
		
		Audioplayer_1581295288_116b2a2994.access$5300(MainActivityVar);

		MainActivityVar.trackInfoTitle = AudioItemVar.title;

		if (result != null)
		{
		      MainActivityVar.trackInfoArtist = result.artist;
		      MainActivityVar.trackInfoAlbum = result.album;
		      MainActivityVar.trackInfoYear = result.year;
		}
		else
		{
			MainActivityVar.trackInfoArtist = "";
			MainActivityVar.trackInfoAlbum = "";
			MainActivityVar.trackInfoYear = "";
		}

		MainActivityVar.trackInfoShoutcast = "";
		MainActivityVar.trackInfoDescription = AudioItemVar.description;

		Audioplayer_1581295288_116b2a2994.access$5100(MainActivityVar);

		MainActivityVar.showingTrackInfo = true;

		Audioplayer_1581295288_116b2a2994.access$5500(MainActivityVar);
		MainActivityVar.showDialog(2);
	}


}
