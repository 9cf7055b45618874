package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

final class Audio509857_ResultHandler
implements Downloader.ResultCallback {

Audio509857_ResultHandler(Audio509857 audio509857, AudioItem audioItem)
{
    owner = audio509857;
    item = audioItem;
}

@Override
public final void onResult(TrackMetadata result)
{
    owner.onParsedShout(item, result);
}

@Override
public final void onError(String s, int i)
{
    // Only codes -3 and -1 keep the text in owner.lastBadHtml. Other codes are dropped.
    if(i == -3 || i == -1)
        owner.lastBadHtml = s;
}

final Audio509857 owner;
final AudioItem item;
}
