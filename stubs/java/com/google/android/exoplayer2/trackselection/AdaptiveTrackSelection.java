// Stand-in for ExoPlayer 2.11 (served versions lack the used API): adaptive track selection (no tracks
// are selected here, since nothing is decoded).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection implements TrackSelection {
    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {
        private final BandwidthMeter bandwidthMeter;

        public Factory(BandwidthMeter bandwidthMeter) {
            // The meter is only stored; ExoPlayer's factory uses it to adapt the bitrate.
            this.bandwidthMeter = bandwidthMeter;
        }
    }
}
