// Stand-in for ExoPlayer 2.11 (served versions lack the used API): the default track selector.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {
    private final TrackSelection.Factory trackSelectionFactory;

    public DefaultTrackSelector(TrackSelection.Factory trackSelectionFactory) {
        // Only stored; ExoPlayer's selector builds selections with it.
        this.trackSelectionFactory = trackSelectionFactory;
    }
}
