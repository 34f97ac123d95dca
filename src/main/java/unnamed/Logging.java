package unnamed;

import java.util.logging.Level;

/**
 * The shared logger of the audio list rows.
 */
public final class Logging {
    public static final Logger LOG = new Logger(Level.WARNING, "Logging");

    private Logging() {
    }
}
