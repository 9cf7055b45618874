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
public final void onError(String url, int code)
{
    // Only these two codes keep the url in owner.lastBad7Html. Other codes are dropped.
    if(code == Downloader.ERROR_NOT_SHOUTCAST || code == Downloader.ERROR_CONNECTION)
        owner.lastBad7Html = url;
}

final Audio509857 owner;
final AudioItem item;
}
