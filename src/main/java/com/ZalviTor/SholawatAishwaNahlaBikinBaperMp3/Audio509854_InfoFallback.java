/*
 * Opens the track-info dialog of Audio509854 when a lookup yields nothing: run() drops infoTask
 * and pendingItem, fills the trackInfo fields from the item alone, resets the scroll and swaps
 * dialog 3 for dialog 2.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

/**
 * Shows track info for a track without fetched metadata. Only the title and description come from
 * the track; the other fields are always empty.
 */
final class Audio509854_InfoFallback implements Runnable {
    final Audio509854 audio;
    final AudioItem item;

    Audio509854_InfoFallback(final Audio509854 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll resets to the top, as in the metadata callback.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
