/*
 * Wraps the YouTube player library's support fragment and keeps video id, autoplay, resume
 * position, duration and fullscreen flag in its arguments Bundle through BasePlayerFragment's
 * static helpers. onStart initializes a player from those arguments whenever none is held, and
 * onStop writes the current position and autoplay state back. PlayerInitListener stores the
 * player, installs fullscreen and state listeners, clears the orientation-control flag and then
 * either loads or cues the video. Failed initialization, player errors and an
 * IllegalStateException in onStop all drop the player reference, so the next onStart builds a new
 * one.
 */
package unnamed;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public final class YouTubeVideoFragment extends YouTubePlayerSupportFragment implements FeedItemDetailFragment.FullscreenableVideo {

    private final Logger log = new Logger(this);

    /**
     * The player calls this after it has already changed fullscreen itself, so only the argument
     * is updated and the player is not told again.
     */
    private final YouTubePlayer.OnFullscreenListener fullscreenListener = new YouTubePlayer.OnFullscreenListener() {
        @Override
        public final void onFullscreen(boolean fullscreen) {
            YouTubeVideoFragment.this.setFullscreen(fullscreen, false);
        }
    };

    public static YouTubeVideoFragment newInstance() {
        return new YouTubeVideoFragment();
    }

    /**
     * Null until initialization succeeds and after any error; onStart treats null as the signal to
     * initialize.
     */
    private YouTubePlayer youTubePlayer;

    private void initializePlayer(final String youTubeId, final boolean autoplay, final int resumePosition) {
        if (log.isDebugEnabled()) {
            new StringBuilder("called with youTubeId '").append(youTubeId).append("'");
        }
        // The id is stored before initialization so onStart can rebuild the player from the arguments
        // later.
        BasePlayerFragment.putStringArgument(this, "ARG_YOUTUBE_ID", youTubeId);
        initialize("YOUR_YOUTUBE_API_KEY", new PlayerInitListener(youTubeId, autoplay, resumePosition));
    }

    /**
     * Saves the position before super runs. Autoplay is kept only across a configuration change;
     * otherwise it is removed, so a later start does not play automatically. An
     * IllegalStateException drops the player, so onStart initializes a new one.
     */
    @Override
    public final void onStop() {
        if (youTubePlayer != null) {
            try {
                // getCurrentTimeMillis gives milliseconds, and onStart passes this value back as
                // the start position.
                setResumePosition(youTubePlayer.getCurrentTimeMillis());
                // During a configuration change the playing state carries over: a playing video is
                // loaded again and starts, while a paused one is only cued.
                if (this.getActivity().isChangingConfigurations()) {
                    setAutoplay(youTubePlayer.isPlaying());
                } else {
                    clearAutoplay();
                }
                if (log.isDebugEnabled()) {
                    new StringBuilder("set argument ARG_VIDEO_RESUME_POSITION: ").append(youTubePlayer.getCurrentTimeMillis());
                }
            } catch (IllegalStateException e) {
                this.log.isErrorEnabled();
                this.youTubePlayer = null;
            }
        }
        super.onStop();
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (youTubePlayer == null) {
            // Set by setYouTubeId or a previous initializePlayer; when it is missing only an error
            // is logged and no player is created.
            final String youTubeId = getArguments().getString("ARG_YOUTUBE_ID");
            if (youTubeId != null) {
                // Missing keys give false and 0, so unless setAutoplay was called the video is
                // cued from the beginning.
                final boolean autoplay = getArguments().getBoolean("ARG_VIDEO_AUTOPLAY", false);
                final int resumePosition = getArguments().getInt("ARG_VIDEO_RESUME_POSITION", 0);
                if (log.isDebugEnabled()) {
                    new StringBuilder("mYouTubePlayer null, ARG_VIDEO_AUTOPLAY: ").append(autoplay)
                            .append(", ARG_VIDEO_RESUME_POSITION: ").append(resumePosition)
                            .append(", calling initialize()...");
                }
                initializePlayer(youTubeId, autoplay, resumePosition);
            } else {
                if (log.isErrorEnabled()) log.error("onStart()", "argument 'ARG_YOUTUBE_ID' not set.", new Throwable());
            }
        }
    }

    final class PlayerInitListener implements YouTubePlayer.OnInitializedListener {

        final String youTubeId;
        /**
         * Copies of the arguments taken when initialize was called; later changes to the arguments
         * do not reach this listener.
         */
        boolean autoplay = false;
        int resumePosition;

        public PlayerInitListener(final String youTubeId, final boolean autoplay, final int resumePosition) {
            this.youTubeId = youTubeId;
            this.autoplay = autoplay;
            this.resumePosition = resumePosition;
        }

        @Override
        public final void onInitializationFailure(final YouTubePlayer.Provider provider, final YouTubeInitializationResult result) {
            // Clearing the reference lets the next onStart try to initialize again.
            youTubePlayer = null;
        }

        @Override
        public final void onInitializationSuccess(final YouTubePlayer.Provider provider, final YouTubePlayer youTubePlayer, final boolean wasRestored) {
            if (log.isDebugEnabled()) {
                new StringBuilder("called for youTubeId '").append(this.youTubeId).append("', autoplay: ").append(this.autoplay);
            }
            // Stored on the fragment first so onStop, setFullscreen and releasePlayer can reach
            // the player.
            YouTubeVideoFragment.this.youTubePlayer = youTubePlayer;
            youTubePlayer.setOnFullscreenListener(fullscreenListener);

            // Example: initial flags of 3 become 3 & ~1 = 2, keeping the system-UI flag and
            // dropping the orientation one.
            if (log.isDebugEnabled()) {
                new StringBuilder("fullscreenControlFlags initially: ").append(youTubePlayer.getFullscreenControlFlags())
                        .append(" (FULLSCREEN_FLAG_CONTROL_ORIENTATION: 1, FULLSCREEN_FLAG_CONTROL_SYSTEM_UI: 2)");
            }
            // Clear the orientation-control flag (1).
            youTubePlayer.setFullscreenControlFlags(youTubePlayer.getFullscreenControlFlags() & ~1);
            if (log.isDebugEnabled()) {
                new StringBuilder("fullscreenControlFlags now: ").append(youTubePlayer.getFullscreenControlFlags())
                        .append(" (FULLSCREEN_FLAG_CUSTOM_LAYOUT: 8)");
            }

            // A fullscreen flag kept in arguments, for example across a rotation, is reapplied to
            // the new player; absent or false leaves it as is.
            if (Boolean.TRUE.equals(getFullscreen())) {
                youTubePlayer.setFullscreen(true);
            }

            youTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {

                @Override
                public final void onLoaded(final String videoId) {
                    // The duration is written to arguments once the video has loaded.
                    setDuration(Integer.valueOf(youTubePlayer.getDurationMillis()));
                }

                @Override
                public final void onError(YouTubePlayer.ErrorReason reason) {
                    if (log.isErrorEnabled()) log.error("YouTubePlayer errored on id '" + youTubeId + "': " + reason);
                    // Dropping the reference makes the next onStart initialize a new player.
                    YouTubeVideoFragment.this.youTubePlayer = null;
                }
            });
            // Autoplay is consumed once: loadVideo is called with it set, then it is reset so a later
            // call on this listener uses cueVideo.
            if (this.autoplay) {
                log.isDebugEnabled();
                youTubePlayer.loadVideo(this.youTubeId, this.resumePosition);
                this.autoplay = false;
            } else {
                log.isDebugEnabled();
                youTubePlayer.cueVideo(this.youTubeId, this.resumePosition);
            }
        }

    }

    @Override
    public final boolean isFullscreen() {
        // An absent fullscreen argument counts as not fullscreen.
        return Boolean.TRUE.equals(getFullscreen());
    }

    @Override
    public final void setFullscreen(boolean fullscreen, boolean performActualChange) {
        // With performActualChange false, as from the fullscreen listener, only the argument
        // changes; true also drives the player when one exists.
        if (performActualChange && (youTubePlayer != null)) {
            youTubePlayer.setFullscreen(fullscreen);
        }
        setFullscreen(fullscreen);
    }

    public final void setYouTubeId(String youTubeId) {
        BasePlayerFragment.putStringArgument(this, "ARG_YOUTUBE_ID", youTubeId);
    }

    public final void setAutoplay(boolean autoplay) {
        BasePlayerFragment.putBooleanArgument(this, "ARG_VIDEO_AUTOPLAY", autoplay);
    }

    public final void setFullscreen(boolean fullscreen) {
        BasePlayerFragment.putBooleanArgument(this, "ARG_VIDEO_FULLSCREEN", fullscreen);
    }

    public final Boolean getFullscreen() {
        return BasePlayerFragment.getBooleanArgument(this, "ARG_VIDEO_FULLSCREEN");
    }

    private void clearAutoplay() {
        // Removes the key instead of storing false; onStart's default of false gives the same
        // outcome.
        BasePlayerFragment.removeArgument(this, "ARG_VIDEO_AUTOPLAY");
    }

    /**
     * Null removes the stored position, so onStart falls back to 0.
     */
    public final void setResumePosition(Integer resumePosition) {
        if (resumePosition != null) {
            BasePlayerFragment.putIntegerArgument(this, "ARG_VIDEO_RESUME_POSITION", resumePosition);
        } else {
            BasePlayerFragment.removeArgument(this, "ARG_VIDEO_RESUME_POSITION");
        }
    }

    public final void setDuration(Integer duration) {
        if (duration != null) {
            BasePlayerFragment.putIntegerArgument(this, "ARG_VIDEO_DURATION", duration);
        } else {
            BasePlayerFragment.removeArgument(this, "ARG_VIDEO_DURATION");
        }
    }

    /**
     * pause() is called only when isPlaying() is true, and any Throwable is ignored.
     */
    public final void releasePlayer() {
        // The reference is kept afterwards, so onStart will not initialize a new player.
        if (youTubePlayer != null) {
            try {
                if (youTubePlayer.isPlaying()) {
                    this.youTubePlayer.pause();
                }
            } catch (Throwable t) {
                // ignored
            }
        }
    }

}
