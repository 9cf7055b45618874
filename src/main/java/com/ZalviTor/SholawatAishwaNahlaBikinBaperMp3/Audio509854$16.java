package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

/**
 * Receives stream metadata for one track and hands the result to the owning Audio509854.
 */
final class Audio509854$16 implements Downloader.ResultCallback {
    final Audio509854         this$0;
    final AudioItem unknownSourceStreamTrack;

    Audio509854$16(final Audio509854 mediaPlayer, final AudioItem audioItem) {
        this.this$0 = mediaPlayer;
        this.unknownSourceStreamTrack = audioItem;
    }

    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        this.this$0.showStreamInfo(this.unknownSourceStreamTrack, trackMetadata);
    }

    @Override
    public final void onError(final String html, final int n) {
        // Only codes -3 and -1 keep the returned html in lastHtml. Every other error code is
        // dropped.
        switch (n) {
            case -3:
            case -1: {
                this.this$0.lastHtml = html;
                break;
            }
        }
    }
}
