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
        this.audio.showStreamInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(final String html, final int error) {
        // Only codes -3 and -1 keep the returned html in lastHtml. Every other error code is
        // dropped.
        switch (error) {
            case -3:
            case -1: {
                this.audio.lastHtml = html;
                break;
            }
        }
    }
}
