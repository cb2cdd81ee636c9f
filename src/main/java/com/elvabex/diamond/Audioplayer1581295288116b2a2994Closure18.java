package com.elvabex.diamond;

final class Audioplayer1581295288116b2a2994Closure18 implements Runnable {
	Audioplayer1581295288116b2a2994Closure18(Audioplayer_1581295288_116b2a2994 MainActivityVar, AudioItem AudioItemVar) {
		super();
		this.MainActivityVar = MainActivityVar;
		this.AudioItemVar = AudioItemVar;
	}

	final Audioplayer_1581295288_116b2a2994 MainActivityVar;
	final AudioItem AudioItemVar;

	@Override
	public final void run() {
		MainActivityVar.removeDialog(3);
		
		Audioplayer_1581295288_116b2a2994.access$5300(MainActivityVar);

		Audioplayer_1581295288_116b2a2994.access$5500(MainActivityVar);

		MainActivityVar.trackInfoTitle = AudioItemVar.title;
		MainActivityVar.trackInfoArtist = "";
		MainActivityVar.trackInfoAlbum = "";
		MainActivityVar.trackInfoYear = "";
		MainActivityVar.trackInfoShoutcast = "";
		MainActivityVar.trackInfoDescription = AudioItemVar.description;

		Audioplayer_1581295288_116b2a2994.access$5100(MainActivityVar);
		MainActivityVar.showingTrackInfo = true;

		MainActivityVar.showDialog(2);
	}
}
