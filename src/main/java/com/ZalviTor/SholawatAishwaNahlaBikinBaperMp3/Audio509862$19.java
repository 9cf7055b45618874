package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.widget.Toast;

final class Audio509862$19 implements Runnable
{
  final Audio509862 activity;

  Audio509862$19(Audio509862 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
