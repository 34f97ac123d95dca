/*
 * Gives a screen that shows a detail video default methods for reading the video's fullscreen
 * state and restoring immersive mode on resume. Both rest on
 * FeedItemDetailFragment.findVideoFragmentOf and the implementer's getActionBarCastActivity.
 */
package unnamed;

import androidx.fragment.app.Fragment;

public interface VideoFullscreenHost {

    /**
     * Interface fields are implicitly public, static and final, so every implementer shares this
     * one logger.
     */
    Logger logger = new Logger(VideoFullscreenHost.class.getSimpleName());

    /**
     * Returns whether the video fragment found for this host is currently fullscreen.
     */
    default boolean isVideoFullscreen() {
        // The result is false when no video fragment is found, or when the one found is not a
        // FullscreenableVideo; the latter case also logs an error.
        final Fragment video = FeedItemDetailFragment.findVideoFragmentOf(this);

        if (video != null) {
            if (video instanceof FeedItemDetailFragment.FullscreenableVideo) {
                final FeedItemDetailFragment.FullscreenableVideo fullscreenableVideo = (FeedItemDetailFragment.FullscreenableVideo) video;
                return fullscreenableVideo.isFullscreen();
            } else if (logger.isErrorLoggable()) {
                logger.logError("isVideoFullscreen()", "findVideoFragment() returned Fragment which is not a FullscreenableVideo: " + video);
            }
        }

        return false;
    }

    /**
     * When the video is still fullscreen, immersive mode is re-enabled on the host activity; if
     * getActionBarCastActivity returns null, only an error is logged.
     */
    default void onResumeImpl() {
        if (this.isVideoFullscreen()) {
            final HostActivity actionBarCastActivity = getActionBarCastActivity();
            if (actionBarCastActivity != null) {
                actionBarCastActivity.enableImmersiveMode();
            } else if (logger.isErrorLoggable()) {
                logger.logError("onResumeImpl()", "video is fullscreen, could not call setSystemUIFlagFullscreen() because getActionBarCastActivity() returned null");
            }
        }
    }

    void resetAutoPlay();

    Fragment showVideoFragment(boolean startFullscreen, Boolean autoPlaysOverride, boolean addMediaSource);

    HostActivity getActionBarCastActivity();
}
