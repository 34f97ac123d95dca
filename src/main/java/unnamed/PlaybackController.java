/*
 * Declares the control surface a player must expose: preparing media from MediaMetadataCompat with
 * a boxed Long position, starting and pausing through setPlayWhenReady, seeking, repeat mode, stop
 * and reset. StreamType names the source kinds. PlaybackListener carries back state changes, end
 * of playback, player-instance swaps, video size, errors and a retry decision.
 */
package unnamed;

import android.support.v4.media.MediaMetadataCompat;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Abstraction over a media player. Events flow back through the PlaybackListener set with
 * setCallback.
 */
public interface PlaybackController {
    int getPlaybackState();

    void prepare(MediaMetadataCompat metadata, Long position);

    boolean isPlaying();

    void setCallback(PlaybackListener listener);

    void setRepeatMode(int repeatMode);

    void setPlayWhenReady(boolean b);

    int getCurrentPosition();
    void seekTo(int position);

    long getDuration();

    void stop();

    void reset();

    enum StreamType {
        HLS, DASH, SMOOTH_STREAMING, HTTP, LOCAL_FILE
    }

    interface PlaybackListener {
        void onPlaybackState(int state);

        void onPlaybackEnded();

        void onPlayerInstanceChanged(SimpleExoPlayer player);

        boolean shouldRetry();

        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

        void onError(String message);

        void onError(String message, Throwable error);
    }
}
