package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.media.MediaBrowserServiceCompat;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.MusicService;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.MusicPlayerActivity;
import com.lanlarix.stub.ApiServer;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Shared steps of the feed and subscribe tests: the stand-in server, sign-in, the channel, views. */
public final class FeedTestSupport {
    static String email = "fan@example.com";

    private FeedTestSupport() {
    }

    /** The stand-in server's own catalogue, for a test to edit before a server serves it. */
    static JsonObject catalogue() throws Exception {
        try (InputStreamReader reader = new InputStreamReader(
                ApiServer.class.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    /** The stand-in catalogue with the test's edit of its one channel. */
    static ApiServer startServer(Consumer<JsonObject> editChannel) throws Exception {
        JsonObject catalogue = catalogue();
        editChannel.accept(catalogue.getAsJsonArray("channels").get(0).getAsJsonObject());
        ApiServer server = new ApiServer(0, catalogue).start();
        System.setProperty("lanlarix.api.base_url", server.getBaseUrl());
        return server;
    }

    /** Wi-Fi, optionally a signed-in user, a synced catalogue, then the launcher activity on the channel. */
    static MusicPlayerActivity launchOnChannel(boolean signedIn) throws Exception {
        LanlaRixPlayerApplication app = LanlaRixPlayerApplication.getInstance();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        if (signedIn) {
            app.getApiClientManager().login(email, "secret").toBlocking().first();
        }
        app.getSyncManager().sync(null, app.getDownloadHelper(), null, null, null);
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MusicPlayerActivity activity = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        // what a tap on the channel in the root list hands the activity
        activity.onBrowsableMediaItemSelected(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                .setMediaId(ArgumentUtils.buildMediaId("__ARTIST__", "7")).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        waitFor("the channel", () -> ChannelFragment.findIn(activity) != null && ChannelFragment.findIn(activity).getView() != null);
        return activity;
    }

    /** Signs the user in (the first sign-in creates the account) and grants the VIP bundle (test-only server call). */
    static void grantVip(ApiServer server) {
        LanlaRixPlayerApplication.getInstance().getApiClientManager().login(email, "secret").toBlocking().first();
        server.grantSubscription(email, 7, "nl-vip");
    }

    /** Selects the channel tab of that title and returns its fragment once it has a view. */
    static Fragment openTab(MusicPlayerActivity activity, String title) throws Exception {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        TabLayout.Tab found = null;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                found = tabs.getTabAt(i);
            }
        }
        assertNotNull("tab " + title, found);
        found.select();
        ChannelFragment channel = ChannelFragment.findIn(activity);
        waitFor("tab " + title, () -> channel.getCurrentFragment() != null && channel.getCurrentFragment().getView() != null);
        return channel.getCurrentFragment();
    }

    public static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<String> texts(View view, List<String> out) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Taps the view, or its nearest clickable parent. */
    static void tap(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        waitFor("the condition", condition);
    }

    /**
     * Runs the main looper until the condition holds (background work posts its results there);
     * the looper's clock moves on with real time, so delayed posts run too.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
