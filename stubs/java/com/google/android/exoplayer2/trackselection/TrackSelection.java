// Stand-in for ExoPlayer 2.11 (served versions lack the used API): a track selection.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    /**
     * Declares no createTrackSelections, unlike ExoPlayer.
     */
    interface Factory {
    }
}
