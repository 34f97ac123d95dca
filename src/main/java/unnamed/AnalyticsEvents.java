package unnamed;

/** Analytics events logged from the settings screen. */
public final class AnalyticsEvents {
    private AnalyticsEvents() {
    }

    public enum Event {
        logout,
        contact_support,
        download_over_cellular,
        theme_changed
    }
}
