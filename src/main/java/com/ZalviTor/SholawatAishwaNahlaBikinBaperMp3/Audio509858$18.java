package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

// Runnable
final class Audio509858_InfoFallback implements Runnable {
  Audio509858_InfoFallback(Audio509858 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  final Audio509858 audio;
  final AudioItem item;

  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio509858.access$5300(audio);
    Audio509858.access$5500(audio);
    audio.trackInfoTitle = this.item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = this.item.description;
    Audio509858.access$5100(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
