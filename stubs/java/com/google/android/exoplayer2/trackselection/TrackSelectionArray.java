// Stand-in for ExoPlayer 2.11 (served versions lack the used API): the selected tracks (none, since
// nothing is decoded).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
    /**
     * Always zero, unlike ExoPlayer's.
     */
    public final int length = 0;
}
