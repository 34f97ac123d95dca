/*
 * Robolectric tests of the catalogue sync against a stub API server. logIn signs a new numbered
 * account in and waits for the sync the app starts itself. The other helpers start the main
 * activity with the media service bound, open album 201's screen, simulate a pull-to-refresh and
 * switch the network. The tests check the tables the sync fills, favourites sent at once when
 * online and held until the next sync when offline, pull-to-refresh offline and with an expired
 * token, and the exceptions that leave the stored rows in place.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.FeedTestSupport.findText;
import static unnamed.FeedTestSupport.waitFor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanlarix.android.player.ClosesWindows;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.MusicService;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.MusicPlayerActivity;
import com.lanlarix.kit.database.model.Artist;
import com.lanlarix.kit.database.model.Content;
import com.lanlarix.kit.database.model.ContentInCollection;
import com.lanlarix.kit.database.model.Playlist;
import com.lanlarix.kit.networking.AuthenticationRESTException;
import com.lanlarix.kit.networking.InternetUnavailableException;
import com.lanlarix.kit.networking.RESTException;
import com.lanlarix.stub.ApiServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The catalogue sync: started by the app, by pull-to-refresh, its error paths and the favourites it carries. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueSyncTest {
    @Rule
    public final ClosesWindows windows = new ClosesWindows();

    static ApiServer server;
    /**
     * Static fields outlive each test's app; accounts numbers the log-ins so that every test signs
     * up a distinct account on the one server.
     */
    static int accounts;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ApiServer(0).start();
        System.setProperty("lanlarix.api.base_url", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static LanlaRixPlayerApplication app() {
        return LanlaRixPlayerApplication.getInstance();
    }

    /** Signs a new account in, as the login screen does; the app then starts the sync itself. */
    static String logIn() throws Exception {
        // The pre-increment runs before the concatenation, so the first call uses number 1.
        String email = "fan" + (++accounts) + "@example.com";
        // toBlocking().first() waits for the login call to emit, so the session exists before
        // onLoggedIn starts the sync.
        app().getApiClientManager().login(email, "secret").toBlocking().first();
        app().onLoggedIn();
        // The wait also requires access types for artist 7, which
        // loginSyncFillsTheTablesThatTheScreensRead reads right after logIn returns.
        waitFor(() -> app().getSyncManager().isSyncComplete() && app().getBundleAccessTypes().containsKey(7));
        return email;
    }

    static MusicPlayerActivity startActivity() {
        // The service is only created, and its binder is registered for bindService before the
        // activity is built, so the activity's browser connects to it.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MusicService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
    }

    /** The album screen of "First Light", as the channel's album list opens it. */
    static View openAlbum() throws Exception {
        MusicPlayerActivity activity = startActivity();
        Artist artist = Artist.getDao(app().getOrmLiteWrapper()).queryForId(7);
        // Opens the album screen by its media id path for artist 7 and album 201; the test waits
        // first for the fragment, then for the first track's title to be drawn.
        activity.showBrowserFragment("__ARTIST__/7/__ALBUM__/201", null, artist, null);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof ArtistStreamFragment);
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).requireView();
        waitFor(() -> findText(screen, "Snowline") != null);
        return screen;
    }

    /** Pulls the list down: the layout shows its spinner and calls its refresh listener. */
    static SwipeRefreshLayout pull(View screen) {
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swiperefresh);
        swipe.setRefreshing(true);
        // setRefreshing(true) only shows the spinner and does not notify the listener, so the
        // listener is read from the private mListener field and called directly, as a real swipe
        // would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        return swipe;
    }

    static Playlist favourites() throws Exception {
        return Playlist.getOneByName(BaseModel.getDao(app().getOrmLiteWrapper(), Playlist.class), "favourites");
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline; online means a connected Wi-Fi NetworkInfo.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void loginSyncFillsTheTablesThatTheScreensRead() throws Exception {
        logIn();
        OrmLiteWrapper db = app().getOrmLiteWrapper();
        Artist artist = Artist.getDao(db).queryForId(7);
        assertEquals("northern-lights", artist.cleanName);
        assertEquals(Boolean.TRUE, artist.hasVideos);
        assertEquals(Boolean.TRUE, artist.hasAudioCategories);
        assertEquals(Boolean.TRUE, artist.hasPurchaseableBundles);
        // Nine content rows in all; three of them are in album 201, in the order 1001, 1002, 1003,
        // and ids() reduces them to ids for the comparison.
        assertEquals(9, BaseModel.getDao(db, Content.class).countOf());
        assertEquals(Arrays.asList(1001, 1002, 1003), ids(ContentInCollection.getAllContentWithinCollectionForCollectionId(db, 201, false)));
        assertEquals(AccessType.PAID, app().getBundleAccessTypes().get(7).get("nl-vip"));
        // The main screen then shows the channel's name, read from the synced rows.
        View root = startActivity().findViewById(R.id.main_fragment_container);
        waitFor(() -> findText(root, "Northern Lights") != null);
    }

    static List<Integer> ids(List<Content> contents) {
        List<Integer> ids = new ArrayList<>();
        for (Content c : contents) ids.add(c.getId());
        return ids;
    }

    @Test
    public void favouriteTapReachesTheServerAndOfflineTapWaitsForTheNextSync() throws Exception {
        String email = logIn();
        View screen = openAlbum();
        // Two getParent() steps climb from the title's TextView to the row that holds the
        // favourite button.
        View row = (View) findText(screen, "Snowline").getParent().getParent();
        row.findViewById(R.id.favourite).performClick();
        waitFor(() -> Collections.singletonList(1001).equals(server.getPlaylist(email, "favourites")));
        assertEquals(Collections.singletonList(1001), favourites().trackIds);

        setOnline(false);
        View row2 = (View) findText(screen, "Frost Fair").getParent().getParent();
        row2.findViewById(R.id.favourite).performClick();
        // Offline, the local playlist gains 1002 at once while the server still has only 1001.
        assertEquals(Arrays.asList(1001, 1002), favourites().trackIds);
        assertEquals(Collections.singletonList(1001), server.getPlaylist(email, "favourites"));
        setOnline(true);
        app().syncCloud(false, null, null);
        // syncCloud is called directly and the server is checked without waiting, so the push of
        // 1002 has finished when the call returns.
        assertEquals(Arrays.asList(1001, 1002), server.getPlaylist(email, "favourites"));
    }

    @Test
    public void pullToRefreshSyncsAndSignsOutOnABadToken() throws Exception {
        String email = logIn();
        View screen = openAlbum();
        // a favourite set on another device comes down with the pulled sync
        app().getApi().addToPlaylist("favourites", 1003).execute();
        SwipeRefreshLayout swipe = pull(screen);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(Collections.singletonList(1003), favourites().trackIds);

        setOnline(false);
        pull(screen);
        // Offline, the pull ends at once: the spinner is already off without any wait.
        assertFalse(swipe.isRefreshing());
        setOnline(true);
        // An expired token makes the pulled sync fail; the user then gets the
        // device-not-registered toast and is signed out.
        app().getApiClientManager().setAuthToken("expired");
        pull(screen);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(app().getString(R.string.error_device_not_registered), ShadowToast.getTextOfLatestToast());
        assertFalse(app().isLoggedIn());
    }

    /**
     * Each failure reaches the caller as an exception: 401 when signed out,
     * InternetUnavailableException offline, and 404 for an unknown channel. Afterwards the one
     * artist and the nine content rows from the login sync are still stored.
     */
    @Test
    public void syncErrorsLeaveTheStoredCatalogue() throws Exception {
        // signed out, with no channel to restrict to, there is nothing to sync
        try {
            app().syncCloud(false, null, null);
            fail();
        } catch (AuthenticationRESTException e) {
            assertEquals(Integer.valueOf(401), e.getHttpCode());
        }
        logIn();
        OrmLiteWrapper db = app().getOrmLiteWrapper();
        setOnline(false);
        try {
            app().syncCloud(false, null, null);
            fail();
        } catch (InternetUnavailableException e) {
            // offline: no call is made
        }
        setOnline(true);
        try {
            // Called online with an unknown channel name, so the request is made and the server
            // answers 404.
            app().getSyncManager().sync(null, app().getDownloadHelper(), "no-such-channel", null, null);
            fail();
        } catch (RESTException e) {
            assertEquals(Integer.valueOf(404), e.getHttpCode());
        }
        assertEquals(1, Artist.getDao(db).countOf());
        assertEquals(9, BaseModel.getDao(db, Content.class).countOf());
    }
}
