// Stand-in for ExoPlayer 2.11's SimpleExoPlayer (served versions lack the used API). Nothing is decoded:
// the player is a small state machine driven by the screen. prepare() goes to BUFFERING, opens the
// media URI on a worker thread to check it can be read and reads its duration from the container
// metadata; then READY (or IDLE with onPlayerError when it can't be read). While READY and
// playWhenReady, the position runs with the clock, and the player goes to ENDED at the duration
// (a media of unknown duration never ends by itself). Listeners are called on the main thread.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = TIME_UNSET;
    private long positionMs;
    private long clockBase = -1;
    private int prepareGeneration;
    private boolean released;
    private final Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            if (state == STATE_READY && isPlaying()) {
                positionMs = durationMs;
                clockBase = -1;
                setState(STATE_ENDED);
                notifyIsPlaying(false);
            }
        }
    };

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void prepare(MediaSource mediaSource) {
        if (released) {
            return;
        }
        final int generation = ++prepareGeneration;
        main.removeCallbacks(endRunnable);
        positionMs = 0;
        clockBase = -1;
        durationMs = TIME_UNSET;
        // Only an ExtractorMediaSource yields a URI; any other source reaches checkReadable as
        // null and fails, whereas ExoPlayer prepares any MediaSource.
        final Uri uri = mediaSource instanceof ExtractorMediaSource ? ((ExtractorMediaSource) mediaSource).getUri() : null;
        setState(STATE_BUFFERING);
        for (EventListener l : listeners) {
            l.onLoadingChanged(true);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                IOException error = null;
                long duration = TIME_UNSET;
                try {
                    checkReadable(uri);
                    duration = readDuration(uri);
                } catch (IOException e) {
                    error = e;
                }
                final IOException failure = error;
                final long found = duration;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (released || generation != prepareGeneration) {
                            return;
                        }
                        for (EventListener l : listeners) {
                            l.onLoadingChanged(false);
                        }
                        if (failure != null) {
                            setState(STATE_IDLE);
                            for (EventListener l : listeners) {
                                l.onPlayerError(ExoPlaybackException.createForSource(failure));
                            }
                            return;
                        }
                        durationMs = found;
                        // A single window with no manifest; ExoPlayer's timeline describes the
                        // media's actual windows and periods.
                        Timeline timeline = new Timeline(1, found);
                        for (EventListener l : listeners) {
                            l.onTimelineChanged(timeline, TIMELINE_CHANGE_REASON_PREPARED);
                            // Always empty, unlike ExoPlayer, which reports the tracks it
                            // extracted and the ones selected.
                            l.onTracksChanged(TrackGroupArray.EMPTY, new TrackSelectionArray());
                        }
                        setState(STATE_READY);
                        startClockIfPlaying();
                    }
                });
            }
        }, "SimpleExoPlayer-prepare").start();
    }

    private void checkReadable(Uri uri) throws IOException {
        if (uri == null) {
            throw new FileNotFoundException("no media URI");
        }
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            File f = new File(uri.getPath());
            if (!f.canRead()) {
                throw new FileNotFoundException(uri.toString());
            }
            return;
        }
        if ("content".equals(scheme) || "android.resource".equals(scheme)) {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new FileNotFoundException(uri.toString());
            }
            in.close();
            return;
        }
        // Remote schemes such as http always fail here, whereas ExoPlayer reads any URI its
        // DataSource can open.
        throw new IOException("cannot open " + uri + ": only local media can be played here");
    }

    private long readDuration(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return d == null ? TIME_UNSET : Long.parseLong(d);
        } catch (RuntimeException e) {
            return TIME_UNSET;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        for (EventListener l : listeners) {
            l.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void notifyIsPlaying(boolean playing) {
        for (EventListener l : listeners) {
            l.onIsPlayingChanged(playing);
        }
    }

    private void startClockIfPlaying() {
        if (state == STATE_READY && playWhenReady && clockBase < 0) {
            clockBase = SystemClock.elapsedRealtime();
            notifyIsPlaying(true);
            if (durationMs != TIME_UNSET) {
                // Playback ends only by this timer at the container's duration; ExoPlayer ends
                // when its renderers run out of data.
                main.postDelayed(endRunnable, Math.max(0, durationMs - positionMs));
            }
        }
    }

    private void stopClock() {
        if (clockBase >= 0) {
            positionMs = getCurrentPosition();
            clockBase = -1;
            main.removeCallbacks(endRunnable);
            notifyIsPlaying(false);
        }
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (released || this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        for (EventListener l : listeners) {
            l.onPlayerStateChanged(playWhenReady, state);
        }
        if (playWhenReady) {
            startClockIfPlaying();
        } else {
            stopClock();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public boolean isPlaying() {
        return state == STATE_READY && playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        if (released) {
            return;
        }
        boolean wasPlaying = clockBase >= 0;
        if (wasPlaying) {
            stopClock();
        }
        long target = Math.max(0, positionMs);
        if (durationMs != TIME_UNSET) {
            target = Math.min(target, durationMs);
        }
        this.positionMs = target;
        for (EventListener l : listeners) {
            l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        }
        if (state == STATE_ENDED) {
            // Goes straight back to READY, whereas ExoPlayer passes through BUFFERING after a
            // seek.
            setState(STATE_READY);
        }
        for (EventListener l : listeners) {
            l.onSeekProcessed();
        }
        startClockIfPlaying();
    }

    @Override
    public long getCurrentPosition() {
        long p = positionMs;
        if (clockBase >= 0) {
            p += SystemClock.elapsedRealtime() - clockBase;
        }
        return durationMs == TIME_UNSET ? p : Math.min(p, durationMs);
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        main.removeCallbacks(endRunnable);
        clockBase = -1;
        released = true;
        state = STATE_IDLE;
        listeners.clear();
    }
}
