/*
 * Opens the Audio509858 info dialog from the item alone, with no lookup data. The resulting state
 * is the same as InfoCallback given a null info.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

final class Audio509858_InfoFallback implements Runnable {
  Audio509858_InfoFallback(Audio509858 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  final Audio509858 audio;
  final AudioItem item;

  @Override
  public final void run() {
    audio.removeDialog(Audio509858.TRACK_DOWNLOAD_DIALOG);
    audio.currentTask = null;
    audio.pendingItem = null;
    audio.trackInfoTitle = this.item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = this.item.description;
    // The scroll offset goes back to zero so the new text starts at the top.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(Audio509858.TRACK_INFO_DIALOG);
  }
}
