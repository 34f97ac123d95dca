/*
 * Non-instantiable holder whose nested class carries two public opt-in flags, both false until
 * set.
 */
package unnamed;

/** The user's marketing opt-ins. */
public final class MarketingPreferences {
    private MarketingPreferences() {
    }

    public static final class MarketingOptIns {
        public boolean lanlarixMarketingOptIn;
        public boolean channelMarketingOptIn;
    }
}
