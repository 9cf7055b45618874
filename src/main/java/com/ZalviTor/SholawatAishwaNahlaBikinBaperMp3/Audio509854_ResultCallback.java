/*
 * Bridges a Downloader lookup for one stored track to Audio509854. A result, null or not, goes
 * straight to showStreamInfo together with the item; a failure only records the url in
 * lastBad7Html for two error codes and leaves every dialog alone.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

/**
 * Receives stream metadata for one track and hands the result to the owning Audio509854.
 */
final class Audio509854_ResultCallback implements Downloader.ResultCallback {
    final Audio509854 audio;
    final AudioItem item;

    Audio509854_ResultCallback(final Audio509854 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        // The item travels with the result, so showStreamInfo knows which track the metadata
        // belongs to.
        this.audio.showStreamInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only ERROR_NOT_SHOUTCAST and ERROR_CONNECTION keep the stream URL in
        // lastBad7Html. Every other error code is dropped.
        switch (code) {
            case Downloader.ERROR_NOT_SHOUTCAST:
            case Downloader.ERROR_CONNECTION: {
                this.audio.lastBad7Html = url;
                break;
            }
        }
    }
}
