package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

final class AudioInfoDialogCallback
              implements InfoCallback {

	final Audio509856 audio;
	final AudioItem item;

	AudioInfoDialogCallback(Audio509856 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    /**
     * With null info, artist, album and year are blanked so nothing from an earlier track shows.
     * The track info dialog opens only after its scroll offset is reset.
     */
    @Override
    public final void onMetadata(TrackMetadata info) {
        audio.removeDialog(Audio509856.DIALOG_GETTING_TRACK_INFO);
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        if (info != null) {
        	audio.trackInfoArtist = info.artist;
        	audio.trackInfoAlbum = info.album;
        	audio.trackInfoYear = info.year;
        }
        else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(Audio509856.DIALOG_TRACK_INFO);
    }

}
