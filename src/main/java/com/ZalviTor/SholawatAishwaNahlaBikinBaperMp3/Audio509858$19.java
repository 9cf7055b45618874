package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.widget.Toast;

// Runnable
final class Audio509858_ToastError implements Runnable {
  Audio509858_ToastError(Audio509858 audio) {
    this.audio = audio;
  }

  final Audio509858 audio;

  @Override
  public final void run() {
    audio.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
