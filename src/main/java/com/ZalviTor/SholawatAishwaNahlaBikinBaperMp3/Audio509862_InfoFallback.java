/*
 * Opens the Audio509862 info dialog without lookup data, giving the same state as InfoCallback
 * with a null track info. The download dialog is removed, the task and pending item are cleared,
 * and the fields are taken from the item or blanked.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

final class Audio509862_InfoFallback implements Runnable
{
  final Audio509862 activity;
  final AudioItem item;

  Audio509862_InfoFallback(Audio509862 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This is the path when no track info is fetched. Only the title and description come from the
    // item.
    this.activity.removeDialog(Audio509862.TRACK_DOWNLOAD_DIALOG);
    this.activity.currentTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // These fields are cleared so nothing from a previous track shows in the info dialog.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The scroll offset returns to zero so the new track's text starts at the top.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio509862.TRACK_INFO_DIALOG);
  }
}
