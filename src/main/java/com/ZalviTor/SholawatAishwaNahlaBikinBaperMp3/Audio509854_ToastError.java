/*
 * Reports a failed track-info request on Audio509854; unlike the info callbacks it leaves
 * infoTask, pendingItem and the trackInfo fields as they are.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.widget.Toast;

final class Audio509854_ToastError implements Runnable {
    final Audio509854 audio;

    Audio509854_ToastError(final Audio509854 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
