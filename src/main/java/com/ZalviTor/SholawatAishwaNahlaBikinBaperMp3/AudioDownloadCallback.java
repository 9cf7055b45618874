package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

final class AudioDownloadCallback
              implements Downloader.ResultCallback {

	final Audio509856 audio;
	final AudioItem item;

	AudioDownloadCallback(Audio509856 audio, AudioItem item) {

		this.audio = audio;
		this.item = item;

	}

    @Override
    public final void onResult(TrackMetadata result) {

    	audio.showTrackInfo(item, result);

    }

    /**
     * Only ERROR_NOT_SHOUTCAST and ERROR_CONNECTION keep the stream URL in lastBad7Html. Other
     * errors are dropped here.
     */
    @Override
    public final void onError(String url, int code){
    	if (code == Downloader.ERROR_NOT_SHOUTCAST ||
    		code == Downloader.ERROR_CONNECTION) {
    		audio.lastBad7Html = url;
    	}
    }

}
