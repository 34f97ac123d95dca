/*
 * Runs one Robolectric test against a local API server whose single channel gets a welcome video
 * URL; the server starts once before the class and stops after it. The test signs in, opens the
 * channel's info tab, waits for the channel description, taps the video area, then checks that a
 * YouTubeVideoFragment was created and shows the video id as playing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.VideoTestSupport.openTab;
import static unnamed.FeedTestSupport.waitFor;
import static unnamed.VideoTestSupport.waitForText;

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

/** The channel's info tab: its text, and its welcome video, a YouTube link, played by the YouTube player. */
@RunWith(RobolectricTestRunner.class)
public class InfoTabVideoTest {
    @Rule
    public final ClosesWindows windows = new ClosesWindows();

    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // startServer also points the lanlarix.api.base_url property at this server, so it must
        // run before the activity is launched; the video URL is added to the catalogue's first
        // channel only.
        server = FeedTestSupport.startServer(channel ->
                channel.addProperty("welcomeVideoURLString", "https://www.youtube.com/watch?v=nlWelcome01"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void infoTab_showsInformation_tapPlaysWelcomeVideoOnYouTube() throws Exception {
        MusicPlayerActivity activity = FeedTestSupport.launchOnChannel(true);
        // This openTab is VideoTestSupport's, which takes a string resource id, not
        // FeedTestSupport's, which matches a tab title.
        ArtistVideoFragment info = (ArtistVideoFragment) openTab(activity, R.string.tab_info);
        waitForText(activity, "Northern Lights play quiet songs about long winters.");

        VideoTestSupport.tapInfoVideoArea(info);
        // The video fragment and its view come from work posted after the tap, so the looper is
        // pumped until both exist before the type is checked.
        waitFor(() -> info.getVideoFragment() != null && info.getVideoFragment().getView() != null);
        assertTrue(info.getVideoFragment() instanceof YouTubeVideoFragment);
        // The id in the expected text is the v parameter of the URL set in startServer.
        waitForText(activity, "YouTube: nlWelcome01 (playing)");
    }
}
