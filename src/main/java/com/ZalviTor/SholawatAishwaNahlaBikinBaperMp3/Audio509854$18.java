package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

/**
 * Shows track info for a track without fetched metadata. Only the title and description come from
 * the track; the other fields are always empty.
 */
final class Audio509854$18 implements Runnable {
    final Audio509854         this$0;
    final AudioItem unknownTypeTrack;

    Audio509854$18(final Audio509854 mediaPlayer, final AudioItem audioItem) {
        this.this$0 = mediaPlayer;
        this.unknownTypeTrack = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.unknownTypeTrack.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.unknownTypeTrack.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
