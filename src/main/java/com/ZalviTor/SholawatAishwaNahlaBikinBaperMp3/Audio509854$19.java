package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.widget.Toast;

final class Audio509854$19 implements Runnable {
    final Audio509854 this$0;

    Audio509854$19(final Audio509854 mediaPlayer) {
        this.this$0 = mediaPlayer;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast; a duration of 1 is LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
