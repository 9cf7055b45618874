package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.widget.Toast;

final class AudioInfoErrorRunnable
		      implements Runnable {

	final Audio509856 audio;

	AudioInfoErrorRunnable(Audio509856 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
        // The progress dialog is removed before the toast appears, as in the other info callbacks.
        audio.removeDialog(Audio509856.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
	}
}
