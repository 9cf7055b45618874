/*
 * A fallback for track info. It closes the progress dialog, clears the pending task and item,
 * fills only the item's title and description, blanks artist, album, year and Shoutcast, resets
 * the scroll, then opens the track info dialog.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

final class AudioInfoRunnable
      implements Runnable {

	final Audio509856 audio;
	final AudioItem item;

	AudioInfoRunnable(Audio509856 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio509856.DIALOG_GETTING_TRACK_INFO);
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
		audio.showDialog(Audio509856.DIALOG_TRACK_INFO);
	}

}
