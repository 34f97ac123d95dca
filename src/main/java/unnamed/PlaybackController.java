package unnamed;

import android.support.v4.media.MediaMetadataCompat;

/**
 * Abstraction over a media player. Events flow back through the PlaybackListener set with
 * setListener.
 */
public interface PlaybackController {
    int getPlaybackState();

    void prepare(MediaMetadataCompat metadata, Long position);

    boolean isPlaying();

    void setListener(PlaybackListener listener);

    void setRepeatMode(int repeatMode);

    void setPlayWhenReady(boolean b);

    /**
     * Position is an int while getDuration returns a long, so comparing the two widens the
     * position.
     */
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

        void onError(wl error);

        boolean shouldRetry();

        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

        void onMessage(String message);

        void onFailure(String message, Throwable error);
    }
}
