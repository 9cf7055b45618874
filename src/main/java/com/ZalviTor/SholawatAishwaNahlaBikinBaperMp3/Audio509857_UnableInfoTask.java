/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be obtained.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.widget.Toast;

final class Audio509857_UnableInfoTask
implements Runnable {

Audio509857_UnableInfoTask(Audio509857 audio509857)
{
    owner = audio509857;
}

@Override
public final void run()
{
    owner.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

final Audio509857 owner;
}
