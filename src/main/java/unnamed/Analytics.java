/*
 * Groups two event enums and a small tracker: an instance built with the application forwards each
 * Event passed to track to the application's trackEvent.
 */
package unnamed;

/**
 * The analytics events the screens send through LanlaRixPlayerApplication.trackEvent.
 */
public final class Analytics {
    /**
     * No-argument constructor kept private; the public one below is the only way to get a working
     * tracker, since track needs the application field set.
     */
    private Analytics() {
    }

    private com.lanlarix.android.player.LanlaRixPlayerApplication application;

    /** A tracker that hands events to the application's trackEvent (the sync reports through one). */
    public Analytics(com.lanlarix.android.player.LanlaRixPlayerApplication application) {
        this.application = application;
    }

    public void track(Event event) {
        application.trackEvent(event);
    }

    /**
     * track accepts only Event, so these values do not go through an Analytics instance.
     */
    public enum AnalyticsEvent {
        audio_view_mode_toggled,
        blog_post_viewed,
        free_tier_audio_played_not_subscribed,
        gallery_post_viewed,
        manual_sync_requested,
        paywall_text_expanded,
        search_result_album_selected,
        search_result_article_selected,
        search_result_audio_selected,
        search_result_video_selected,
        video_post_viewed,
        video_view_mode_toggled
    }

    public enum Event {
        paywall_subscribe_flow_cancelled,
        paywall_subscribe_flow_completed,
        paywall_subscribe_flow_started,
        remove_download_audio_all,
        sync_completed
    }
}
