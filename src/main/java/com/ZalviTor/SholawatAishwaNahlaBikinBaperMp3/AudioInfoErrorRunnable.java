package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.widget.Toast;

final class AudioInfoErrorRunnable
		      implements java.lang.Runnable {

	final Audio509856 audio;

	AudioInfoErrorRunnable(Audio509856 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
        // Dialog 3 is removed before the toast appears, as in the other info callbacks.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
	}
}
