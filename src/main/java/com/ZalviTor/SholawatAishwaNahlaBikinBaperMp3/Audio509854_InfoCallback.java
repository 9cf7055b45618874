/*
 * Turns a finished metadata lookup for one track into the track-info dialog of the owning
 * Audio509854. onMetadata clears the activity's infoTask and pendingItem, takes the title and
 * description from the stored track and the artist, album and year from the metadata, and sets
 * showingTrackInfo before the dialogs are switched.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

final class Audio509854_InfoCallback implements InfoCallback {
    final Audio509854 audio;
    final AudioItem track;

    Audio509854_InfoCallback(final Audio509854 audio, final AudioItem item) {
        this.audio = audio;
        this.track = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackInfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.trackInfoTitle = this.track.title;
        // A null trackInfo leaves artist, album and year as empty strings, never null.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.track.description;
        // Each newly fetched track opens with its info text scrolled to the top, whatever offset
        // an earlier dialog had left.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
