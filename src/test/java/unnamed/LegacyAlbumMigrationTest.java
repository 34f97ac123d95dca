/*
 * Gives the catalogue a second channel copied from the first, fills a legacy Album table with one
 * offline-requested album per channel, then signs in and waits for the sync. The assertions check
 * that both offline flags now sit on ContentCollection rows with the same ids and that the Album
 * table is gone. Albums on two channels show the copy is not limited to one channel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.FeedTestSupport.waitFor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.j256.ormlite.table.TableUtils;
import com.lanlarix.android.player.ClosesWindows;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.kit.database.model.Album;
import com.lanlarix.kit.database.model.ContentCollection;
import com.lanlarix.stub.ApiServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sync on an older install: the legacy album table's offline flags, for a user of two channels. */
@RunWith(RobolectricTestRunner.class)
public class LegacyAlbumMigrationTest {
    @Rule
    public final ClosesWindows windows = new ClosesWindows();

    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        JsonObject catalogue = FeedTestSupport.catalogue();
        // a second channel, 8, whose albums are 251 and 252
        JsonObject second = catalogue.getAsJsonArray("channels").get(0).getAsJsonObject().deepCopy();
        second.addProperty("id", 8);
        second.addProperty("cleanName", "second-channel");
        JsonArray albums = second.getAsJsonArray("albums");
        for (int i = 0; i < albums.size(); i++) {
            // Albums are renumbered from 251, so a two-album channel gets 251 and 252; 251 matches
            // the legacy row created in the test.
            albums.get(i).getAsJsonObject().addProperty("id", 251 + i);
        }
        catalogue.getAsJsonArray("channels").add(second);
        server = new ApiServer(0, catalogue).start();
        System.setProperty("lanlarix.api.base_url", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void offlineAlbumsOfEveryChannelAreCopiedBeforeTheTableGoes() throws Exception {
        LanlaRixPlayerApplication app = LanlaRixPlayerApplication.getInstance();
        OrmLiteWrapper db = app.getOrmLiteWrapper();
        // The table is created by hand before any sync, as an older install would have it; the
        // sync must read it and then drop it.
        TableUtils.createTable(Album.getDao(db));
        // Each pair is {album id, artist id}: album 201 on channel 7 and album 251 on channel 8.
        for (int[] idAndArtist : new int[][] {{201, 7}, {251, 8}}) {
            Album album = new Album();
            album.id = idAndArtist[0];
            album.artistId = idAndArtist[1];
            album.offlineSyncRequested = true;
            Album.getDao(db).create(album);
        }
        app.getApiClientManager().login("legacy@example.com", "secret").toBlocking().first();
        app.onLoggedIn();
        // The wait also needs channel 8 in getBundleAccessTypes, so the assertions run only after
        // the second channel's data has arrived.
        waitFor("the sync", () -> app.getSyncManager().isSyncComplete() && app.getBundleAccessTypes().containsKey(8));

        assertEquals(Boolean.TRUE, BaseModel.getDao(db, ContentCollection.class).queryForId(201).getOfflineSyncRequested());
        assertEquals(Boolean.TRUE, BaseModel.getDao(db, ContentCollection.class).queryForId(251).getOfflineSyncRequested());
        assertFalse(Album.getDao(db).isTableExists());
    }
}
