/*
 * Builds the video overlay controls in code and keeps them in step with a MediaPlaybackInfo. The
 * owner passes an info and a Listener to setMediaPlaybackInfo. A ControllablePlaybackInfo then
 * holds a back-reference to the widget and calls refresh after each change, so its
 * PlaybackControlTarget and its own fields drive the button icon, spinner, messages and seek bar.
 * Play requests resume the loaded control when ControllablePlaybackInfo.play allows it; otherwise
 * they go to Listener.onPlayRequested with a start position. show starts a half-second progress
 * loop and a three-second check that hides the controls only while playing, and hide stops both.
 */
package com.lanlarix.android.player.ui;

import android.content.Context;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;

import java.util.Locale;

import unnamed.InternetChecker;
import unnamed.PlaybackControlTarget;
import unnamed.VideoFragment;

/**
 * Overlay controls of the video player: play/pause, seek bar with times, fullscreen toggle, a busy
 * spinner and the error or cellular-data message. State comes from a MediaPlaybackInfo, requests go
 * to the Listener.
 */
public final class LanlaRixMediaControllerWidget extends FrameLayout {
    /**
     * Milliseconds before hideRunnable checks whether to hide. The check repeats at this period
     * while the video is not playing.
     */
    private static final int SHOW_TIMEOUT_MS = 3000;
    private static final int PROGRESS_INTERVAL_MS = 500;
    /**
     * The seek bar works in thousandths of the duration, not in ms: progress 250 on a 120000 ms
     * video means 30000 ms.
     */
    private static final int SEEK_BAR_MAX = 1000;

    public PlaybackStateCompat playerState;

    private MediaPlaybackInfo mediaPlaybackInfo;
    private Listener listener;
    /**
     * Starts as true, so the first show() does not report onControlsShown. The listener hears only
     * real hidden/shown transitions.
     */
    private boolean showing = true;
    /**
     * While true, updateProgress leaves the bar alone so it does not overwrite the thumb, and
     * hideRunnable stops rescheduling itself.
     */
    private boolean dragging = false;
    private boolean fullscreen = false;

    private final LinearLayout controlsBar;
    private final ImageButton playPauseButton;
    private final TextView positionText;
    private final SeekBar seekBar;
    private final TextView durationText;
    private final Button fullscreenButton;
    private final TextView titleText;
    private final ProgressBar busyIndicator;
    private final LinearLayout messageView;
    private final TextView messageText;
    private final Button playAnywayButton;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // Hides only while playing. When not playing it checks again every three seconds, as
            // long as the controls are showing and not being dragged, so they hide soon after
            // playback resumes.
            if (mediaPlaybackInfo != null && mediaPlaybackInfo.isPlaying()) {
                hide();
            } else if (showing && !dragging) {
                postDelayed(this, SHOW_TIMEOUT_MS);
            }
        }
    };

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // The loop ends once the controls are hidden; hide also removes any pending run.
            if (showing) {
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public LanlaRixMediaControllerWidget(final Context context) {
        this(context, null);
    }

    public LanlaRixMediaControllerWidget(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final Context c = context;

        titleText = new TextView(c);
        titleText.setTextColor(0xFFFFFFFF);
        titleText.setPadding(16, 16, 16, 16);
        titleText.setVisibility(GONE);
        // Children stack in the FrameLayout in the order added: the title at the top, the spinner
        // and the message in the centre, the controls at the bottom. Later children draw over
        // earlier ones.
        addView(titleText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        busyIndicator = new ProgressBar(c);
        busyIndicator.setIndeterminate(true);
        busyIndicator.setVisibility(GONE);
        addView(busyIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        messageView = new LinearLayout(c);
        messageView.setOrientation(LinearLayout.VERTICAL);
        messageView.setGravity(Gravity.CENTER);
        messageView.setBackgroundColor(0xB0000000);
        messageView.setPadding(24, 24, 24, 24);
        messageText = new TextView(c);
        messageText.setId(R.id.video_error_message);
        messageText.setTextColor(0xFFFFFFFF);
        messageText.setGravity(Gravity.CENTER);
        messageView.addView(messageText);
        playAnywayButton = new Button(c);
        playAnywayButton.setText(R.string.video_play_on_cellular_data);
        playAnywayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The cellular permission is recorded before requestPlay, so the refreshes it
                // triggers already see hasUserForcedPlaybackOnCellularData.
                if (listener != null) {
                    listener.allowPlaybackOnCellularData();
                }
                requestPlay();
            }
        });
        messageView.addView(playAnywayButton);
        messageView.setVisibility(GONE);
        addView(messageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        controlsBar = new LinearLayout(c);
        controlsBar.setOrientation(LinearLayout.HORIZONTAL);
        controlsBar.setGravity(Gravity.CENTER_VERTICAL);
        controlsBar.setBackgroundColor(0x80000000);

        playPauseButton = new ImageButton(c);
        playPauseButton.setId(R.id.video_play_pause);
        playPauseButton.setBackgroundColor(0x00000000);
        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
        playPauseButton.setContentDescription(c.getString(R.string.label_play));
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                togglePlayPause();
            }
        });
        controlsBar.addView(playPauseButton);

        positionText = new TextView(c);
        positionText.setTextColor(0xFFFFFFFF);
        controlsBar.addView(positionText);

        seekBar = new SeekBar(c);
        seekBar.setId(R.id.video_seek_bar);
        seekBar.setMax(SEEK_BAR_MAX);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                // Only drags update the text here, because updateProgress sets it for programmatic
                // changes. With a 60000 ms duration, progress 500 shows "0:30".
                if (fromUser) {
                    final Long duration = getDuration();
                    if (duration != null) {
                        positionText.setText(formatTime(duration * progress / SEEK_BAR_MAX));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar bar) {
                dragging = true;
                // Keeps the controls visible for the whole drag; show() in onStopTrackingTouch
                // restarts the countdown.
                removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(final SeekBar bar) {
                dragging = false;
                final Long duration = getDuration();
                // Seeks only when the duration is known. updateProgress disables the bar when it
                // is not.
                if (mediaPlaybackInfo != null && duration != null) {
                    // For example, a 200000 ms duration with progress 750 seeks to 150000 ms.
                    mediaPlaybackInfo.setSeekPosition(duration * bar.getProgress() / SEEK_BAR_MAX);
                }
                show();
            }
        });
        controlsBar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        durationText = new TextView(c);
        durationText.setTextColor(0xFFFFFFFF);
        controlsBar.addView(durationText);

        fullscreenButton = new Button(c);
        fullscreenButton.setId(R.id.video_fullscreen);
        fullscreenButton.setText(R.string.video_fullscreen);
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.onFullscreenButtonClicked();
                }
                show();
            }
        });
        controlsBar.addView(fullscreenButton);

        addView(controlsBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setMediaPlaybackInfo(final MediaPlaybackInfo mediaPlaybackInfo, final Listener listener) {
        // Detaches the previous ControllablePlaybackInfo so its changes no longer refresh this
        // widget. Passing the same info again keeps its link.
        if (this.mediaPlaybackInfo instanceof ControllablePlaybackInfo && this.mediaPlaybackInfo != mediaPlaybackInfo) {
            ((ControllablePlaybackInfo) this.mediaPlaybackInfo).widget = null;
        }
        this.mediaPlaybackInfo = mediaPlaybackInfo;
        this.listener = listener;
        if (mediaPlaybackInfo instanceof ControllablePlaybackInfo) {
            ((ControllablePlaybackInfo) mediaPlaybackInfo).widget = this;
        }
        refresh();
    }

    public void onFullscreenUpdated(final boolean fullscreen) {
        this.fullscreen = fullscreen;
        refresh();
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Shows the controls; while playing they hide again after a few seconds.
     */
    public void show() {
        final boolean wasShowing = showing;
        showing = true;
        controlsBar.setVisibility(VISIBLE);
        refresh();
        // Removing before posting keeps a single progress loop and a single hide timer however
        // often show runs. Each call restarts the three-second countdown.
        removeCallbacks(progressRunnable);
        post(progressRunnable);
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, SHOW_TIMEOUT_MS);
        // The listener is told only when the controls go from hidden to shown.
        if (!wasShowing && listener != null) {
            listener.onControlsShown();
        }
    }

    public void hide() {
        final boolean wasShowing = showing;
        showing = false;
        controlsBar.setVisibility(GONE);
        titleText.setVisibility(GONE);
        removeCallbacks(hideRunnable);
        removeCallbacks(progressRunnable);
        if (wasShowing && listener != null) {
            listener.onControlsHidden();
        }
    }

    public void setSeekPosition(final int position) {
        if (mediaPlaybackInfo != null) {
            // The position is in milliseconds of media time.
            mediaPlaybackInfo.setSeekPosition(Long.valueOf(position));
        }
        updateProgress();
    }

    /**
     * Brings every view in line with the playback info and the streaming policy.
     */
    public void refresh() {
        final MediaPlaybackInfo info = mediaPlaybackInfo;
        final boolean playing = info != null && info.isPlaying();
        playPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        playPauseButton.setContentDescription(getContext().getString(playing ? R.string.label_pause : R.string.label_play));
        fullscreenButton.setText(fullscreen ? R.string.video_exit_fullscreen : R.string.video_fullscreen);

        // The title appears only while the controls are showing, the player is fullscreen, and the
        // info is a ControllablePlaybackInfo with a title.
        final String title = info instanceof ControllablePlaybackInfo ? ((ControllablePlaybackInfo) info).title : null;
        titleText.setText(title);
        titleText.setVisibility(showing && fullscreen && title != null ? VISIBLE : GONE);

        final Boolean busy = info != null ? info.isBusy() : null;
        // A null info and a null isBusy both hide the spinner.
        busyIndicator.setVisibility(Boolean.TRUE.equals(busy) ? VISIBLE : GONE);

        final boolean forced = listener != null && listener.hasUserForcedPlaybackOnCellularData();
        final InternetChecker.DisallowVideoStreamingReason reason =
                VideoFragment.getDisallowVideoStreamingReason(LanlaRixPlayerApplication.getInstance(), forced);
        final String error = info instanceof ControllablePlaybackInfo ? ((ControllablePlaybackInfo) info).errorMessage : null;
        // The cellular warning takes precedence over an error and shows only while not playing,
        // with the button to play anyway. An error shows without that button, and otherwise the
        // message is hidden.
        if (reason == InternetChecker.DisallowVideoStreamingReason.CELLULAR_DOWNLOAD_DISALLOWED && !playing) {
            messageText.setText(R.string.video_cellular_data_warning);
            playAnywayButton.setVisibility(VISIBLE);
            messageView.setVisibility(VISIBLE);
        } else if (error != null) {
            messageText.setText(error);
            playAnywayButton.setVisibility(GONE);
            messageView.setVisibility(VISIBLE);
        } else {
            messageView.setVisibility(GONE);
        }
        updateProgress();
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final int keyCode = event.getKeyCode();
        // Only the first ACTION_DOWN acts, so held keys and key-up events do not toggle again. The
        // event is still consumed in every case.
        final boolean down = event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0;
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (down) {
                togglePlayPause();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // The play key only starts playback when it is not already playing. Pause and stop
            // both just pause.
            if (down && (mediaPlaybackInfo == null || !mediaPlaybackInfo.isPlaying())) {
                requestPlay();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            if (down && mediaPlaybackInfo != null && mediaPlaybackInfo.isPlaying()) {
                mediaPlaybackInfo.pause();
                show();
            }
            return true;
        }
        // Any other key reveals the controls and then goes through normal dispatch.
        show();
        return super.dispatchKeyEvent(event);
    }

    private void togglePlayPause() {
        if (mediaPlaybackInfo != null && mediaPlaybackInfo.isPlaying()) {
            mediaPlaybackInfo.pause();
            show();
        } else {
            requestPlay();
        }
    }

    /**
     * Resumes a loaded player in place; otherwise asks the listener to (re)start playback, from the
     * start when the video had ended.
     */
    private void requestPlay() {
        final MediaPlaybackInfo info = mediaPlaybackInfo;
        // play() returns false when there is no control, the media is not loaded, the video is at
        // its end, or there is an error. The listener then has to prepare playback.
        if (info instanceof ControllablePlaybackInfo && ((ControllablePlaybackInfo) info).play()) {
            show();
            return;
        }
        if (listener != null) {
            // The start position is null without an info, 0 after the end so the video replays
            // from the start, and otherwise the last known position, which may itself be null.
            final Long seekTo = info == null ? null : (info.isAtEnd() ? Long.valueOf(0) : info.getSeekPosition());
            listener.onPlayRequested(this, seekTo);
        }
        show();
    }

    private Long getDuration() {
        final Long duration = mediaPlaybackInfo != null ? mediaPlaybackInfo.getDuration() : null;
        // A null, zero or negative duration counts as unknown. The null result disables the bar
        // and blanks the duration text.
        return duration != null && duration > 0 ? duration : null;
    }

    private void updateProgress() {
        if (dragging) {
            return;
        }
        final Long position = mediaPlaybackInfo != null ? mediaPlaybackInfo.getSeekPosition() : null;
        final Long duration = getDuration();
        positionText.setText(formatTime(position != null ? position : 0));
        durationText.setText(duration != null ? formatTime(duration) : "");
        seekBar.setEnabled(duration != null);
        if (duration != null && position != null) {
            // The position is clamped to the duration and computed in long before the int cast, so
            // 45000 of 180000 gives 250.
            seekBar.setProgress((int) (SEEK_BAR_MAX * Math.min(position, duration) / duration));
        } else {
            seekBar.setProgress(0);
        }
        if (mediaPlaybackInfo instanceof ControllablePlaybackInfo) {
            final PlaybackControlTarget control = ((ControllablePlaybackInfo) mediaPlaybackInfo).control;
            // The buffer percentage is scaled to bar units, so 40% becomes 400.
            seekBar.setSecondaryProgress(control != null ? control.getBufferPercentage() * SEEK_BAR_MAX / 100 : 0);
        }
    }

    private static String formatTime(final long ms) {
        final long seconds = ms / 1000;
        // Minutes are not padded: 3725000 ms is 3725 s, which shows as "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Requests from the controls to the fragment that owns the player.
     */
    public interface Listener {
        void onPlayRequested(LanlaRixMediaControllerWidget widget, Long seekTo);

        boolean onFullscreenButtonClicked();

        boolean hasUserForcedPlaybackOnCellularData();

        void allowPlaybackOnCellularData();

        void onControlsHidden();

        void onControlsShown();
    }

    /**
     * What the controls show and act on. States are PlaybackStateCompat numbers.
     */
    public interface MediaPlaybackInfo {
        Long getSeekPosition();

        void setSeekPosition(Long position);

        Long getDuration();

        boolean isAtEnd();

        boolean isPlaying();

        Boolean isBusy();

        boolean isMediaLoaded();

        void markMediaLoaded();

        void onPlaybackStateChanged(Integer state);

        void onPlaybackError(String message);

        void onStopped();

        void onPrepareStarted();

        void clearPlayback();

        void pause();

        void setFullscreen(boolean fullscreen);
    }

    /**
     * Playback info that drives a PlaybackControlTarget. Without a control (not prepared yet, or
     * after the end) it keeps the last position and duration itself.
     */
    public static class ControllablePlaybackInfo implements MediaPlaybackInfo {
        /**
         * These fields are package-visible so the widget can read the control, title and error
         * directly.
         */
        PlaybackControlTarget control;
        final String title;
        boolean fullscreen;
        LanlaRixMediaControllerWidget widget;
        String errorMessage;
        /**
         * A PlaybackStateCompat number. Only isBusy reads it, and a null value means not busy.
         */
        private Integer state;
        private boolean mediaLoaded = false;
        private boolean atEnd = false;
        /**
         * Position kept for when no loaded control can report one, for example a seek requested
         * before loading.
         */
        private Long seekPosition;
        private Long duration;

        public ControllablePlaybackInfo(final PlaybackControlTarget control, final String title, final boolean fullscreen) {
            this.control = control;
            this.title = title;
            this.fullscreen = fullscreen;
        }

        public void setPlaybackControl(final PlaybackControlTarget control) {
            // Snapshots position and duration from the outgoing control before replacing it. A
            // reported duration of zero or less keeps the previous stored one.
            if (this.control != null) {
                seekPosition = Long.valueOf(this.control.getCurrentPosition());
                if (this.control.getDuration() > 0) {
                    duration = Long.valueOf(this.control.getDuration());
                }
            }
            this.control = control;
            changed();
        }

        /**
         * Resumes the loaded media in place; false when it must be prepared again.
         */
        boolean play() {
            if (control == null || !mediaLoaded || atEnd || errorMessage != null) {
                return false;
            }
            control.start();
            changed();
            return true;
        }

        @Override
        public Long getSeekPosition() {
            // The live position is used only once the media is loaded; before that, the stored
            // value is returned.
            if (control != null && mediaLoaded) {
                return Long.valueOf(control.getCurrentPosition());
            }
            return seekPosition;
        }

        @Override
        public void setSeekPosition(final Long position) {
            // Always stored, so a seek made before loading is returned by getSeekPosition and
            // later passed on by requestPlay.
            seekPosition = position;
            if (control != null && mediaLoaded && position != null) {
                control.seekTo(position.intValue());
            }
        }

        @Override
        public Long getDuration() {
            if (control != null && control.getDuration() > 0) {
                return Long.valueOf(control.getDuration());
            }
            return duration;
        }

        @Override
        public boolean isAtEnd() {
            return atEnd;
        }

        @Override
        public boolean isPlaying() {
            return control != null && control.isPlaying();
        }

        @Override
        public Boolean isBusy() {
            return Boolean.valueOf(state != null && (state == PlaybackStateCompat.STATE_BUFFERING
                    || state == PlaybackStateCompat.STATE_CONNECTING));
        }

        @Override
        public boolean isMediaLoaded() {
            return mediaLoaded;
        }

        @Override
        public void markMediaLoaded() {
            // Clearing the state removes the buffering spinner that onPrepareStarted set.
            mediaLoaded = true;
            state = null;
            changed();
        }

        @Override
        public void onPlaybackStateChanged(final Integer state) {
            this.state = state;
            // The generic message is set only when none exists, so a specific one from
            // onPlaybackError is kept. Clearing mediaLoaded makes the next play go through the
            // listener.
            if (state != null && state == PlaybackStateCompat.STATE_ERROR && errorMessage == null) {
                // e.g. the stream url could not be fetched; a specific message may follow
                mediaLoaded = false;
                errorMessage = LanlaRixPlayerApplication.getInstance().getString(R.string.error_video_generic);
            }
            changed();
        }

        @Override
        public void onPlaybackError(final String message) {
            state = PlaybackStateCompat.STATE_ERROR;
            mediaLoaded = false;
            errorMessage = message != null ? message
                    : LanlaRixPlayerApplication.getInstance().getString(R.string.error_video_generic);
            if (widget != null) {
                // Shows the controls so the error message is visible.
                widget.show();
            }
            changed();
        }

        @Override
        public void onStopped() {
            state = PlaybackStateCompat.STATE_STOPPED;
            changed();
        }

        @Override
        public void onPrepareStarted() {
            // A new prepare clears the error and the end flag. The spinner state is set only if
            // the media is not already loaded.
            errorMessage = null;
            atEnd = false;
            if (!mediaLoaded) {
                state = PlaybackStateCompat.STATE_BUFFERING;
            }
            changed();
        }

        @Override
        public void clearPlayback() {
            mediaLoaded = false;
            // Setting atEnd makes the next play request start from 0 through the listener.
            atEnd = true;
            state = PlaybackStateCompat.STATE_STOPPED;
            if (widget != null) {
                widget.show();
            }
            changed();
        }

        @Override
        public void pause() {
            if (control != null) {
                control.pause();
            }
            changed();
        }

        @Override
        public void setFullscreen(final boolean fullscreen) {
            // Only stored; no refresh follows.
            this.fullscreen = fullscreen;
        }

        private void changed() {
            if (widget != null) {
                widget.refresh();
            }
        }
    }
}
