/*
 * Builds a LocalPlayback with a context and user agent, then sets its inherited timeoutMs to 30000
 * and switches useCache off.
 */
package unnamed;

import android.content.Context;

import java.util.logging.Level;

public final class PlaybackSource extends LocalPlayback {
    private final Logger logger = new Logger(Level.FINE, this);

    public PlaybackSource(Context context, String userAgent) {
        super(context, userAgent);
        timeoutMs = 30000;
        useCache = false;
    }
}
