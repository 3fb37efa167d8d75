// Stand-in for ExoPlayer 2.11 (served versions lack the used API): a source of media bytes.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    /**
     * Declares no createDataSource, unlike ExoPlayer's factory, so no source can be made from it.
     */
    interface Factory {
    }
}
