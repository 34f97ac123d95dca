package unnamed;

/**
 * What the media controller widget needs from a player: play, pause, seek and progress, in ms.
 */
public interface PlaybackControlTarget {
    void start();

    void pause();

    int getDuration();

    int getCurrentPosition();

    void seekTo(int position);

    boolean isPlaying();

    int getBufferPercentage();
}
