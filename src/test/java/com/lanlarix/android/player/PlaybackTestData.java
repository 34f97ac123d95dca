/*
 * Prepares what the playback tests share: an ApiServer whose base URL goes into the
 * lanlarix.api.base_url system property, database rows for one artist with its album and tracks, a
 * MusicService that the app's binds reach, and polling helpers that drive the main looper until a
 * condition holds. startServer has to run before seed, because seed builds each track's media URL
 * from server's base URL. After seeding, a test starts the service and then uses waitFor or
 * waitForState to let ExoPlayer, the server and the main looper reach the expected state.
 */
package com.lanlarix.android.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.media.MediaBrowserServiceCompat;


import com.lanlarix.kit.database.model.Artist;
import com.lanlarix.kit.database.model.Content;
import com.lanlarix.kit.database.model.ContentCollection;
import com.lanlarix.kit.database.model.ContentInCollection;
import com.lanlarix.stub.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.concurrent.Callable;

import unnamed.BaseModel;
import unnamed.OrmLiteWrapper;

/** The stand-in server and one album of the catalogue in the app's database, for the playback tests. */
final class PlaybackTestData {
    /**
     * Media id of album 201 under artist 7; the tests append "|" and a track id to pick one of its
     * tracks.
     */
    static final String ALBUM_MEDIA_ID = "__ARTIST__/7/__ALBUM__/201";
    static ApiServer server;

    static void startServer() throws Exception {
        server = new ApiServer(0).start();
        // Set as a system property so that the app reads this server's address.
        System.setProperty("lanlarix.api.base_url", server.getBaseUrl());
    }

    /** Artist 7 with album 201 of tracks 1001-1003 as the sync stores them; track 1009 has no audio on the server. */
    static void seed(LanlaRixPlayerApplication app) throws Exception {
        OrmLiteWrapper db = app.getHelper();
        Artist artist = new Artist();
        artist.id = 7;
        artist.name = "Northern Lights";
        artist.cleanName = "northern-lights";
        artist.themeColorHEXCode = "#3F51B5";
        BaseModel.getDao(db, Artist.class).createOrUpdate(artist);
        ContentCollection album = new ContentCollection(201, "First Light", null);
        album.setArtistId(7);
        album.setContentType('A');
        BaseModel.getDao(db, ContentCollection.class).createOrUpdate(album);
        String[] titles = {"Snowline", "Frost Fair", "Long Night"};
        for (int i = 0; i < titles.length; i++) {
            // Ids run 1001 to 1003 in title order, and each URL names the track's own id, so 1002
            // is Frost Fair.
            Content track = track(1001 + i, titles[i], server.getBaseUrl() + "media/tracks/" + (1001 + i) + ".wav");
            BaseModel.getDao(db, Content.class).createOrUpdate(track);
            // Links the track to the album at position i, from 0 to 2, which fixes the album's
            // order: Snowline first, Long Night last.
            BaseModel.getDao(db, ContentInCollection.class).create(new ContentInCollection(track, album, i));
        }
        // Stored without a ContentInCollection row, so within this seed track 1009 belongs to no
        // album, and its URL uses 9999 rather than its own id.
        BaseModel.getDao(db, Content.class).createOrUpdate(track(1009, "Lost Song", server.getBaseUrl() + "media/tracks/9999.wav"));
    }

    private static Content track(int id, String title, String url) {
        Content track = new Content();
        track.setId(id);
        track.setArtistId(7);
        track.setTitle(title);
        track.setPerformerNamesString("Northern Lights");
        track.setContentType('A');
        track.setDuration(5);
        track.setMediaUrl(url);
        return track;
    }

    /** Creates the service and lets the app's media browsers bind to it. */
    static ServiceController<MusicService> startService(LanlaRixPlayerApplication app) {
        Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE);
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, intent).create();
        // Robolectric does not start a service for bindService by itself, so the binder this
        // service returns for the browser interface is registered under MusicService's component,
        // and the app's binds connect to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.get().onBind(intent));
        return service;
    }

    static void waitForState(MediaControllerCompat controller, int state) throws Exception {
        // Checks for a null state first, because the controller has no playback state until the
        // session publishes one.
        waitFor("state " + state, () -> controller.getPlaybackState() != null && controller.getPlaybackState().getState() == state);
    }

    /** Runs the main looper (advancing its clock) until the condition holds; ExoPlayer and the server work on their own threads. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The 30 s limit is wall time, separate from the looper clock that idleFor moves forward.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each round moves the looper clock forward by 20 ms and runs the work that is due,
            // then sleeps 5 ms of real time so work on other threads can advance; if the condition
            // never holds, the wait ends in an AssertionError.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }
}
