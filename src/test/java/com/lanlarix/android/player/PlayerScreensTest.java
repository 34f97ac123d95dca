/*
 * Drives the player screens end to end against the seeded album. Each test builds
 * MusicPlayerActivity, waits for its MediaControllerCompat, starts playback through transport
 * controls or a search intent, and checks what the mini player, the error dialog, the notification
 * and the full-screen player show. The PlaybackShadows listed in the Config let those controls
 * reach MusicService's session and let audio advance with the looper clock. Before each test,
 * setUp clears the shadows' static state, seeds the database and creates the service; tearDown
 * destroys the service, and one ApiServer runs for the whole class.
 */
package com.lanlarix.android.player;

import static com.lanlarix.android.player.PlaybackTestData.waitFor;
import static com.lanlarix.android.player.PlaybackTestData.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import com.lanlarix.android.player.ui.FullScreenPlayerActivity;
import com.lanlarix.android.player.ui.MusicPlayerActivity;

import org.junit.After;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import unnamed.MiniPlayerBaseActivity;
import unnamed.MiniPlayerFragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlaybackShadows.Session.class, PlaybackShadows.Controller.class, PlaybackShadows.Controls.class,
        PlaybackShadows.AudioOut.class})
public class PlayerScreensTest {
    @Rule
    public final ClosesWindows windows = new ClosesWindows();

    private ServiceController<MusicService> serviceController;
    private MusicService service;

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
        // Clears the callback, metadata and controller list left by the previous test's session,
        // so this test's controllers bind only to the new one.
        PlaybackShadows.reset();
        LanlaRixPlayerApplication app = (LanlaRixPlayerApplication) RuntimeEnvironment.getApplication();
        PlaybackTestData.seed(app);
        serviceController = PlaybackTestData.startService(app);
        service = serviceController.get();
    }

    private static MediaControllerCompat connectedController(MusicPlayerActivity activity) throws Exception {
        // The activity connects its media browser asynchronously, and getMediaController returns
        // null until that connection is made.
        waitFor("media controller", () -> MediaControllerCompat.getMediaController(activity) != null);
        return MediaControllerCompat.getMediaController(activity);
    }

    /** Picks a track as a track list does. */
    private static void pick(MediaControllerCompat controller, String mediaId) {
        Bundle extras = new Bundle();
        // Marks the request as a list click in the extras that the session callback receives with
        // playFromMediaId.
        extras.putString("MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE", "MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE_VALUE_UI_LIST_CLICK");
        controller.getTransportControls().playFromMediaId(mediaId, extras);
    }

    @After
    public void tearDown() {
        // Destroying the service between tests ends the session whose callback the shadows still
        // hold.
        serviceController.destroy();
    }

    @Test
    public void miniPlayerShowsPickedTrackAndTogglesPlayPause() throws Exception {
        MusicPlayerActivity activity = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        MediaControllerCompat controller = connectedController(activity);
        // 1001 is Snowline, the first track of the album.
        pick(controller, PlaybackTestData.ALBUM_MEDIA_ID + "|1001");
        waitForState(controller, PlaybackStateCompat.STATE_PLAYING);
        // findInstance is called twice because the fragment may not exist yet; when it does, the
        // second call reads the same fragment.
        waitFor("mini player", () -> MiniPlayerFragment.findInstance(activity) != null && MiniPlayerFragment.findInstance(activity).isVisible());

        View mini = MiniPlayerFragment.findInstance(activity).getView();
        // The title is polled rather than asserted at once, because metadata reaches the fragment
        // through the controller after playback starts; the artist line is expected to arrive in
        // the same update.
        waitFor("mini player title", () -> "Snowline".equals(((TextView) mini.findViewById(R.id.title)).getText().toString()));
        assertEquals("Northern Lights", ((TextView) mini.findViewById(R.id.artist)).getText().toString());
        View playPause = mini.findViewById(R.id.play_pause);
        // While playing, the button is described as Pause; a click pauses the session, and the
        // description changes to Play only once the new state reaches the fragment.
        assertEquals("Pause", playPause.getContentDescription());
        playPause.performClick();
        waitForState(controller, PlaybackStateCompat.STATE_PAUSED);
        waitFor("play button", () -> "Play".equals(playPause.getContentDescription()));
        playPause.performClick();
        waitForState(controller, PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void failedPickShowsErrorDialog() throws Exception {
        MusicPlayerActivity activity = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        MediaControllerCompat controller = connectedController(activity);
        // The id has no album segment, and track 1009 has no album row and no audio behind its
        // URL, so playback is expected to end in STATE_ERROR.
        pick(controller, "__ARTIST__/7|1009");
        waitForState(controller, PlaybackStateCompat.STATE_ERROR);
        // The dialog is found by its tag, so this string must match the tag the activity uses when
        // it shows the dialog.
        waitFor("error dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("dialogFragmentPlaybackError") != null);
        MiniPlayerBaseActivity.PlaybackErrorDialogFragment dialog = (MiniPlayerBaseActivity.PlaybackErrorDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("dialogFragmentPlaybackError");
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.error_playback_failed), message.getText().toString());
    }

    @Test
    public void playFromSearchIntentPlaysTheNamedTrack() throws Exception {
        // The intent carries only a query and no pick is made, so the playing state must come from
        // the search alone; of the seeded titles, only Frost Fair contains "frost" when case is
        // ignored.
        Intent search = new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH").putExtra("query", "frost");
        MusicPlayerActivity activity = Robolectric.buildActivity(MusicPlayerActivity.class, search).setup().get();
        MediaControllerCompat controller = connectedController(activity);
        waitForState(controller, PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Frost Fair", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    @Test
    public void notificationTapOpensFullScreenPlayer() throws Exception {
        ActivityController<MusicPlayerActivity> main = Robolectric.buildActivity(MusicPlayerActivity.class).setup();
        MediaControllerCompat controller = connectedController(main.get());
        // 1002 is Frost Fair, second in the album, so the later skip to the previous track lands
        // on Snowline.
        pick(controller, PlaybackTestData.ALBUM_MEDIA_ID + "|1002");
        waitForState(controller, PlaybackStateCompat.STATE_PLAYING);
        // The foreground notification appears only after playback starts, so it is polled.
        waitFor("notification", () -> shadowOf(service).getLastForegroundNotification() != null);
        Notification notification = shadowOf(service).getLastForegroundNotification();

        // the launcher activity is on top, so the tap arrives as a new intent
        main.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        // The main activity forwards the tap by starting the full-screen player, and
        // getNextStartedActivity takes that intent off the queue.
        Intent fullScreen = shadowOf(main.get()).getNextStartedActivity();
        assertNotNull(fullScreen);
        assertEquals(FullScreenPlayerActivity.class.getName(), fullScreen.getComponent().getClassName());

        FullScreenPlayerActivity player = Robolectric.buildActivity(FullScreenPlayerActivity.class, fullScreen).setup().get();
        // the title comes with the intent, before the player's own connection
        assertEquals("Frost Fair", ((TextView) player.findViewById(R.id.line1)).getText().toString());
        // line2 is checked only after the player has its own controller, because unlike the title
        // it does not come with the intent.
        waitFor("player controls", () -> MediaControllerCompat.getMediaController(player) != null);
        assertEquals("Northern Lights", ((TextView) player.findViewById(R.id.line2)).getText().toString());
        player.findViewById(R.id.play_pause).performClick();
        // The pause is observed on the main activity's controller, which shares the session with
        // the player's controller.
        waitForState(controller, PlaybackStateCompat.STATE_PAUSED);
        // Going to the previous track from position 1 reaches position 0, Snowline.
        player.findViewById(R.id.prev).performClick();
        waitFor("previous track", () -> "Snowline".equals(((TextView) player.findViewById(R.id.line1)).getText().toString()));
    }
}
