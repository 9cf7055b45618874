/*
 * Bridges a Downloader lookup back to Audio509858. A result goes to showTrackInfo with the item
 * the request was made for, and an error only records the failing link for two codes.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

final class Audio509858_ResultCallback implements Downloader.ResultCallback {
  Audio509858_ResultCallback(Audio509858 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  final Audio509858 audio;
  final AudioItem item;

  @Override
  public final void onResult(TrackMetadata result) {
    // The item captured at construction is passed along, so the result stays tied to the request
    // that started it.
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String link, int error) {
    // remember the link only for these two error codes
    if (error == Downloader.ERROR_NOT_SHOUTCAST || error == Downloader.ERROR_CONNECTION) {
      // A later failure with these codes overwrites the earlier link; other codes leave it
      // unchanged.
      audio.lastBad7Html = link;
    }
  }
}
