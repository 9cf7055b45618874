/*
 * Turns a metadata lookup result for one AudioItem into the track info shown by Audio509858. It
 * closes the download dialog, clears the running task and pending item, fills the trackInfo
 * fields, and then opens the info dialog.
 */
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
    // The progress dialog is removed before the fields are filled and the info dialog is shown.
    audio.removeDialog(Audio509858.TRACK_DOWNLOAD_DIALOG);
    audio.currentTask = null;
    audio.trackInfoTitle = this.item.title;
    // A null info still shows the info dialog, with blank artist, album and year.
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
    // The shoutcast field is blanked on every call, whatever the lookup returned.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = this.item.description;
    // Each newly shown track starts scrolled to the top.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.pendingItem = null;
    audio.showDialog(Audio509858.TRACK_INFO_DIALOG);
  }
}
