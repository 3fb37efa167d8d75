// Stand-in for ExoPlayer 2.11 (served versions lack the used API): watches data transfers.
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}
