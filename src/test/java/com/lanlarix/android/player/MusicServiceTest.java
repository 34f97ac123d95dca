/*
 * Robolectric tests of the music service, driven through its media session. A browser walks the
 * root, an album and audio categories. A controller plays, pauses, seeks and skips, failed
 * requests publish error extras, a custom action toggles an album's offline mark, and the
 * foreground notification's actions drive the session. The test server starts once for the class.
 * Before each test the shadows are reset, the database is seeded, the service is started and a
 * controller is tied to its session token. After each test the service is destroyed. The service
 * answers asynchronously, so every check waits through waitFor or waitForState.
 */
package com.lanlarix.android.player;

import static com.lanlarix.android.player.PlaybackTestData.waitFor;
import static com.lanlarix.android.player.PlaybackTestData.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.lanlarix.android.player.ui.MusicPlayerActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import com.lanlarix.kit.database.model.Category;
import com.lanlarix.kit.database.model.ContentCollection;
import com.lanlarix.kit.database.model.ContentCollectionsInCategory;

import unnamed.ArgumentUtils;
import unnamed.BaseModel;

/**
 * The four playback shadows are installed for every test in the class, and setUp resets them
 * first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlaybackShadows.Session.class, PlaybackShadows.Controller.class, PlaybackShadows.Controls.class,
        PlaybackShadows.AudioOut.class})
public class MusicServiceTest {
    // All four fields are rebuilt in setUp, so no test sees another test's service or controller.
    private LanlaRixPlayerApplication app;
    private ServiceController<MusicService> serviceController;
    private MusicService service;
    private MediaControllerCompat controller;

    // One server serves the whole class. The track URI checked in the playback test points at its
    // base URL.
    @BeforeClass
    public static void startServer() throws Exception {
        PlaybackTestData.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PlaybackTestData.server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Resetting first means the service created below starts against fresh shadow state.
        PlaybackShadows.reset();
        app = (LanlaRixPlayerApplication) RuntimeEnvironment.getApplication();
        // Seeding comes before the service starts. The tests rely on the seeded artist 7, album
        // 201 and tracks 1001, 1002 and 1009.
        PlaybackTestData.seed(app);
        serviceController = PlaybackTestData.startService(app);
        service = serviceController.get();
        // The controller is built from this service's session token, so its transport calls reach
        // the service of this test.
        controller = new MediaControllerCompat(app, service.getSessionToken());
    }

    @After
    public void tearDown() {
        // Destroying the service here lets the next test start its own.
        serviceController.destroy();
    }

    @Test
    public void browserListsArtistsAtRootAndTracksOfAnAlbum() throws Exception {
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, MusicService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        // connect is asynchronous, so the root is read only after the wait sees the connection.
        browser.connect();
        waitFor("connection", browser::isConnected);
        assertEquals(ArgumentUtils.MEDIA_ID_ROOT, browser.getRoot());

        List<MediaBrowserCompat.MediaItem> artists = children(browser, browser.getRoot());
        // The seed holds one artist, so the root lists exactly one browsable item, and its extras
        // carry the artist as JSON.
        assertEquals(1, artists.size());
        assertEquals("Northern Lights", artists.get(0).getDescription().getTitle().toString());
        assertTrue(artists.get(0).isBrowsable());
        assertTrue(artists.get(0).getDescription().getExtras().getString("MEDIADESCRIPTION_EXTRA_ARTIST_JSON").contains("northern-lights"));

        // the album heads its tracks
        List<MediaBrowserCompat.MediaItem> album = children(browser, PlaybackTestData.ALBUM_MEDIA_ID);
        assertEquals(4, album.size());
        assertEquals("First Light", album.get(0).getDescription().getTitle().toString());
        // A track's media id is the album's media id, a '|' and the track id. Index 2 is track
        // 1002 because index 0 is the album item.
        assertEquals(PlaybackTestData.ALBUM_MEDIA_ID + "|1002", album.get(2).getMediaId());
        assertEquals("Frost Fair", album.get(2).getDescription().getTitle().toString());
        assertTrue(album.get(2).isPlayable());

        // an audio category lists its own albums with their tracks, and no other album
        Category category = new Category();
        // Category 801 belongs to artist 7 and is linked to album 201 through the join table.
        // Category 802 gets no link.
        category.id = 801;
        category.artistId = 7;
        BaseModel.getDao(app.getHelper(), Category.class).createOrUpdate(category);
        BaseModel.getDao(app.getHelper(), ContentCollectionsInCategory.class).create(new ContentCollectionsInCategory(
                BaseModel.getDao(app.getHelper(), ContentCollection.class).queryForId(201), category, 0));
        // 4 matches the album node above: the album item plus its three tracks.
        assertEquals(4, children(browser, "__ARTIST__/7/__CATEGORY_AUDIO__/801").size());
        assertEquals(0, children(browser, "__ARTIST__/7/__CATEGORY_AUDIO__/802").size());
    }

    // Subscribes to parentId and waits for the first onChildrenLoaded. It then unsubscribes, so a
    // later call for the same id subscribes afresh. The one-element array gives the callback a
    // flag it can set, because locals captured by the anonymous class and the lambda must be
    // effectively final.
    private static List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parentId) throws Exception {
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        boolean[] loaded = {false};
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                result.addAll(children);
                loaded[0] = true;
            }
        });
        waitFor("children of " + parentId, () -> loaded[0]);
        browser.unsubscribe(parentId);
        return result;
    }

    @Test
    public void playsPickedTrackOfItsAlbumAndFollowsTransportControls() throws Exception {
        MediaControllerCompat.TransportControls controls = controller.getTransportControls();
        // Media id album|1001 picks track 1001 within the album. The skips below then move through
        // the album's tracks in order.
        controls.playFromMediaId(PlaybackTestData.ALBUM_MEDIA_ID + "|1001", null);
        waitForState(controller, PlaybackStateCompat.STATE_PLAYING);
        MediaMetadataCompat metadata = controller.getMetadata();
        assertEquals("Snowline", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Northern Lights", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("First Light", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        // The URI is the test server's base URL plus the track's path, so the audio is fetched
        // from the local server.
        assertEquals(PlaybackTestData.server.getBaseUrl() + "media/tracks/1001.wav", metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
        assertEquals(Boolean.TRUE, ArgumentUtils.isOnlineTrack(metadata));
        // first of the album: next only
        assertEquals(PlaybackStateCompat.ACTION_SKIP_TO_NEXT, controller.getPlaybackState().getActions()
                & (PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));

        controls.pause();
        waitForState(controller, PlaybackStateCompat.STATE_PAUSED);
        controls.play();
        waitForState(controller, PlaybackStateCompat.STATE_PLAYING);
        // The wait checks for a position of at least 2500 rather than exactly 2500, since playback
        // keeps advancing after the seek.
        controls.seekTo(2500);
        waitFor("seek", () -> controller.getPlaybackState().getPosition() >= 2500);

        // In the album, 1001 is followed by 1002, so next brings up its title.
        controls.skipToNext();
        waitFor("next track", () -> "Frost Fair".equals(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
        waitForState(controller, PlaybackStateCompat.STATE_PLAYING);
        assertEquals(PlaybackTestData.ALBUM_MEDIA_ID + "|1002", controller.getMetadata().getDescription().getMediaId());
        // Previous, right after the skip, goes back to 1001.
        controls.skipToPrevious();
        waitFor("previous track", () -> "Snowline".equals(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
        waitForState(controller, PlaybackStateCompat.STATE_PLAYING);

        controls.stop();
        waitForState(controller, PlaybackStateCompat.STATE_STOPPED);
    }

    @Test
    public void failedPlaybackPublishesErrorWithRequestSourceAndMessage() throws Exception {
        Bundle extras = new Bundle();
        // The request source goes in with the request and is expected back in the error state's
        // extras.
        extras.putString("MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE", "MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE_VALUE_UI_LIST_CLICK");
        // the server has no audio for this track
        controller.getTransportControls().playFromMediaId("__ARTIST__/7|1009", extras);
        // Track 1009 is in the database, so its error is the playback failure rather than the
        // not-found string checked below.
        waitForState(controller, PlaybackStateCompat.STATE_ERROR);
        Bundle errorExtras = controller.getPlaybackState().getExtras();
        assertEquals("MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE_VALUE_UI_LIST_CLICK", errorExtras.getString("MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE"));
        assertEquals(R.string.error_playback_failed, errorExtras.getInt("PLAYBACK_STATE_EXTRA_ERROR_STRING_RES_ID"));

        // a track that is not in the database
        controller.getTransportControls().playFromMediaId("__ARTIST__/7|4242", null);
        // The wait keys on the string resource, not the state, because the session is already in
        // STATE_ERROR from the first request.
        waitFor("not-found error", () -> controller.getPlaybackState().getExtras().getInt("PLAYBACK_STATE_EXTRA_ERROR_STRING_RES_ID") == R.string.error_track_not_found);
        assertEquals(PlaybackStateCompat.STATE_ERROR, controller.getPlaybackState().getState());
    }

    @Test
    public void offlineActionMarksTheAlbum() throws Exception {
        Bundle extras = new Bundle();
        // The action names the album by its media id, and the mark lands on collection 201, which
        // that media id stands for.
        extras.putString("CUSTOM_ACTION_BUNDLE_KEY_CONTEXTUAL_MEDIA_ID", PlaybackTestData.ALBUM_MEDIA_ID);
        extras.putString("CUSTOM_ACTION_BUNDLE_KEY_TITLE", "First Light");
        extras.putBoolean("CUSTOM_ACTION_BUNDLE_KEY_REQUEST_OFFLINE", true);
        controller.getTransportControls().sendCustomAction("com.lanlarix.android.player.offline", extras);
        // The mark is read back from the database, and the wait covers the service handling the
        // action asynchronously.
        waitFor("offline mark", () -> Boolean.TRUE.equals(BaseModel.getDao(app.getHelper(), ContentCollection.class).queryForId(201).getOfflineSyncRequested()));
        // The same bundle is sent again with the flag false. Waiting for Boolean.FALSE, not null,
        // shows the flag is written false rather than removed.
        extras.putBoolean("CUSTOM_ACTION_BUNDLE_KEY_REQUEST_OFFLINE", false);
        controller.getTransportControls().sendCustomAction("com.lanlarix.android.player.offline", extras);
        waitFor("offline mark cleared", () -> Boolean.FALSE.equals(BaseModel.getDao(app.getHelper(), ContentCollection.class).queryForId(201).getOfflineSyncRequested()));
    }

    @Test
    public void notificationShowsTrackAndItsActionsControlTheSession() throws Exception {
        controller.getTransportControls().playFromMediaId(PlaybackTestData.ALBUM_MEDIA_ID + "|1002", null);
        waitForState(controller, PlaybackStateCompat.STATE_PLAYING);
        // The foreground notification may come after the state turns to playing, so the test waits
        // for it.
        waitFor("notification", () -> shadowOf(service).getLastForegroundNotification() != null);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Frost Fair", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        // The content intent opens the player activity and asks it to start full screen.
        assertEquals(MusicPlayerActivity.class.getName(), content.getComponent().getClassName());
        assertTrue(content.getBooleanExtra("com.lanlarix.android.player.EXTRA_START_FULLSCREEN", false));

        // prev, pause, next while playing
        notification.actions[1].actionIntent.send();
        waitForState(controller, PlaybackStateCompat.STATE_PAUSED);
        // After the pause, the notification is fetched again from the notification manager under
        // id 412, and its action at index 1 resumes playback.
        notification = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(412);
        notification.actions[1].actionIntent.send();
        waitForState(controller, PlaybackStateCompat.STATE_PLAYING);
        // Next from 1002 brings up the album's third track.
        notification.actions[2].actionIntent.send();
        waitFor("next track", () -> "Long Night".equals(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
        // Action 0 steps back to 1002.
        notification.actions[0].actionIntent.send();
        waitFor("previous track", () -> "Frost Fair".equals(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
    }
}
