/*
 * Routes a Downloader lookup for one item back to Audio509862. Results go to showTrackInfo, and
 * qualifying errors store the url in lastBad7Html, replacing any earlier one.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

final class Audio509862_ResultCallback implements Downloader.ResultCallback
{
  final Audio509862 activity;
  final AudioItem item;

  Audio509862_ResultCallback(Audio509862 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata result)
  {
    // The lookup result is handed back to the activity together with the item it was requested
    // for.
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String url, int code)
  {
    // The stream URL is kept only for ERROR_NOT_SHOUTCAST and ERROR_CONNECTION. Other error codes
    // are ignored.
    if ((code == Downloader.ERROR_NOT_SHOUTCAST) || (code == Downloader.ERROR_CONNECTION))
      this.activity.lastBad7Html = url;
  }
}
