// Stand-in for the YouTube Android Player API (not served): a player that keeps state and time but shows no video.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * A fragment holding one YouTube player. initialize() accepts any key and hands back a player that
 * loads or cues an id, reports state, time and duration, and goes fullscreen; it renders only a
 * black box with the video id, since no YouTube service is available.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private StandInPlayer player;
    private TextView view;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = new TextView(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight((int) (180 * inflater.getContext().getResources().getDisplayMetrics().density));
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        showState();
        return view;
    }

    @Override
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        if (developerKey == null || developerKey.isEmpty()) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
            return;
        }
        final boolean restored = player != null && !player.released;
        if (!restored) {
            player = new StandInPlayer();
        }
        listener.onInitializationSuccess(this, player, restored);
    }

    @Override
    public void onStop() {
        if (player != null) {
            player.pause();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    private void showState() {
        if (view != null) {
            view.setText(player == null || player.videoId == null ? "YouTube"
                    : "YouTube: " + player.videoId + (player.isPlaying() ? " (playing)" : ""));
        }
    }

    /**
     * Keeps the id, the play clock and the fullscreen state. Without the service there is no
     * stream, so the duration stays 0.
     */
    final class StandInPlayer implements YouTubePlayer {
        String videoId;
        boolean released = false;
        private boolean playing = false;
        private int positionMillis = 0;
        private long playStartedAt;
        private boolean fullscreen = false;
        private int fullscreenControlFlags = FULLSCREEN_FLAG_CONTROL_ORIENTATION | FULLSCREEN_FLAG_CONTROL_SYSTEM_UI;
        private OnFullscreenListener fullscreenListener;
        private PlayerStateChangeListener stateListener;

        private void checkNotReleased() {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
        }

        @Override
        public void release() {
            released = true;
            playing = false;
        }

        @Override
        public void loadVideo(final String videoId, final int timeMillis) {
            cueVideo(videoId, timeMillis);
            playing = true;
            playStartedAt = SystemClock.elapsedRealtime();
            showState();
        }

        @Override
        public void cueVideo(final String videoId, final int timeMillis) {
            checkNotReleased();
            this.videoId = videoId;
            positionMillis = timeMillis;
            playing = false;
            // This stub calls onLoaded at once, inside the cue or load call, and never calls
            // onError. The real player reports onLoaded later, once the video has loaded from the
            // service.
            if (stateListener != null) {
                stateListener.onLoaded(videoId);
            }
            showState();
        }

        @Override
        public void pause() {
            checkNotReleased();
            positionMillis = getCurrentTimeMillis();
            playing = false;
            showState();
        }

        @Override
        public boolean isPlaying() {
            checkNotReleased();
            return playing;
        }

        @Override
        public int getCurrentTimeMillis() {
            checkNotReleased();
            // While playing, the time keeps growing with the clock, because no video length stops
            // it. The real player stops at the end of the video.
            return playing ? positionMillis + (int) (SystemClock.elapsedRealtime() - playStartedAt) : positionMillis;
        }

        @Override
        public int getDurationMillis() {
            checkNotReleased();
            return 0;
        }

        @Override
        public void setFullscreen(final boolean fullscreen) {
            checkNotReleased();
            if (this.fullscreen != fullscreen) {
                // Only the flag and the listener change here, and the view keeps its size. The
                // real player resizes to fill the screen.
                this.fullscreen = fullscreen;
                if (fullscreenListener != null) {
                    fullscreenListener.onFullscreen(fullscreen);
                }
            }
        }

        @Override
        public int getFullscreenControlFlags() {
            checkNotReleased();
            return fullscreenControlFlags;
        }

        @Override
        public void setFullscreenControlFlags(final int flags) {
            checkNotReleased();
            fullscreenControlFlags = flags;
        }

        @Override
        public void setOnFullscreenListener(final OnFullscreenListener listener) {
            checkNotReleased();
            fullscreenListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(final PlayerStateChangeListener listener) {
            checkNotReleased();
            stateListener = listener;
        }
    }
}
