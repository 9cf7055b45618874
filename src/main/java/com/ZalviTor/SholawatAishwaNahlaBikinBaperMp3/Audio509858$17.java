package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

// InfoCallback
final class Audio509858_InfoCallback implements InfoCallback {
  Audio509858_InfoCallback(Audio509858 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  final Audio509858 audio;
  final AudioItem item;

  @Override
  public final void onInfo(TrackInfo info) {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    audio.removeDialog(3);
    Audio509858.access$5300(audio);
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
    Audio509858.access$5100(audio);
    audio.showingTrackInfo = true;
    Audio509858.access$5500(audio);
    audio.showDialog(2);
  }
}
