// Stand-in for ExoPlayer 2.11 (served versions lack the used API): the structure of the media; here
// one item of a known or unknown duration.
package com.google.android.exoplayer2;

/**
 * Final and concrete, unlike ExoPlayer's abstract Timeline, and has no getWindow or getPeriod.
 */
public final class Timeline {
    public static final Timeline EMPTY = new Timeline(0, -1);

    private final int windowCount;
    private final long durationMs;

    Timeline(int windowCount, long durationMs) {
        this.windowCount = windowCount;
        this.durationMs = durationMs;
    }

    public boolean isEmpty() {
        return windowCount == 0;
    }

    public int getWindowCount() {
        return windowCount;
    }

    /** Duration of the single item in ms, or C.TIME_UNSET's value (-9223372036854775807) when unknown. */
    public long getDurationMs() {
        return durationMs;
    }
}
