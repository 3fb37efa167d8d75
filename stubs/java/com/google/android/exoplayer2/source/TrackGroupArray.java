// Stand-in for ExoPlayer 2.11 (served versions lack the used API): the media's track groups (none are
// read here, since nothing is decoded).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
    public static final TrackGroupArray EMPTY = new TrackGroupArray();

    /**
     * Always zero; ExoPlayer's counts the groups.
     */
    public final int length = 0;
}
