/*
 * Shows track info from the item alone: title and description, with artist, album, year and
 * shoutcast blank. It clears the pending state and replaces dialog 3 with dialog 2.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

final class Audio509857_ShowInfoTask
implements Runnable {

Audio509857_ShowInfoTask(Audio509857 audio509857, AudioItem audioItem)
{
    owner = audio509857;
    item = audioItem;
}

@Override
public final void run()
{
    owner.removeDialog(3);
    owner.pendingTask = null;
    owner.pendingItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
}

final Audio509857 owner;
final AudioItem item;
}
