/*
 * Exercises two channel tabs in Robolectric against a stub API server whose channel carries
 * isBuzz. The Buzz tab shows social posts. In the Pages list, a locked entry starts
 * SubscribeActivity and an open one loads in a child WebView fragment that Back unwinds page by
 * page. Tests may put a TabConfig into the application's static tabConfig by reflection, so it is
 * cleared after each.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.FeedTestSupport.*;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import com.lanlarix.android.player.ClosesWindows;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.config.model.TabConfig;
import com.lanlarix.android.player.ui.MusicPlayerActivity;
import com.lanlarix.android.player.ui.SubscribeActivity;
import com.lanlarix.stub.ApiServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebAndBuzzTabsTest {
    @Rule
    public final ClosesWindows windows = new ClosesWindows();

    static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = FeedTestSupport.startServer(channel -> channel.addProperty("isBuzz", true));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each test starts from the shipped tab configuration. */
    @After
    public void shippedTabs() {
        // Setting the static field back to null keeps one test's TabConfig from leaking into the
        // next launch in the same process.
        ReflectionHelpers.setStaticField(LanlaRixPlayerApplication.class, "tabConfig", null);
    }

    /** Buzz is a built-in tab: a config without the channel gives the built-in ones. */
    @Test
    public void buzzTabShowsTheChannelsSocialPosts() throws Exception {
        ReflectionHelpers.setStaticField(LanlaRixPlayerApplication.class, "tabConfig", new TabConfig());
        MusicPlayerActivity activity = launchOnChannel(true);
        View buzz = openTab(activity, "Buzz").getView();
        waitFor("the social post", () -> findText(buzz, "Soundcheck done") != null);
    }

    /** The channel's shipped LIST tab. */
    @Test
    public void webListOpensOpenPagesAndSendsLockedOnesToTheSubscribeFlow() throws Exception {
        MusicPlayerActivity activity = launchOnChannel(true);
        Fragment list = openTab(activity, "Pages");
        waitFor("the pages", () -> findText(list.getView(), "Tour dates") != null);
        // Fan club is a locked entry: tapping it starts the subscribe flow instead of opening a
        // page.
        tap(findText(list.getView(), "Fan club"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), started.getComponent().getClassName());

        tap(findText(list.getView(), "Tour dates"));
        String child = "LIST_OF_PAGES_FRAGMENT_CHILD_FRAGMENT";
        // Polled, since the page appears only once the list's child fragment transaction has run.
        waitFor("the page", () -> list.getChildFragmentManager().findFragmentByTag(child) instanceof WebViewFragment);
        Fragment page = list.getChildFragmentManager().findFragmentByTag(child);
        // The page fragment's root view is the WebView itself, hence the cast.
        WebView web = (WebView) page.getView();
        assertEquals("https://northern-lights.example/tour", shadowOf(web).getLastLoadedUrl());
        // a link followed inside the page: Back goes back in the page first, then to the list
        shadowOf(web).pushEntryToHistory("https://northern-lights.example/tour");
        shadowOf(web).pushEntryToHistory("https://northern-lights.example/tour/oslo");
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(page.isAdded());
        // With the history back to one entry, this Back pops the page fragment instead.
        activity.onBackPressed();
        waitFor("the list", () -> !page.isAdded());
        // the next Back leaves the channel
        activity.onBackPressed();
        // Either the activity finishing or no ChannelFragment being left in it counts as leaving
        // the channel.
        waitFor("the channel left", () -> activity.isFinishing() || ChannelFragment.findIn(activity) == null);
    }
}
