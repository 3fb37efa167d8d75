// Stand-in for ExoPlayer 2.11 (served versions lack the used API): makes container parsers.
package com.google.android.exoplayer2.extractor;

/**
 * Declares no createExtractors, unlike ExoPlayer's interface.
 */
public interface ExtractorsFactory {
}
