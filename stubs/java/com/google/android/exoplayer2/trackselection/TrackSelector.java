// Stand-in for ExoPlayer 2.11 (served versions lack the used API): selects tracks for the renderers.
package com.google.android.exoplayer2.trackselection;

/**
 * Declares no methods, unlike ExoPlayer's.
 */
public abstract class TrackSelector {
}
