/*
 * Tests the video tab and playback through an ExoPlayer-backed VideoFragment: browsing from the
 * collection grid into a collection's videos and then a video post, the stream URL and autoplay,
 * pause, resume and seek through the on-screen controls, fullscreen in and out, and an info-tab
 * promo stream that answers 404. The catalogue is edited so categories list no video collections
 * and the promo URL names a path the server lacks. Every test launches the activity signed in, and
 * the config shadows give SurfaceViews a surface and pace audio by the test clock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.VideoTestSupport.openTab;
import static unnamed.FeedTestSupport.waitFor;
import static unnamed.VideoTestSupport.waitForText;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.JsonArray;
import com.lanlarix.android.player.ClosesWindows;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.MusicPlayerActivity;
import com.lanlarix.stub.ApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The video tab (collections, then a collection's videos), a video post playing through the stream
 * url from the API, its fullscreen, and a stream that answers with an HTTP error.
 */
@RunWith(RobolectricTestRunner.class)
// AudioOut: the player's audio plays in step with the test clock, so the video lasts its length.
@org.robolectric.annotation.Config(shadows = {VideoTestSupport.SurfaceViewWithSurface.class,
        com.lanlarix.android.player.PlaybackShadows.AudioOut.class})
public class VideoTabAndPlaybackTest {
    @Rule
    public final ClosesWindows windows = new ClosesWindows();

    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Collections straight under the video tab (no categories), and a promo video the server lacks.
        server = FeedTestSupport.startServer(channel -> {
            for (com.google.gson.JsonElement category : channel.getAsJsonArray("categories")) {
                // Each category's list is replaced with an empty array, which is why openVideoPost
                // finds a VideoCollectionsFragment on the tab.
                category.getAsJsonObject().add("videoCollectionIds", new JsonArray());
            }
            // {base} stays in the URL; the 404 test expects it to resolve to the server's base URL
            // with .mpd appended.
            channel.addProperty("promoVideoUrl", "{base}media/videos/promo-missing");
        });
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Opens the video post through the video tab: collection grid, the collection's videos, the video. */
    private static VideoFragment openVideoPost(MusicPlayerActivity activity, String title) throws Exception {
        // The tab is found by string resource through VideoTestSupport's openTab.
        Fragment tab = openTab(activity, R.string.tab_video);
        assertTrue(tab instanceof VideoCollectionsFragment);
        // waitForText returns the matching view, which is tapped later; 2 videos is the
        // collection's count label.
        View collection = waitForText(activity, "Films");
        waitForText(activity, "2 videos");
        FeedTestSupport.tap(collection);
        // mainFragment reads whatever sits in main_fragment_container, so each step waits for the
        // container to hold the expected type.
        waitFor(() -> mainFragment(activity) instanceof VideosBrowserFragment);
        waitForText(activity, "Snowline (live)");
        FeedTestSupport.tap(waitForText(activity, title));
        waitFor(() -> mainFragment(activity) instanceof FeedItemDetailFragment
                && ((FeedItemDetailFragment) mainFragment(activity)).findVideoFragment() != null);
        return (VideoFragment) ((FeedItemDetailFragment) mainFragment(activity)).findVideoFragment();
    }

    private static Fragment mainFragment(MusicPlayerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    @Test
    public void videoTab_collectionOpensItsVideos_videoOpensPostAndPlaysStreamFromApi() throws Exception {
        MusicPlayerActivity activity = FeedTestSupport.launchOnChannel(true);
        VideoFragment video = openVideoPost(activity, "Aurora (studio film)");

        waitFor(() -> video.getPlayback() != null && video.preparedUrl != null);
        // The stream comes from the API as the server's base URL plus media/videos/5002.wav for
        // this post.
        assertEquals(server.getBaseUrl() + "media/videos/5002.wav", video.preparedUrl);
        SimpleExoPlayer player = video.exoPlayerLocalPlayback.getExoPlayer();
        assertNotNull(player);
        // playWhenReady being set shows playback started with no tap.
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void videoControls_pausePlayAndSeekDriveThePlayer() throws Exception {
        MusicPlayerActivity activity = FeedTestSupport.launchOnChannel(true);
        VideoFragment video = openVideoPost(activity, "Aurora (studio film)");
        waitFor(() -> video.exoPlayerLocalPlayback != null && video.exoPlayerLocalPlayback.getExoPlayer() != null
                && video.exoPlayerLocalPlayback.getExoPlayer().isPlaying());
        SimpleExoPlayer player = video.exoPlayerLocalPlayback.getExoPlayer();
        View controls = video.getView().findViewById(R.id.video_player_user_controls);
        View playPause = controls.findViewById(R.id.video_play_pause);

        playPause.performClick();
        FeedTestSupport.idle();
        waitFor(() -> !player.isPlaying());
        // The pause shows both in isPlaying and in playWhenReady being cleared, so the stop came
        // from the control, not from a stall.
        assertFalse(player.getPlayWhenReady());
        playPause.performClick();
        waitFor(player::isPlaying);

        // A tap three quarters along the seek bar moves the 6 s video to about 4.5 s.
        android.widget.SeekBar seekBar = controls.findViewById(R.id.video_seek_bar);
        assertTrue(seekBar.getWidth() > 0);
        // x lies 75% along the track between the paddings, which for the 6 s video maps to 4.5 s.
        float x = seekBar.getPaddingLeft() + 0.75f * (seekBar.getWidth() - seekBar.getPaddingLeft()
                - seekBar.getPaddingRight());
        long before = player.getCurrentPosition();
        long since = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            seekBar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, seekBar.getHeight() / 2f, 0));
        }
        FeedTestSupport.idle();
        // Reaching 4000 ms is the lower bound; the 5500 ms cap below leaves room for play after
        // the seek.
        waitFor(() -> player.getCurrentPosition() >= 4000);
        // It got there by the seek, not by playing on.
        assertTrue(player.getCurrentPosition() - before > android.os.SystemClock.uptimeMillis() - since + 2000);
        assertTrue(player.getCurrentPosition() < 5500);
    }

    @Test
    public void videoPost_fullscreenButtonEntersAndLeavesImmersiveMode() throws Exception {
        MusicPlayerActivity activity = FeedTestSupport.launchOnChannel(true);
        VideoFragment video = openVideoPost(activity, "Aurora (studio film)");
        waitFor(() -> video.getPlayback() != null && video.exoPlayerLocalPlayback.getExoPlayer() != null);
        View controls = video.getView().findViewById(R.id.video_player_user_controls);

        controls.findViewById(R.id.video_fullscreen).performClick();
        FeedTestSupport.idle();
        // After the click the fragment reports fullscreen and the fullscreen overlay container is
        // visible.
        assertTrue(video.isFullscreen());
        View overlay = activity.findViewById(R.id.fullscreen_video_wrapper_container);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // In fullscreen the system bars go while the controls are hidden: a tap on the video hides them.
        com.lanlarix.android.player.ui.LanlaRixMediaControllerWidget overlayControls =
                overlay.findViewById(R.id.video_player_user_controls);
        // A first tap may show hidden controls, so a second tap follows when they are showing;
        // either way they end hidden.
        tapVideo(overlay);
        if (overlayControls.isShowing()) {
            tapVideo(overlay);
        }
        assertFalse(overlayControls.isShowing());
        // Hiding the controls in fullscreen must leave both fullscreen and hide-navigation flags
        // set on activity_root.
        assertTrue(immersive(activity));

        // The overlay has its own controls, so the exit click goes there, not to the inline ones.
        overlayControls.findViewById(R.id.video_fullscreen).performClick();
        FeedTestSupport.idle();
        assertFalse(video.isFullscreen());
        assertFalse(immersive(activity));
    }

    @Test
    public void infoTabPromoVideo_streamAnswers404_errorViewShowsTheMessage() throws Exception {
        MusicPlayerActivity activity = FeedTestSupport.launchOnChannel(true);
        ArtistVideoFragment info = (ArtistVideoFragment) openTab(activity, R.string.tab_info);
        VideoTestSupport.tapInfoVideoArea(info);
        waitFor(() -> info.getVideoFragment() != null && info.getVideoFragment().getView() != null);
        VideoFragment video = (VideoFragment) info.getVideoFragment();
        // The promo URL is resolved against the server's base and gets .mpd appended, a path the
        // server has no file for.
        assertEquals(server.getBaseUrl() + "media/videos/promo-missing.mpd", video.preparedUrl);

        String message = activity.getString(R.string.error_video_404_server_not_found);
        TextView error = video.getView().findViewById(R.id.video_error_message);
        // The wait ends only when the error view holds the 404 message and is shown.
        waitFor(() -> message.contentEquals(error.getText()) && error.isShown());
    }

    /** A tap on the video shows or hides its controls. */
    private static void tapVideo(View overlay) {
        // Only an ACTION_DOWN at 0,0 is sent, which is enough to toggle the controls.
        overlay.findViewById(R.id.fullscreen_video_wrapper_fragment).dispatchTouchEvent(
                android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        FeedTestSupport.idle();
    }

    private static boolean immersive(MusicPlayerActivity activity) {
        int flags = activity.findViewById(R.id.activity_root).getSystemUiVisibility();
        // Both flags must be set; either one alone counts as not immersive.
        return (flags & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 && (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
    }
}
