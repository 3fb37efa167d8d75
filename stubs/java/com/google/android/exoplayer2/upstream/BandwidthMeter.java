// Stand-in for ExoPlayer 2.11 (served versions lack the used API): estimates bandwidth.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
    long getBitrateEstimate();
}
