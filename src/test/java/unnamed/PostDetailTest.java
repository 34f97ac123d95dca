/*
 * Tests a post's detail screen reached from the VIP feed: its body, its comment list, sending a
 * comment and sending a reply, on a tall portrait window and a wide landscape one. Each test
 * grants VIP access on the local server, launches the activity signed in, and reaches the post
 * through openPost. The catalogue gets three extra root comments, Extra 1 to Extra 3, on post
 * 9001.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.FeedTestSupport.*;

import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.lanlarix.android.player.ClosesWindows;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.MusicPlayerActivity;
import com.lanlarix.stub.ApiServer;
import java.util.ArrayList;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PostDetailTest {
    @Rule
    public final ClosesWindows windows = new ClosesWindows();

    static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // five root comments on the first post: exactly one full page of comments
        server = FeedTestSupport.startServer(channel -> {
            for (int i = 1; i <= 3; i++) {
                com.google.gson.JsonObject comment = new com.google.gson.JsonObject();
                // Ids run 101 to 103; pid 0 makes each a root comment on post nid 9001, dated the
                // 1st to the 3rd of the month.
                comment.addProperty("id", 100 + i);
                comment.addProperty("nid", 9001);
                comment.addProperty("pid", 0);
                comment.addProperty("content", "Extra " + i);
                comment.addProperty("author", "Fan " + i);
                comment.addProperty("created", "2024-09-0" + i + "T09:00:00Z");
                channel.getAsJsonArray("comments").add(comment);
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Opens the first VIP post from the feed, as a tap on its row does. */
    static FeedItemDetailFragment openPost(MusicPlayerActivity activity) throws Exception {
        View feed = openTab(activity, "VIP").getView();
        RecyclerView list = feed.findViewById(R.id.feed_recycler_view);
        // The feed loads in the background, so the row is waited for before the tap; tap climbs to
        // the row's clickable parent.
        waitFor("the feed", () -> findText(list, "Hello VIPs") != null);
        tap(findText(list, "Hello VIPs"));
        // A one-element array lets the lambda hand the found fragment back, since a captured local
        // must be effectively final.
        FeedItemDetailFragment[] detail = new FeedItemDetailFragment[1];
        waitFor("the post", () -> {
            // Every fragment in the manager is scanned, and the last FeedItemDetailFragment that
            // has a view is kept.
            for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof FeedItemDetailFragment && f.getView() != null) detail[0] = (FeedItemDetailFragment) f;
            }
            return detail[0] != null;
        });
        return detail[0];
    }

    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    public void postShowsItsCommentsAndACommentIsSentAndShownInPlace() throws Exception {
        grantVip(server);
        MusicPlayerActivity activity = launchOnChannel(true);
        View post = openPost(activity).getView();
        waitFor("the comments", () -> findText(post, "Extra 3") != null);
        // texts collects shown, non-empty TextView texts depth-first, so the |-joined string
        // follows the layout order and one comment reads as author, date, body, reply count.
        String shown = String.join("|", texts(post, new ArrayList<>()));
        assertTrue(shown, shown.contains("Hello VIPs|") && shown.contains("Thank you for being here.")
                && shown.contains("Sam|Aug 30, 2024|So glad to be here!|View 1 reply"));

        EditText input = post.findViewById(R.id.comment_input);
        // A blank comment is tried first; the count of six Reply labels below shows that it added
        // no row.
        input.setText("   ");
        tap(post.findViewById(R.id.comment_send_button));
        input.setText("Lovely post");
        tap(post.findViewById(R.id.comment_send_button));
        waitFor("the new comment", () -> findText(post, "Lovely post") != null);
        // the blank one was not sent: six root comments, each with its reply button
        Thread.sleep(200);
        // The pause and the idle give a late response to the blank send time to land before
        // counting.
        idle();
        assertEquals(6, java.util.Collections.frequency(texts(post, new ArrayList<>()), "Reply"));
    }

    @Test
    @Config(qualifiers = "w1200dp-h400dp-land")
    public void postOpensInLandscape() throws Exception {
        grantVip(server);
        MusicPlayerActivity activity = launchOnChannel(true);
        View post = openPost(activity).getView();
        RecyclerView comments = post.findViewById(R.id.post_comments_list);
        waitFor("the comments", () -> {
            // In the short landscape window the last comments lie below the fold, so each pass
            // scrolls to the end before looking for Extra 3.
            comments.scrollToPosition(comments.getAdapter().getItemCount() - 1);
            return findText(post, "Extra 3") != null;
        });
        assertTrue(post instanceof androidx.coordinatorlayout.widget.CoordinatorLayout);
    }

    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    public void aReplyIsSentAndShownUnderItsComment() throws Exception {
        grantVip(server);
        View post = openPost(launchOnChannel(true)).getView();
        waitFor("the comments", () -> findText(post, "Extra 1") != null);
        // The reply button opens a reply input in that row; the row is found again after idle, so
        // the view used is the one shown after the tap.
        tap(row(post, "Extra 1").findViewById(R.id.comment_reply_button));
        idle();
        View row = row(post, "Extra 1");
        ((EditText) row.findViewById(R.id.comment_reply_input)).setText("Me too");
        tap(row.findViewById(R.id.comment_reply_send_button));
        waitFor("the reply", () -> findText(post, "Me too") != null);
        String shown = String.join("|", texts(post, new ArrayList<>()));
        // The reply counts as placed under its comment when its text falls between Extra 1 and the
        // next root comment, Extra 2, in layout order.
        assertTrue(shown, shown.indexOf("Extra 1") < shown.indexOf("Me too") && shown.indexOf("Me too") < shown.indexOf("Extra 2"));
    }

    /** The comment row that shows this text. */
    static View row(View post, String text) {
        View view = findText(post, text);
        while (view.findViewById(R.id.comment_reply_button) == null) view = (View) view.getParent();
        return view;
    }
}
