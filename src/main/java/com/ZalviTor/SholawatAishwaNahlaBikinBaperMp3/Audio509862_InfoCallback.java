/*
 * Applies a metadata result for the captured item to Audio509862. The progress dialog is replaced
 * by the info dialog after currentTask and pendingItem are cleared and the trackInfo fields are
 * filled.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

final class Audio509862_InfoCallback implements InfoCallback
{
  final Audio509862 activity;
  final AudioItem item;

  Audio509862_InfoCallback(Audio509862 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata trackInfo)
  {
    // The progress dialog is removed before the fields are filled and the info dialog is shown.
    this.activity.removeDialog(Audio509862.TRACK_DOWNLOAD_DIALOG);
    this.activity.currentTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // With no track info, the artist, album and year fields are blanked so no values from an
    // earlier track remain.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is blanked on both branches.
    this.activity.trackInfoShoutcast = "";
    // The title and description always come from the item, whether or not track info was returned.
    this.activity.trackInfoDescription = this.item.description;
    // Each shown track starts scrolled to the top.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // pendingItem is cleared only after the fields are filled, just before the dialog opens.
    this.activity.pendingItem = null;
    this.activity.showDialog(Audio509862.TRACK_INFO_DIALOG);
  }
}
