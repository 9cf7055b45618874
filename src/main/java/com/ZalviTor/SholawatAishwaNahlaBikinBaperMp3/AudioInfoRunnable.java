package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

final class AudioInfoRunnable
      implements java.lang.Runnable {

	final Audio509856 audio;
	final AudioItem item;

	AudioInfoRunnable(Audio509856 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Same dialog as the null-info path of AudioInfoDialogCallback, with all detail fields blank.
	 * Here the info dialog is removed before fields are filled.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
