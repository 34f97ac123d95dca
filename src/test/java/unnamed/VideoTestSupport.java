package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.MusicPlayerActivity;
import com.lanlarix.stub.ApiServer;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Shared steps of the video tests: a stand-in server, sign-in and sync, and finding and tapping views. */
final class VideoTestSupport {

    private VideoTestSupport() {
    }

    /** The stand-in catalogue, changed for the test by the given edit of its one channel. */
    static ApiServer startServer(java.util.function.Consumer<JsonObject> editChannel) throws Exception {
        JsonObject catalogue;
        try (InputStreamReader reader = new InputStreamReader(
                ApiServer.class.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8)) {
            catalogue = new JsonParser().parse(reader).getAsJsonObject();
        }
        editChannel.accept(catalogue.getAsJsonArray("channels").get(0).getAsJsonObject());
        ApiServer server = new ApiServer(0, catalogue).start();
        System.setProperty("lanlarix.api.base_url", server.getBaseUrl());
        return server;
    }

    /** Wi-Fi, a signed-in user and a synced catalogue, then the launcher activity opened on the channel. */
    static MusicPlayerActivity launchOnChannel() throws Exception {
        LanlaRixPlayerApplication app = LanlaRixPlayerApplication.getInstance();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.getApiClientManager().login("fan@example.com", "secret").toBlocking().first();
        app.getSyncManager().sync(null, app.getDownloadHelper(), null, null, null);
        // The activity's media browser binds the app's music service.
        com.lanlarix.android.player.MusicService service =
                Robolectric.buildService(com.lanlarix.android.player.MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, com.lanlarix.android.player.MusicService.class),
                service.onBind(new android.content.Intent(androidx.media.MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MusicPlayerActivity activity = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        // What a tap on the channel in the root list hands the activity.
        activity.onBrowsableMediaItemSelected(new android.support.v4.media.MediaBrowserCompat.MediaItem(
                new android.support.v4.media.MediaDescriptionCompat.Builder()
                        .setMediaId(ArgumentUtils.buildMediaId("__ARTIST__", "7")).build(),
                android.support.v4.media.MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        waitFor(() -> ChannelFragment.findIn(activity) != null && ChannelFragment.findIn(activity).getView() != null);
        return activity;
    }

    /** Taps the channel's tab of that title and returns the fragment it shows. */
    static Fragment openTab(MusicPlayerActivity activity, int titleRes) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        String title = activity.getString(titleRes);
        TabLayout.Tab found = null;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                found = tabs.getTabAt(i);
            }
        }
        assertNotNull("tab " + title, found);
        found.select();
        idle();
        ChannelFragment channel = ChannelFragment.findIn(activity);
        waitFor(() -> channel.getCurrentFragment() != null && channel.getCurrentFragment().getView() != null);
        return channel.getCurrentFragment();
    }

    /** Taps the info tab's video area (the clickable layer over the cover). */
    static void tapInfoVideoArea(ArtistVideoFragment info) {
        ViewGroup area = info.getView().findViewById(R.id.contentViewVideo);
        for (int i = 0; i < area.getChildCount(); i++) {
            if (area.getChildAt(i).isClickable()) {
                area.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no clickable video area");
    }

    /**
     * Robolectric's SurfaceView holder has no Surface; a device's always has one, and VideoFragment
     * releases it when it swaps views. This one hands out a Surface per view.
     */
    @org.robolectric.annotation.Implements(android.view.SurfaceView.class)
    public static class SurfaceViewWithSurface extends org.robolectric.shadows.ShadowSurfaceView {
        private final android.view.Surface surface = new android.view.Surface(new android.graphics.SurfaceTexture(0));
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public android.view.Surface getSurface() {
                return surface;
            }
        };

        @Override
        @org.robolectric.annotation.Implementation
        protected android.view.SurfaceHolder getHolder() {
            return holder;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background loads and HTTP take real time). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The player's threads run on Robolectric's clock, so it moves on with real time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View waitForText(MusicPlayerActivity activity, String text) {
        View[] found = new View[1];
        try {
            waitFor(() -> (found[0] = findText(activity.getWindow().getDecorView(), text)) != null);
        } catch (AssertionError e) {
            StringBuilder seen = new StringBuilder();
            texts(activity.getWindow().getDecorView(), seen);
            throw new AssertionError("no '" + text + "' among: " + seen + " fragments: "
                    + activity.getSupportFragmentManager().getFragments());
        }
        return found[0];
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append('[').append(((TextView) view).getText()).append(view.isShown() ? "" : " (hidden)").append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Taps the view, or the nearest clickable view around it. */
    static void click(MusicPlayerActivity activity, View view) {
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        idle();
    }
}
