/*
 * Checks how MusicPlayerActivity starts and what the start depends on, against an ApiServer
 * started once for the class. Before each test, bindMusicService registers a new MusicService
 * binder so every launch can connect its media browser. launch builds the activity through setup,
 * and await polls the main looper until a condition holds. The tests cover the My passes list
 * before and after a login and sync, its reload when the player returns, the login requested by a
 * locked item, theme recreation, a search intent, and how subscription checks answer. logInAndSync
 * signs in through the ApiClientManager directly, not through the login screen.
 */
package com.lanlarix.android.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaController;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlarix.android.player.ClosesWindows;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.MusicService;
import com.lanlarix.android.player.R;
import com.lanlarix.stub.ApiServer;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import unnamed.ApiClientManager;
import unnamed.ChannelFragment;
import unnamed.MyArtistsFragment;

/** The start: the launcher intent, the root screen, and the rules the start rests on. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerActivityStartTest {
    @Rule
    public final ClosesWindows windows = new ClosesWindows();

    /**
     * Static so that the BeforeClass and AfterClass methods share one server for the class.
     */
    private static ApiServer server;
    private LanlaRixPlayerApplication app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ApiServer(0).start();
        System.setProperty(ApiClientManager.PROPERTY_API_BASE_URL, server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        // Clearing the property keeps later test classes from reading this class's server address
        // after the server stops.
        System.clearProperty(ApiClientManager.PROPERTY_API_BASE_URL);
        server.stop();
    }

    @Before
    public void bindMusicService() {
        app = (LanlaRixPlayerApplication) RuntimeEnvironment.getApplication();
        MusicService service = Robolectric.setupService(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent("android.media.browse.MediaBrowserService")));
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before the clock, so a condition that already holds skips the
        // loop; otherwise each round runs the main-looper work that is due, then sleeps 50 ms of
        // real time, for at most 30 s.
        for (long end = System.currentTimeMillis() + 30000; !condition.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle and check follow the loop, so a timeout fails with "timed out", while a
        // condition met during this final idle still passes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.call());
    }

    private ActivityController<MusicPlayerActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup();
    }

    private Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private void logInAndSync(String email) throws Exception {
        // Blocks until the login call returns; onLoggedIn then starts the post-login work, so
        // await waits for a user uid and at least one bundle access type before the test
        // continues.
        app.getApiClientManager().login(email, "pw").toBlocking().first();
        app.onLoggedIn();
        await(() -> app.getUserUid() != null && app.getBundleAccessTypes() != null && !app.getBundleAccessTypes().isEmpty());
    }

    private static Fragment mainFragment(MusicPlayerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    private static RecyclerView passesList(MusicPlayerActivity activity) {
        RecyclerView list = mainFragment(activity).getView().findViewById(R.id.list_view);
        // Plain ints used as measure specs have mode bits 0, which is UNSPECIFIED, with sizes 1000
        // and 2000; the layout pass then lets the RecyclerView create and bind the row views that
        // getChildAt reads.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    @Test
    public void launcherShowsMyPassesThenLoginSyncListsChannelThatOpensAndBackReturns() throws Exception {
        // The rest of the test relies on the platform-app start, so this check fails first if it
        // does not hold.
        assertTrue(app.isPlatformApp());
        MusicPlayerActivity empty = launch(launcherIntent()).get();
        await(() -> empty.getMediaBrowser().isConnected() && mainFragment(empty) instanceof MyArtistsFragment);
        // before any sync: no channel row, only the actions row
        assertEquals(1, passesList(empty).getAdapter().getItemCount());

        logInAndSync("start@example.com");
        // the next start lists the synced channel
        MusicPlayerActivity activity = launch(launcherIntent()).get();
        // After the sync there are two rows, and the channel row comes first, at child 0.
        await(() -> mainFragment(activity) instanceof MyArtistsFragment && passesList(activity).getAdapter().getItemCount() == 2);
        RecyclerView list = passesList(activity);
        assertEquals("Northern Lights", ((TextView) list.getChildAt(0).findViewById(R.id.primary_text)).getText().toString());
        assertEquals("Northern Lights play quiet songs about long winters.",
                ((TextView) list.getChildAt(0).findViewById(R.id.secondary_text)).getText().toString());

        // Opening a channel adds exactly one back-stack entry, and the back press pops it instead
        // of finishing the activity.
        list.getChildAt(0).performClick();
        await(() -> mainFragment(activity) instanceof ChannelFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        await(() -> mainFragment(activity) instanceof MyArtistsFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void myPassesReloadWhenThePlayerComesBackAfterALogin() throws Exception {
        ActivityController<MusicPlayerActivity> c = launch(launcherIntent());
        MusicPlayerActivity player = c.get();
        await(() -> player.getMediaBrowser().isConnected() && mainFragment(player) instanceof MyArtistsFragment);
        assertEquals(1, passesList(player).getAdapter().getItemCount());

        // pause and stop send the activity to the background before the login; restart and resume
        // bring back the same instance, which must then reload to two rows without a new launch.
        c.pause().stop();
        logInAndSync("return@example.com");
        c.restart().resume();
        await(() -> passesList(player).getAdapter().getItemCount() == 2);
        assertEquals("Northern Lights", ((TextView) passesList(player).getChildAt(0).findViewById(R.id.primary_text)).getText().toString());
    }

    @Test
    public void afterALoginAskedForByALockedItemThePlayerOffersTheChannelsPasses() throws Exception {
        MusicPlayerActivity player = launch(launcherIntent()).get();
        // 7 is the seeded artist's id, and the locked-item click starts the login screen for a
        // result.
        app.onLockedItemClicked(player.findViewById(android.R.id.content), 7);
        Intent login = shadowOf(player).getNextStartedActivityForResult().intent;
        LoginSignupSyncActivity loginScreen = Robolectric.buildActivity(LoginSignupSyncActivity.class, login).setup().get();
        ((EditText) loginScreen.findViewById(R.id.login_email)).setText("locked@example.com");
        ((EditText) loginScreen.findViewById(R.id.login_password)).setText("pw");
        // Calls the click handler directly with a null view instead of clicking the button.
        loginScreen.onLoginClicked(null);
        await(() -> loginScreen.isFinishing() && app.getUserUid() != null);

        // Robolectric does not pass results between activities by itself, so the login screen's
        // result code and data are handed to the player here.
        shadowOf(player).receiveResult(login, shadowOf(loginScreen).getResultCode(), shadowOf(loginScreen).getResultIntent());
        // peek leaves the intent in the queue, so getNextStartedActivity can then read and check
        // it.
        await(() -> shadowOf(player).peekNextStartedActivity() != null);
        assertEquals(SubscribeActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void themeIsAppliedOnceAndAChangeRecreatesTheActivityOnce() throws Exception {
        ActivityController<MusicPlayerActivity> c = launch(launcherIntent());
        MusicPlayerActivity first = c.get();
        // A pause and resume must not recreate the activity, so the same instance is expected
        // afterwards.
        c.pause().resume();
        assertSame(first, c.get());
        assertEquals(Integer.valueOf(R.style.AppTheme), first.getLastSetThemeId());

        app.applyTheme(first, LanlaRixPlayerApplication.THEME_DARK);
        // The recreation is posted, so it happens only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        MusicPlayerActivity recreated = c.get();
        assertNotSame(first, recreated);
        assertEquals(Integer.valueOf(R.style.AppTheme_Dark), recreated.getLastSetThemeId());
        // After the recreation, another pause and resume keeps the new instance, which shows that
        // one theme change recreates the activity only once.
        c.pause().resume();
        assertSame(recreated, c.get());
    }

    /** Robolectric has no media session service: this records what reaches the session. */
    @Implements(MediaController.TransportControls.class)
    public static class SearchControls {
        /**
         * Static, so every instance of the shadow writes the same field, and the test clears it
         * before launching.
         */
        static String query;

        @Implementation
        protected void playFromSearch(String q, Bundle extras) {
            query = q;
        }
    }

    @Test
    @Config(shadows = SearchControls.class)
    public void playFromSearchIntentSendsItsQueryOnceConnected() throws Exception {
        SearchControls.query = null;
        Intent search = new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH").putExtra("query", "Frost Fair");
        MusicPlayerActivity activity = launch(search).get();
        // await returns only after the browser has connected, and by then the query should have
        // reached the transport controls.
        await(() -> activity.getMediaBrowser().isConnected() && mainFragment(activity) instanceof MyArtistsFragment);
        assertEquals("Frost Fair", SearchControls.query);
    }

    @Test
    public void accessChecksAnswerFromTheUsersSubscriptionsOnly() throws Exception {
        // Before any login, every check answers false.
        assertFalse(app.isSubscribed(7, Arrays.asList("nl-vip")));
        logInAndSync("access@example.com");
        // After the sync, the free and members bundles pass and the VIP bundle does not, while a
        // check with no bundle list counts artist 7 as not subscribed.
        assertFalse(app.isSubscribed(7));
        assertFalse(app.isSubscribed(7, Arrays.asList("nl-vip")));
        assertTrue(app.isSubscribed(7, Arrays.asList("nl-free")));
        assertTrue(app.isSubscribed(7, Arrays.asList("nl-members")));
        assertFalse(app.hasPurchasedBundles());

        // The grant changes only the server; recordSubscription reloads the subscription into the
        // app on a separate thread, which is joined so it finishes before the asserts run.
        server.grantSubscription("access@example.com", 7, "nl-vip");
        Thread reload = new Thread(() -> app.recordSubscription(7));
        reload.start();
        reload.join();
        assertTrue(app.isSubscribed(7));
        assertTrue(app.isSubscribed(7, Arrays.asList("nl-vip")));

        // Dropping authentication makes every check false again, including the members bundle that
        // passed before.
        app.setAuthenticated(false, "test");
        assertFalse(app.isSubscribed(7, Arrays.asList("nl-vip")));
        assertFalse(app.isSubscribed(7, Arrays.asList("nl-members")));
    }
}
