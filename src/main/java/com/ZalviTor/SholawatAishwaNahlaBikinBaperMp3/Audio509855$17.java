package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

final class Audio509855$17 implements InfoCallback {
    final Audio509855         this$0;
    final AudioItem track;

    Audio509855$17(final Audio509855 mediaPlayer, final AudioItem audioItem) {
        this.this$0 = mediaPlayer;
        this.track = audioItem;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackInfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.trackInfoTitle = this.track.title;
        // A null trackInfo leaves artist, album and year as empty strings, never null.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.track.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
