/*
 * Adapts an ExoPlayer to the controller's PlaybackControlTarget. Start and pause only flip
 * play-when-ready, so the player itself handles loading and state changes, and all times are
 * passed as int milliseconds.
 */
package unnamed;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Lets the media controller widget drive an ExoPlayer.
 */
public final class ExoPlayerControl implements PlaybackControlTarget {
    private final SimpleExoPlayer exoPlayer;

    public ExoPlayerControl(final SimpleExoPlayer exoPlayer) {
        this.exoPlayer = exoPlayer;
    }

    @Override
    public void start() {
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public int getDuration() {
        final long duration = exoPlayer.getDuration();
        // ExoPlayer reports C.TIME_UNSET until the length is known, and the controller gets 0 in
        // its place.
        return duration == C.TIME_UNSET ? 0 : (int) duration;
    }

    @Override
    public int getCurrentPosition() {
        return (int) exoPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(final int position) {
        exoPlayer.seekTo(position);
    }

    @Override
    public boolean isPlaying() {
        final int state = exoPlayer.getPlaybackState();
        // Buffering counts as playing while play-when-ready is on, so a stall still reads as
        // playing; idle and ended never do.
        return exoPlayer.getPlayWhenReady() && state != Player.STATE_IDLE && state != Player.STATE_ENDED;
    }

    @Override
    public int getBufferPercentage() {
        return exoPlayer.getBufferedPercentage();
    }
}
