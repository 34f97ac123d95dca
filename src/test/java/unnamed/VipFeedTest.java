/*
 * Drives a channel's VIP tab in Robolectric against a stub API server. A user without a
 * subscription sees the paywall instead of the post list, and its button starts SubscribeActivity.
 * A user granted VIP pages through the posts, reaches the end and pulls to refresh. Both tests
 * share one server, started once per class with padded vipPosts.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.FeedTestSupport.*;

import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanlarix.android.player.ClosesWindows;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.MusicPlayerActivity;
import com.lanlarix.android.player.ui.SubscribeActivity;
import com.lanlarix.stub.ApiServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VipFeedTest {
    @Rule
    public final ClosesWindows windows = new ClosesWindows();

    static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // 13 posts: a full first page of 10, and 3 more
        server = FeedTestSupport.startServer(channel -> {
            JsonArray posts = channel.getAsJsonArray("vipPosts");
            // i runs 3 to 13, appending 11 copies of the first post with ids 9103 to 9113 and
            // titles Post 3 to Post 13; Post 13 is the row the paging test waits for.
            for (int i = 3; i <= 13; i++) {
                // deepCopy keeps each added post separate from the first one, so changing its id
                // and title leaves the original untouched.
                JsonObject post = posts.get(0).getAsJsonObject().deepCopy();
                post.addProperty("id", 9100 + i);
                post.addProperty("title", "Post " + i);
                posts.add(post);
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void withoutSubscriptionThePaywallsButtonStartsTheSubscribeFlow() throws Exception {
        MusicPlayerActivity activity = launchOnChannel(true);
        View feed = openTab(activity, "VIP").getView();
        assertFalse(feed.findViewById(R.id.feed_recycler_view).isShown());
        tap(feed.findViewById(R.id.feed_subscribe_button));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void subscribedUserPagesThroughPostsAndRefreshes() throws Exception {
        grantVip(server);
        MusicPlayerActivity activity = launchOnChannel(true);
        View feed = openTab(activity, "VIP").getView();
        RecyclerView list = feed.findViewById(R.id.feed_recycler_view);
        waitFor("the first page", () -> findText(list, "Hello VIPs") != null);
        assertEquals("ten posts and the loading row", 11, list.getAdapter().getItemCount());
        // at the end, two scroll callbacks in a row (the list's own is held back) start one load of the second page
        RecyclerView.OnScrollListener scrolled = org.robolectric.util.ReflectionHelpers.getField(list.getAdapter(), "scrollListener");
        // Unhooking it before the jump keeps that scroll from starting a load on its own, so the
        // two direct calls below are the only trigger.
        list.removeOnScrollListener(scrolled);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        list.addOnScrollListener(scrolled);
        scrolled.onScrolled(list, 0, 1);
        scrolled.onScrolled(list, 0, 1);
        // Scrolls to the end on every poll so rows appended by the second page get bound and
        // findText can reach them.
        waitFor("the second page", () -> { list.scrollToPosition(list.getAdapter().getItemCount() - 1); return findText(list, "Post 13") != null; });
        assertEquals("all posts, no loading row at the end", 13, list.getAdapter().getItemCount());
        // Kept to prove that the refresh puts a new adapter on the list rather than reusing this
        // one.
        RecyclerView.Adapter<?> before = list.getAdapter();
        SwipeRefreshLayout swipe = feed.findViewById(R.id.feed_swipe_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) org.robolectric.util.ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        list.scrollToPosition(0);
        waitFor("the reloaded first page", () -> findText(list, "Hello VIPs") != null);
        assertNotSame(before, list.getAdapter());
    }
}
