/*
 * Reports a failed track info lookup on Audio509858: the download dialog is removed, then a long
 * toast shows unable_to_get_track_info.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.widget.Toast;

final class Audio509858_ToastError implements Runnable {
  Audio509858_ToastError(Audio509858 audio) {
    this.audio = audio;
  }

  final Audio509858 audio;

  @Override
  public final void run() {
    audio.removeDialog(Audio509858.TRACK_DOWNLOAD_DIALOG);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
