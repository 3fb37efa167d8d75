// Stand-in for ExoPlayer 2.11's ExtractorMediaSource (served versions lack the used API): a media file
// at a URI. The stand-in player opens the URI to check it can be read; nothing is decoded.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {
    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri uri;

    /**
     * Keeps only the URI and ignores the other arguments, which ExoPlayer uses to load media and
     * report load errors.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
    }

    /** The media's URI (used by the stand-in player). */
    public Uri getUri() {
        return uri;
    }
}
