/*
 * Plays a single video from the "video_uri" extra with ExoPlayer, showing a thumbnail image and a
 * play/pause button but no built-in controls. When "is_send" is set, a send button returns both
 * URIs with RESULT_OK. onCreate builds the player through initViews and then posts startPlayback,
 * so the media is prepared only after the player exists. The play button's selected state tracks
 * whether playback is wanted: player events clear it on end or error, onStop pauses, and onDestroy
 * releases the player.
 */
package com.elnetec.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elnetec.R;
import com.elnetec.ui.view.CircleProgress;
import com.elnetec.utils.DisplayUtils;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class VideoViewActivity extends ContentActivity implements Player.EventListener {

    boolean isSend;

    ImageView thumbnailView;
    View sendButton;
    View playButton;

    Uri videoUri;
    Uri thumbnailUri;

    private SimpleExoPlayer player;
    private SimpleExoPlayerView playerView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_video_view;
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // These overrides only forward to the interface's default implementations and add no
        // behaviour.
        Player.EventListener.super.onPositionDiscontinuity(reason);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Player.EventListener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        Player.EventListener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.EventListener.super.onIsPlayingChanged(isPlaying);
    }

    @Override
    protected void setupWindow() {
        super.setupWindow();
        // Applied after the base window setup so the fullscreen flag is added on top of it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void onCancel(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        videoUri = getIntent().getParcelableExtra("video_uri");
        thumbnailUri = getIntent().getParcelableExtra("thumbnail_uri");
        isSend = getIntent().getBooleanExtra("is_send", false);

        initViews();
        // Posting defers playback until onCreate has returned and the button is attached, and by
        // then initViews has created the player.
        playButton.post(new Runnable() {
            @Override
            public void run() {
                startPlayback();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            // Cleared so onPlayPause and onStop see null and skip the released player.
            player = null;
        }
    }

    public void onPlayPause(View view) {
        // A selected button means playback is wanted, so a tap pauses; the button state flips even
        // when no player exists.
        if (playButton.isSelected()) {
            playButton.setSelected(false);
            if (player == null) {
                return;
            }

            player.setPlayWhenReady(false);
        } else {
            playButton.setSelected(true);
            if (player == null) {
                return;
            }

            if (player.getPlaybackState() == Player.STATE_ENDED) {
                // Once playback has ended, resuming alone would not replay, so the position is
                // reset to the start first.
                player.seekTo(0);
            }

            player.setPlayWhenReady(true);
        }
    }

    public void onSend(View view) {
        Intent result = new Intent();
        result.putExtra("video_uri", videoUri);
        result.putExtra("thumbnail_uri", thumbnailUri);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (player != null) {
            // Only pauses; nothing restarts playback when the screen returns, so the user must tap
            // play again.
            player.setPlayWhenReady(false);
        }
    }

    public void initViews() {
        playerView = findViewById(R.id.player_view);
        playerView.setUseController(false);

        playButton = findViewById(R.id.btn_play);
        thumbnailView = findViewById(R.id.img_thumbnail);
        CircleProgress progressBar = findViewById(R.id.progress_bar);
        View cancelButton = findViewById(R.id.btn_cancel);
        sendButton = findViewById(R.id.btn_send);
        if (thumbnailUri == null) {
            // Without a thumbnail URI, a frame is taken from the video itself through
            // DisplayUtils.
            Glide.with(this).load(DisplayUtils.getVideoThumbnail(this, videoUri)).into(thumbnailView);
        } else {
            Glide.with(this).load(thumbnailUri.toString()).into(thumbnailView);
        }
        if (!isSend) {
            sendButton.setVisibility(View.GONE);
        }

        // Runs last, so playerView is bound before setPlayer needs it.
        initPlayer();
    }

    void initPlayer() {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(trackSelectionFactory));
        player.addListener(this);

        playerView.setPlayer(player);
    }

    void startPlayback() {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "SampleApp"), bandwidthMeter);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // The two nulls are the event handler and listener, so load errors reach only the player's
        // own listeners, such as onPlayerError.
        ExtractorMediaSource mediaSource = new ExtractorMediaSource(videoUri,
                dataSourceFactory, extractorsFactory, null, null);
        player.prepare(mediaSource);

        // The button is marked playing here so its state matches the setPlayWhenReady call below.
        playButton.setSelected(true);
        player.setPlayWhenReady(true);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == Player.STATE_ENDED) {
            // Clearing the selection on end makes the next tap take the replay branch in
            // onPlayPause.
            playButton.setSelected(false);
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // On error the button returns to the paused look; a later tap only sets play-when-ready
        // again without preparing a new source.
        playButton.setSelected(false);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }

    @Override
    @Deprecated
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

}
