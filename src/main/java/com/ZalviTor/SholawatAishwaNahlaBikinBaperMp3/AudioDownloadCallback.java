package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

final class AudioDownloadCallback
		      extends Object
              implements Downloader.ResultCallback {

	final Audio509856 audio;
	final AudioItem item;

	AudioDownloadCallback(Audio509856 audio, AudioItem item) {

		super();
		this.audio = audio;
		this.item = item;

	}

    @Override
    public final void onResult(TrackMetadata result) {

    	audio.showTrackInfo(item, result);

    }

    /**
     * Only error types -3 and -1 keep the error text in lastHtml. Other errors are dropped here.
     */
    @Override
    public final void onError(String error, int type){
    	if (type == -3 ||
    		type == -1) {
    		audio.lastHtml = error;
    	}
    }

}
