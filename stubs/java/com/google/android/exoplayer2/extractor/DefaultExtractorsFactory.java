// Stand-in for ExoPlayer 2.11 (served versions lack the used API): the default container parsers
// (none are run here: nothing is decoded).
package com.google.android.exoplayer2.extractor;

/**
 * Makes no extractors, unlike ExoPlayer's factory.
 */
public final class DefaultExtractorsFactory implements ExtractorsFactory {
    public DefaultExtractorsFactory() {
    }
}
