/*
 * Connects a Downloader lookup for one track to Audio509855: onResult passes the item and the
 * metadata to showStreamInfo without checks, and onError stores the failing url in lastBad7Html
 * for two error codes only, leaving every dialog as it is.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

/**
 * Receives stream metadata for one track and hands the result to the owning Audio509855.
 */
final class Audio509855_ResultCallback implements Downloader.ResultCallback {
    final Audio509855 audio;
    final AudioItem item;

    Audio509855_ResultCallback(final Audio509855 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        // The stored item ties the answer to the track that was looked up.
        this.audio.showStreamInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(final String url, final int error) {
        // Only ERROR_NOT_SHOUTCAST and ERROR_CONNECTION keep the looked-up url in lastBad7Html. Every
        // other error code is dropped.
        switch (error) {
            case Downloader.ERROR_NOT_SHOUTCAST:
            case Downloader.ERROR_CONNECTION: {
                this.audio.lastBad7Html = url;
                break;
            }
        }
    }
}
