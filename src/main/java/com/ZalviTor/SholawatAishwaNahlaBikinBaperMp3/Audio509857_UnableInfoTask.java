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
    // The duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
}

final Audio509857 owner;
}
