package unnamed;

/**
 * Plays one YouTube video. The id, resume position, autoplay, fullscreen and duration are kept as
 * fragment arguments, so a released player can be rebuilt with the same state.
 */
public final class YouTubeVideoFragment extends YouTubeBaseFragment implements VideoPlayback.FullscreenableVideo {

    private final Logger log = new Logger(this);

    private final bha.b fullscreenListener = new bha.b() {
        @Override
        public final void a(boolean fullscreen) {
            YouTubeVideoFragment.this.setFullscreen(fullscreen, false);
        }
    };

    public static YouTubeVideoFragment newInstance() {
        return new YouTubeVideoFragment();
    }

    private bha youTubePlayer;

    private void initializePlayer(final String youTubeId, final boolean autoplay, final int resumePosition) {
        if (log.a()) {
            new StringBuilder("called with youTubeId '").append(youTubeId).append("'");
        }
        // The id is stored before initialization so x_ can rebuild the player from the arguments
        // later.
        BasePlayerFragment.putStringArgument(this, "ARG_YOUTUBE_ID", youTubeId);
        super.a("YOUR_YOUTUBE_API_KEY", new PlayerInitListener(youTubeId, autoplay, resumePosition));
    }

    /**
     * Saves the position before super runs. Autoplay is kept only across a configuration change;
     * otherwise it is removed, so a later start does not play automatically. An
     * IllegalStateException drops the player, so x_ initializes a new one.
     */
    @Override
    public final void p_() {
        if (youTubePlayer != null) {
            try {
                setResumePosition(youTubePlayer.c());
                if (this.v().isChangingConfigurations()) {
                    setAutoplay(youTubePlayer.b());
                } else {
                    clearAutoplay();
                }
                if (log.a()) {
                    new StringBuilder("set argument ARG_VIDEO_RESUME_POSITION: ").append(youTubePlayer.c());
                }
            } catch (IllegalStateException e) {
                this.log.d();
                this.youTubePlayer = null;
            }
        }
        super.p_();
    }

    @Override
    public final void x_() {
        super.x_();
        // A player is built only when none exists. Autoplay defaults to false and the resume
        // position to 0.
        if (youTubePlayer == null) {
            final String youTubeId = q().getString("ARG_YOUTUBE_ID");
            if (youTubeId != null) {
                final boolean autoplay = q().getBoolean("ARG_VIDEO_AUTOPLAY", false);
                final int resumePosition = q().getInt("ARG_VIDEO_RESUME_POSITION", 0);
                if (log.a()) {
                    new StringBuilder("mYouTubePlayer null, ARG_VIDEO_AUTOPLAY: ").append(autoplay)
                            .append(", ARG_VIDEO_RESUME_POSITION: ").append(resumePosition)
                            .append(", calling initialize()...");
                }
                initializePlayer(youTubeId, autoplay, resumePosition);
            } else {
                if (log.d()) log.a("onStart()", "argument 'ARG_YOUTUBE_ID' not set.", new Throwable());
            }
        }
    }

    final class PlayerInitListener implements bha.c {

        final String youTubeId;
        boolean autoplay = false;
        int resumePosition;

        public PlayerInitListener(final String youTubeId, final boolean autoplay, final int resumePosition) {
            this.youTubeId = youTubeId;
            this.autoplay = autoplay;
            this.resumePosition = resumePosition;
        }

        @Override
        public final void a() {
            // Clearing the reference lets the next x_ try to initialize again.
            youTubePlayer = null;
        }

        @Override
        public final void a(final bha youTubePlayer) {
            if (log.a()) {
                new StringBuilder("called for youTubeId '").append(this.youTubeId).append("', autoplay: ").append(this.autoplay);
            }
            YouTubeVideoFragment.this.youTubePlayer = youTubePlayer;
            youTubePlayer.a(fullscreenListener);

            // Only bit 1 is cleared. For example, flags 3 become 3 & ~1 = 2, and all other bits
            // are kept.
            if (log.a()) {
                new StringBuilder("fullscreenControlFlags initially: ").append(youTubePlayer.e())
                        .append(" (FULLSCREEN_FLAG_CONTROL_ORIENTATION: 1, FULLSCREEN_FLAG_CONTROL_SYSTEM_UI: 2)");
            }
            // Clear the orientation-control flag (1).
            youTubePlayer.a(youTubePlayer.e() & ~1);
            if (log.a()) {
                new StringBuilder("fullscreenControlFlags now: ").append(youTubePlayer.e())
                        .append(" (FULLSCREEN_FLAG_CUSTOM_LAYOUT: 8)");
            }

            // Reapplies a fullscreen state that was stored before the player was rebuilt.
            if (Boolean.TRUE.equals(getFullscreen())) {
                youTubePlayer.a(true);
            }

            youTubePlayer.a(new bha.d() {

                @Override
                public final void a() {
                    setDuration(Integer.valueOf(youTubePlayer.d()));
                }

                @Override
                public final void a(bha.a reason) {
                    if (log.d()) log.b("YouTubePlayer errored on id '" + youTubeId + "': " + reason);
                    YouTubeVideoFragment.this.youTubePlayer = null;
                }
            });
            // Autoplay is consumed once: b is called with it set, then it is reset so a later call
            // on this listener uses a.
            if (this.autoplay) {
                log.a();
                youTubePlayer.b(this.youTubeId, this.resumePosition);
                this.autoplay = false;
            } else {
                log.a();
                youTubePlayer.a(this.youTubeId, this.resumePosition);
            }
        }

    }

    @Override
    public final boolean isFullscreen() {
        return Boolean.TRUE.equals(getFullscreen());
    }

    /**
     * The player's own fullscreen callback passes false because the player has already changed.
     * Only the argument is updated then.
     */
    @Override
    public final void setFullscreen(boolean fullscreen, boolean performActualChange) {
        if (performActualChange && (youTubePlayer != null)) {
            youTubePlayer.a(fullscreen);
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
        BasePlayerFragment.removeArgument(this, "ARG_VIDEO_AUTOPLAY");
    }

    /**
     * Null removes the stored position, so x_ falls back to 0.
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
     * a() is called only when b() is true, and any Throwable is ignored.
     */
    public final void releasePlayer() {
        if (youTubePlayer != null) {
            try {
                if (youTubePlayer.b()) {
                    this.youTubePlayer.a();
                }
            } catch (Throwable t) {
                // ignored
            }
        }
    }

}
