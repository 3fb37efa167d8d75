// Stand-in for ExoPlayer 2.11 (served versions lack the used API): media to be played.
package com.google.android.exoplayer2.source;

/**
 * Declares no methods, unlike ExoPlayer's interface.
 */
public interface MediaSource {
}
