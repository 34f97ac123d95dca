/*
 * Robolectric tests of an app restricted to one channel through a system property. The stub server
 * URL and that property are set once before the tests run and cleared afterwards, so each test's
 * application starts restricted. The first test binds the media service, waits for the channel's
 * catalogue to sync without a login, then launches the main activity and waits for the channel
 * fragment of artist 7. The second logs out and waits for a new sync manager to finish syncing
 * again. After each test the static sync lock is polled until it is free.
 */
package com.lanlarix.android.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.lanlarix.android.player.ClosesWindows;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.MusicService;
import com.lanlarix.android.player.R;
import com.lanlarix.kit.database.model.Artist;
import com.lanlarix.stub.ApiServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.locks.ReentrantLock;

import unnamed.ApiClientManager;
import unnamed.ChannelFragment;
import unnamed.SyncManager;

/** A single-channel build (the restrict-to-channel setting) starts on its channel. */
@RunWith(RobolectricTestRunner.class)
public class SingleChannelStartTest {
    @Rule
    public final ClosesWindows windows = new ClosesWindows();

    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ApiServer(0).start();
        // The base URL comes from the started server, so the API client is pointed at whatever
        // port the server bound.
        System.setProperty(ApiClientManager.PROPERTY_API_BASE_URL, server.getBaseUrl());
        System.setProperty(LanlaRixPlayerApplication.PROPERTY_RESTRICT_TO_CHANNEL, "northern-lights");
    }

    @AfterClass
    public static void stopServer() {
        // Both properties are cleared so that later test classes in the same JVM do not inherit
        // the restriction or this server's URL.
        System.clearProperty(LanlaRixPlayerApplication.PROPERTY_RESTRICT_TO_CHANNEL);
        System.clearProperty(ApiClientManager.PROPERTY_API_BASE_URL);
        server.stop();
    }

    @Test
    public void startsOnTheChannelItIsRestrictedTo() throws Exception {
        LanlaRixPlayerApplication app = (LanlaRixPlayerApplication) RuntimeEnvironment.getApplication();
        // With the restriction set, the app reports that it is not the platform app.
        assertFalse(app.isPlatformApp());
        MusicService service = Robolectric.setupService(MusicService.class);
        // Registers this in-process service's binder for bindService, so the activity's media
        // browser connects to it instead of failing to bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent("android.media.browse.MediaBrowserService")));
        // without a login the app syncs the channel's catalogue at its start
        MusicPlayerActivityStartTest.await(() -> Artist.getDao(app.getHelper()).countOf() > 0);

        // Launched with the package's launch intent, as from the home screen; the channel fragment
        // replaces the container's content only after startup, hence the wait.
        MusicPlayerActivity activity = Robolectric.buildActivity(MusicPlayerActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        MusicPlayerActivityStartTest.await(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_container) instanceof ChannelFragment);
        ChannelFragment channel = (ChannelFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        // 7 is the id of the restricted channel's artist, the same id CatalogueSyncTest reads with
        // the clean name northern-lights.
        assertEquals(Integer.valueOf(7), channel.getArtistId());
    }

    /** A logout empties the database (as Settings' logout does); the channel's catalogue is synced into the new one. */
    @Test
    public void logoutSyncsTheChannelAgain() throws Exception {
        LanlaRixPlayerApplication app = (LanlaRixPlayerApplication) RuntimeEnvironment.getApplication();
        MusicPlayerActivityStartTest.await(() -> Artist.getDao(app.getHelper()).countOf() > 0);
        SyncManager before = app.getSyncManager();
        app.logout(true, "user logged out from settings");
        // logout replaces the SyncManager, so the wait first checks identity against the old one;
        // isSyncComplete alone could pass on the old, finished manager.
        MusicPlayerActivityStartTest.await(() -> app.getSyncManager() != before && app.getSyncManager().isSyncComplete());
        assertTrue(Artist.getDao(app.getHelper()).countOf() > 0);
    }

    /** A sync still running would hold the process-wide sync lock, and the next test's app would then sync nothing. */
    @After
    public void waitForTheSyncToEnd() throws Exception {
        // requestLock is a private static field, so it is read by reflection; the test polls
        // isLocked until whichever thread holds the lock releases it.
        ReentrantLock syncLock = ReflectionHelpers.getStaticField(SyncManager.class, "requestLock");
        MusicPlayerActivityStartTest.await(() -> !syncLock.isLocked());
    }
}
