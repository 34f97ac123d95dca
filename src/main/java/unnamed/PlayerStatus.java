package unnamed;

/**
 * Legend of the PlaybackStateCompat state codes, for log lines.
 */
public final class PlayerStatus {

    private PlayerStatus() {
    }

    public static String describe() {
        return "0: NONE, 1: STOPPED, 2: PAUSED, 3: PLAYING, 4: FAST_FORWARDING, 5: REWINDING, 6: BUFFERING, 7: ERROR, 8: CONNECTING, "
                + "9: SKIPPING_TO_PREVIOUS, 10: SKIPPING_TO_NEXT, 11: SKIPPING_TO_QUEUE_ITEM";
    }
}
