package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

final class Audio509858_InfoCallback implements InfoCallback {
  Audio509858_InfoCallback(Audio509858 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  final Audio509858 audio;
  final AudioItem item;

  @Override
  public final void onMetadata(TrackMetadata info) {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    audio.removeDialog(3);
    audio.currentTask = null;
    audio.trackInfoTitle = this.item.title;
    // A null info still shows dialog 2, with blank artist, album and year.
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
    audio.trackInfoDescription = this.item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.pendingItem = null;
    audio.showDialog(2);
  }
}
