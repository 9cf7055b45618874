/*
 * Reports a failed track info lookup on Audio509862 by removing the download dialog, then showing
 * a long toast with unable_to_get_track_info.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.widget.Toast;

final class Audio509862_ToastError implements Runnable
{
  final Audio509862 activity;

  Audio509862_ToastError(Audio509862 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio509862.TRACK_DOWNLOAD_DIALOG);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
