/*
 * Shows the current track of the app's media session full screen and sends the user's transport
 * actions back to it. onCreate wires the views, fills title and art from the launching intent, and
 * builds a MediaBrowserCompat for MusicService. onStart connects that browser, and once it is
 * connected connectToSession creates the MediaControllerCompat, registers controllerCallback and
 * pulls the current metadata and playback state. Later changes arrive through the callback and
 * update text, art, duration and buttons. While playing, updateProgress reposts itself every
 * second on the main-thread handler to move the seek bar, and onStop removes that repeat,
 * unregisters the callback and disconnects.
 */
package com.lanlarix.android.player.ui;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.MusicService;
import com.lanlarix.android.player.R;
import com.squareup.picasso.Picasso;

import unnamed.Logger;

/**
 * The full-screen player: art, title and artist of the current track, play/pause, previous and
 * next, and a seek bar with the elapsed and total time.
 */
public class FullScreenPlayerActivity extends AppCompatActivity {

    private static final Logger logger = new Logger(FullScreenPlayerActivity.class);
    /**
     * Period in milliseconds between seek bar refreshes while playing.
     */
    private static final long PROGRESS_UPDATE_INTERVAL = 1000;

    private ImageView backgroundImage;
    private TextView line1;
    private TextView line2;
    private TextView startText;
    private TextView endText;
    private SeekBar seekBar;
    private ImageView playPause;
    private ImageView prev;
    private ImageView next;
    private ProgressBar loading;

    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat controller;
    /**
     * Most recent state from the session. The play/pause click and the progress extrapolation both
     * read it, and both do nothing until the first state has arrived.
     */
    private PlaybackStateCompat lastPlaybackState;
    /**
     * URL of the art last requested, so repeated metadata with the same URL does not reload the
     * image.
     */
    private String artUrl;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // updatePlaybackState removes any pending run before posting, so a state change does
            // not start a second chain of ticks.
            handler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
        }
    };

    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(final PlaybackStateCompat state) {
            updatePlaybackState(state);
        }

        @Override
        public void onMetadataChanged(final MediaMetadataCompat metadata) {
            if (metadata != null) {
                updateMediaDescription(metadata.getDescription());
                updateDuration(metadata);
            }
        }
    };

    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            connectToSession();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_player);
        backgroundImage = findViewById(R.id.background_image);
        line1 = findViewById(R.id.line1);
        line2 = findViewById(R.id.line2);
        startText = findViewById(R.id.startText);
        endText = findViewById(R.id.endText);
        seekBar = findViewById(R.id.seekBar1);
        playPause = findViewById(R.id.play_pause);
        prev = findViewById(R.id.prev);
        next = findViewById(R.id.next);
        loading = findViewById(R.id.progressBar1);

        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Without a controller or a known state there is nothing to act on, so the click
                // is ignored.
                if (controller == null || lastPlaybackState == null) {
                    return;
                }
                // Buffering and connecting count as playing, so the button pauses a stream that is
                // still loading. Any other state, for example paused or stopped, starts playback.
                switch (lastPlaybackState.getState()) {
                    case PlaybackStateCompat.STATE_PLAYING:
                    case PlaybackStateCompat.STATE_BUFFERING:
                    case PlaybackStateCompat.STATE_CONNECTING:
                        controller.getTransportControls().pause();
                        break;
                    default:
                        controller.getTransportControls().play();
                        break;
                }
            }
        });
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (controller != null) controller.getTransportControls().skipToPrevious();
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (controller != null) controller.getTransportControls().skipToNext();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Progress is in milliseconds because the max is the track duration in ms, so
                // 95000 shows as "1:35". This runs for both user drags and the periodic updates.
                startText.setText(DateUtils.formatElapsedTime(progress / 1000));
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                // Stops the periodic refresh during the drag so it does not pull the thumb back to
                // the playing position.
                handler.removeCallbacks(updateProgress);
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // Seeks to the dropped position in ms, then restarts the refresh loop that
                // onStartTrackingTouch stopped.
                if (controller != null) controller.getTransportControls().seekTo(seekBar.getProgress());
                handler.post(updateProgress);
            }
        });

        // Shows what the caller passed until the session reports.
        if (savedInstanceState == null) {
            updateFromIntentExtras();
        }
        // The connection is asynchronous. Nothing talks to the session until
        // connectionCallback.onConnected calls connectToSession.
        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicService.class), connectionCallback, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects only when not already connected. The controller is created later, in
        // connectToSession.
        if (!mediaBrowser.isConnected()) {
            mediaBrowser.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the ticks and the callback so a stopped activity is not updated. onStart
        // reconnects, and connectToSession then builds a fresh controller.
        handler.removeCallbacks(updateProgress);
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
        }
        mediaBrowser.disconnect();
    }

    @Override
    protected void onNewIntent(final android.content.Intent intent) {
        super.onNewIntent(intent);
        // Must come first because updateFromIntentExtras reads getIntent(), which would otherwise
        // still return the old extras.
        setIntent(intent);
        updateFromIntentExtras();
    }

    private void updateFromIntentExtras() {
        final Bundle bundle = getIntent().getBundleExtra("com.lanlarix.android.player.EXTRA_CURRENT_MEDIA_DESCRIPTION_BUNDLE");
        if (bundle != null) {
            // The bundle needs this class loader to unparcel the MediaDescriptionCompat stored in
            // it.
            bundle.setClassLoader(MediaDescriptionCompat.class.getClassLoader());
            final MediaDescriptionCompat description = bundle.getParcelable("com.lanlarix.android.player.BUNDLE_CURRENT_MEDIA_DESCRIPTION");
            if (description != null) {
                updateMediaDescription(description);
            }
        }
    }

    private void connectToSession() {
        // The session token is only available after the browser has connected, which is why this
        // runs from onConnected.
        controller = new MediaControllerCompat(this, mediaBrowser.getSessionToken());
        // Attaches the controller to the activity, so
        // MediaControllerCompat.getMediaController(this) returns it.
        MediaControllerCompat.setMediaController(this, controller);
        controller.registerCallback(controllerCallback);
        // The callback reports only later changes, so the current metadata and state are applied
        // right away.
        final MediaMetadataCompat metadata = controller.getMetadata();
        if (metadata != null) {
            updateMediaDescription(metadata.getDescription());
            updateDuration(metadata);
        }
        updatePlaybackState(controller.getPlaybackState());
    }

    private void updateMediaDescription(final MediaDescriptionCompat description) {
        line1.setText(description.getTitle());
        line2.setText(description.getSubtitle());
        // A missing icon URI shows the default art. A URL equal to the previous one is not
        // reloaded, and a new one is loaded at high priority.
        final String newArtUrl = description.getIconUri() == null ? null : description.getIconUri().toString();
        if (newArtUrl == null) {
            backgroundImage.setImageResource(R.drawable.ic_default_art);
        } else if (!newArtUrl.equals(artUrl)) {
            LanlaRixPlayerApplication.getLanlaRixPlayerApplication().getImageLoader()
                    .load(newArtUrl, backgroundImage, "full screen player art", Picasso.Priority.HIGH);
        }
        // Remembered even when null, so the next non-null URL is always loaded.
        artUrl = newArtUrl;
    }

    private void updateDuration(final MediaMetadataCompat metadata) {
        // A negative duration is clamped to 0. The value is cast to int for the seek bar max, so
        // 215000 ms gives a max of 215000 and an end text of "3:35".
        final int duration = (int) Math.max(0, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        seekBar.setMax(duration);
        endText.setText(DateUtils.formatElapsedTime(duration / 1000));
    }

    private void updatePlaybackState(final PlaybackStateCompat state) {
        if (state == null) {
            return;
        }
        if (logger.isDebugEnabled()) logger.debug("playback state: " + state.getState());
        lastPlaybackState = state;
        // Buffering and connecting show the spinner in place of play/pause. INVISIBLE keeps the
        // button's space in the layout, so the other controls do not shift.
        final boolean busy = state.getState() == PlaybackStateCompat.STATE_BUFFERING || state.getState() == PlaybackStateCompat.STATE_CONNECTING;
        loading.setVisibility(busy ? View.VISIBLE : View.GONE);
        playPause.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
        final boolean playing = state.getState() == PlaybackStateCompat.STATE_PLAYING;
        playPause.setImageResource(playing ? R.drawable.ic_pause_light : R.drawable.ic_play_light);
        playPause.setContentDescription(getString(playing ? R.string.label_pause : R.string.label_play));
        // Clears any pending tick before deciding. Playing starts the one-second loop, and any
        // other state draws its fixed position once.
        handler.removeCallbacks(updateProgress);
        if (playing) {
            handler.post(updateProgress);
        } else {
            updateProgress();
        }
        // Each skip button is enabled only when the session advertises the matching action, and
        // disabled buttons are dimmed to 40% alpha.
        final boolean canSkipPrevious = (state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0;
        final boolean canSkipNext = (state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0;
        prev.setEnabled(canSkipPrevious);
        prev.setAlpha(canSkipPrevious ? 1f : 0.4f);
        next.setEnabled(canSkipNext);
        next.setAlpha(canSkipNext ? 1f : 0.4f);
    }

    private void updateProgress() {
        if (lastPlaybackState == null) {
            return;
        }
        long position = lastPlaybackState.getPosition();
        if (lastPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            // The state gives the position at its update time; add the time played since.
            final long elapsed = SystemClock.elapsedRealtime() - lastPlaybackState.getLastPositionUpdateTime();
            // For example, a position of 60000 at the update time, plus 2500 ms since then on the
            // elapsedRealtime clock at speed 1.0, gives 62500.
            position += (long) (elapsed * lastPlaybackState.getPlaybackSpeed());
        }
        seekBar.setProgress((int) position);
    }
}
