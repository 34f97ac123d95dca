package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.FeedTestSupport.*;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import com.google.gson.Gson;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.config.model.TabConfig;
import com.lanlarix.android.player.ui.MusicPlayerActivity;
import com.lanlarix.android.player.ui.SubscribeActivity;
import com.lanlarix.stub.ApiServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebAndBuzzTabsTest {
    static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = FeedTestSupport.startServer(channel -> channel.addProperty("isBuzz", true));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The channel's configured tabs: a web list with an open and a locked page, and the buzz tab. */
    @Before
    public void configureTabs() {
        String base = server.getBaseUrl();
        TabConfig config = new Gson().fromJson("{channels:{'7':[{type:'LIST',title:'Pages',groups:[{title:'Read',items:["
                + "{title:'Tour dates',type:'WEB',url:'" + base + "media/images/tour.png',locked:false},"
                + "{title:'Fan club',type:'WEB',url:'" + base + "media/images/club.png',locked:true}]}]},"
                + "{type:'SOCIAL'}]}}", TabConfig.class);
        ReflectionHelpers.setStaticField(LanlaRixPlayerApplication.class, "tabConfig", config);
    }

    @Test
    public void buzzTabShowsTheChannelsSocialPosts() throws Exception {
        MusicPlayerActivity activity = launchOnChannel(true);
        View buzz = openTab(activity, "Buzz").getView();
        waitFor("the social post", () -> findText(buzz, "Soundcheck done") != null);
    }

    @Test
    public void webListOpensOpenPagesAndSendsLockedOnesToTheSubscribeFlow() throws Exception {
        MusicPlayerActivity activity = launchOnChannel(true);
        Fragment list = openTab(activity, "Pages");
        waitFor("the pages", () -> findText(list.getView(), "Tour dates") != null);
        tap(findText(list.getView(), "Fan club"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), started.getComponent().getClassName());

        tap(findText(list.getView(), "Tour dates"));
        waitFor("the page", () -> list.getChildFragmentManager().findFragmentByTag("LIST_OF_PAGES_FRAGMENT_CHILD_FRAGMENT") != null);
        WebViewFragment page = (WebViewFragment) list.getChildFragmentManager().findFragmentByTag("LIST_OF_PAGES_FRAGMENT_CHILD_FRAGMENT");
        WebView web = (WebView) page.getView();
        assertEquals(server.getBaseUrl() + "media/images/tour.png", shadowOf(web).getLastLoadedUrl());
        // a link followed inside the page; Back goes back to the first page and keeps the list's page open
        shadowOf(web).pushEntryToHistory(server.getBaseUrl() + "media/images/tour.png");
        shadowOf(web).pushEntryToHistory(server.getBaseUrl() + "media/images/more.png");
        assertTrue(((ArtistWebListFragment) list).onBackPressed());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertSame(page, list.getChildFragmentManager().findFragmentByTag("LIST_OF_PAGES_FRAGMENT_CHILD_FRAGMENT"));
    }
}
