package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;

public final class PlayerUtils {

    private static Handler mainHandler;

    private PlayerUtils() {
    }

    /**
     * Null when the metadata is null or does not hold the key.
     */
    public static Long getLongExtra(final MediaMetadataCompat metadata, final String key) {
        if (metadata == null || !metadata.containsKey(key)) {
            return null;
        }
        return metadata.getLong(key);
    }

    /**
     * Runs the runnable on the main thread after delayMillis.
     */
    public static void postDelayed(final Runnable runnable, final long delayMillis) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(runnable, delayMillis);
    }
}
