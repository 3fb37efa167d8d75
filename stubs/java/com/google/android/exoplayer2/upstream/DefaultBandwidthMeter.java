// Stand-in for ExoPlayer 2.11 (served versions lack the used API): a bandwidth meter that has measured
// nothing (no data is transferred), so its estimate is the initial one.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {
    public static final long DEFAULT_INITIAL_BITRATE_ESTIMATE = 1_000_000;

    public DefaultBandwidthMeter() {
    }

    @Override
    public long getBitrateEstimate() {
        // Fixed here; ExoPlayer's meter updates this from measured transfers.
        return DEFAULT_INITIAL_BITRATE_ESTIMATE;
    }
}
