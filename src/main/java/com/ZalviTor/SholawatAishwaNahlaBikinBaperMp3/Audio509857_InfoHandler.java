/*
 * Receives track metadata for an item and fills the owner's track-info fields, using empty strings
 * for artist, album and year when the metadata is null. It then clears the pending task and item,
 * removes dialog 3 and shows dialog 2.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

final class Audio509857_InfoHandler
implements InfoCallback {

Audio509857_InfoHandler(Audio509857 audio509857, AudioItem audioItem)
{
    owner = audio509857;
    item = audioItem;
}

@Override
public final void onMetadata(TrackMetadata trackinfo)
{
    owner.removeDialog(3);
    owner.pendingTask = null;
    owner.trackInfoTitle = item.title;
    if(trackinfo != null)
    {
        owner.trackInfoArtist = trackinfo.artist;
        owner.trackInfoAlbum = trackinfo.album;
        owner.trackInfoYear = trackinfo.year;
    } else
    {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingItem = null;
    owner.showDialog(2);
}

final Audio509857 owner;
final AudioItem item;
}
