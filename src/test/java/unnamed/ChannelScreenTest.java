/*
 * Robolectric UI tests of the channel screen, opened from the player's root list and served by a
 * local ApiServer started once for the class, whose served channel gets empty album lists in its
 * categories. Most tests log in and sync the catalogue with a connected Wi-Fi network reported,
 * bind MusicService, and launch MusicPlayerActivity. They then drive taps, tab choices and search
 * through shared static helpers that poll with waitFor until the UI settles. Playback requests are
 * caught by the Controls shadow in the static played list, which clearPlayed empties before every
 * test. The last test runs the search loaders' queries straight against the synced database, with
 * no activity.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.FeedTestSupport.findText;
import static unnamed.FeedTestSupport.idle;
import static unnamed.FeedTestSupport.tap;
import static unnamed.FeedTestSupport.waitFor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.media.MediaBrowserServiceCompat;

import com.google.android.material.tabs.TabLayout;
import com.lanlarix.android.player.ClosesWindows;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.MusicService;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.MusicPlayerActivity;
import com.lanlarix.stub.ApiServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Registering Controls as a shadow for the whole class replaces the framework's playFromMediaId,
 * so a tap that would start playback adds an entry to played instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChannelScreenTest.Controls.class)
public class ChannelScreenTest {
    @Rule
    public final ClosesWindows windows = new ClosesWindows();

    /**
     * This is static so the shadow's method can reach it without a test instance; it outlives
     * single tests, hence clearPlayed.
     */
    static final List<String> played = new ArrayList<>();

    /** Robolectric has no media session service: records what the app asks the session to play. */
    @Implements(android.media.session.MediaController.TransportControls.class)
    public static class Controls {
        @Implementation
        protected void playFromMediaId(String mediaId, android.os.Bundle extras) {
            // Each entry joins the media id and the request-source extra with one space, the shape
            // the tests' expected strings use.
            played.add(mediaId + " " + extras.getString("MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE"));
        }
    }

    /**
     * Shared by all tests in the class: startServer sets it and stopServer stops it.
     */
    static ApiServer server;

    @org.junit.Before
    public void clearPlayed() {
        // Without this, a request recorded in an earlier test would show up in the next test's
        // assertions.
        played.clear();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // no audio categories: the Audio tab is the albums-and-tracks stream
        server = FeedTestSupport.startServer(channel -> {
            // JsonObject.add replaces an existing member of the same name, so any albumIds the
            // served channel had is emptied.
            for (com.google.gson.JsonElement c : channel.getAsJsonArray("categories")) {
                c.getAsJsonObject().add("albumIds", new com.google.gson.JsonArray());
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Order matters here: the network is faked first, then the login must finish before the sync
     * starts, and the method returns only once the sync manager reports completion.
     */
    static LanlaRixPlayerApplication syncCatalogue() throws Exception {
        LanlaRixPlayerApplication app = LanlaRixPlayerApplication.getInstance();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadowed ConnectivityManager now reports a connected Wi-Fi network to any code in
        // the app that checks connectivity.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // toBlocking().first() waits on this thread until the login observable emits, so the sync
        // below starts with the session in place.
        app.getApiClientManager().login("fan@example.com", "secret").toBlocking().first();
        app.getSyncManager().sync(null, app.getDownloadHelper(), null, null, null);
        waitFor(() -> app.getSyncManager().isSyncComplete());
        return app;
    }

    /**
     * The service is set up and its binder registered before the activity is built, so the
     * activity's bindService call gets this service's real binder; setup() takes the activity
     * through create, start and resume.
     */
    static MusicPlayerActivity launch() throws Exception {
        LanlaRixPlayerApplication app = syncCatalogue();
        MusicService service = Robolectric.setupService(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
    }

    static View rootText(MusicPlayerActivity a, String text) {
        // A one-element array lets the lambda hand back the view it found, because a lambda cannot
        // assign a captured local.
        View[] f = new View[1];
        waitFor(() -> (f[0] = findText(a.getWindow().getDecorView(), text)) != null);
        return f[0];
    }

    /**
     * Taps the root list entry and waits until ChannelFragment is attached and has created its
     * view, since the fragment change does not complete at once.
     */
    static ChannelFragment openChannel(MusicPlayerActivity a) {
        tap(rootText(a, "Northern Lights"));
        waitFor(() -> ChannelFragment.findIn(a) != null && ChannelFragment.findIn(a).getView() != null);
        return ChannelFragment.findIn(a);
    }

    static androidx.fragment.app.Fragment openTab(MusicPlayerActivity a, String title) {
        TabLayout tabs = a.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // contentEquals compares the String with the tab's CharSequence text; a matching tab
            // is selected, and a title that matches nothing selects nothing.
            if (title.contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        ChannelFragment cf = ChannelFragment.findIn(a);
        // Tab switching is asynchronous, so it waits until the current child fragment has a view
        // and the selected tab really has this title.
        waitFor(() -> cf.getCurrentFragment() != null && cf.getCurrentFragment().getView() != null
                && title.equals(tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString()));
        return cf.getCurrentFragment();
    }

    /**
     * Fixed 480 by 1600 bounds give lists a size so they create rows that findText can reach;
     * tests lay out again after data or expansion changes.
     */
    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 1600);
    }

    static String tabTitles(MusicPlayerActivity a) {
        TabLayout tabs = a.findViewById(R.id.tabs);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Every tab must have an icon as well as text; titles are joined with commas, for
            // example "Info,Audio" for two tabs.
            assertNotNull("icon of tab " + i, tabs.getTabAt(i).getIcon());
            sb.append(i == 0 ? "" : ",").append(tabs.getTabAt(i).getText());
        }
        return sb.toString();
    }

    static android.widget.ExpandableListView streamList(MusicPlayerActivity a) {
        android.widget.ExpandableListView list = openTab(a, "Audio").getView().findViewById(R.id.listview_expandable);
        // The adapter appears and fills in later, so it waits for at least one group before laying
        // the list out.
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        layout(list);
        return list;
    }

    @Test
    public void channelOpensFromTheRootListWithItsTabsAndBackReturns() throws Exception {
        MusicPlayerActivity a = launch();
        openChannel(a);
        // Eight tabs in this order for a user who holds no subscription; the back press must
        // remove the channel and show the root list again.
        assertEquals("Info,Audio,Video,Articles,VIP,Favourites,Pages,Passes", tabTitles(a));
        a.onBackPressed();
        waitFor(() -> ChannelFragment.findIn(a) == null);
        assertNotNull(rootText(a, "Northern Lights"));
    }

    @Test
    public void streamListsAlbumsWithTheirTracksAndATapPlaysTheTrack() throws Exception {
        MusicPlayerActivity a = launch();
        openChannel(a);
        android.widget.ExpandableListView list = streamList(a);
        // Two album groups, and the second album (index 1) has three tracks.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(1));
        tap(findText(list, "First Light"));
        // After one tap group 0 is collapsed and after a second it is expanded; the list is laid
        // out again so the expanded tracks become rows that findText can find.
        assertFalse(list.isGroupExpanded(0));
        tap(findText(list, "First Light"));
        layout(list);
        assertTrue(list.isGroupExpanded(0));
        tap(findText(list, "Snowline"));
        // One request only: the media id path with artist 7 and album 201, then the track id 1001
        // after the pipe, and the list-click request source.
        assertEquals("[__ARTIST__/7/__ALBUM__/201|1001 MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE_VALUE_UI_LIST_CLICK]", played.toString());
    }

    @Test
    public void favouriteToggleReachesTheServerAndTheFavouritesTab() throws Exception {
        MusicPlayerActivity a = launch();
        openChannel(a);
        android.widget.ExpandableListView list = streamList(a);
        View row = findText(list, "Frost Fair");
        while (row.getParent() != list) row = (View) row.getParent();
        tap(row.findViewById(R.id.favourite));
        // Waits until the server's favourites playlist for this user holds track 1002, proving
        // that the toggle reached the server before the tab is checked.
        waitFor(() -> server.getPlaylist("fan@example.com", "favourites").contains(1002));
        androidx.recyclerview.widget.RecyclerView favourites = openTab(a, "Favourites").getView().findViewById(R.id.list_view);
        // The Favourites tab must list exactly the one track that was toggled.
        waitFor(() -> favourites.getAdapter() != null && favourites.getAdapter().getItemCount() == 1);
        layout(favourites);
        assertNotNull(findText(favourites, "Frost Fair"));
    }

    @Test
    public void searchInTheChannelListsMatchesUnderHeadersAndATrackOrAlbumPlays() throws Exception {
        MusicPlayerActivity a = launch();
        ChannelFragment channel = openChannel(a);
        androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView)
                shadowOf(a).getOptionsMenu().findItem(R.id.channel_search).getActionView();
        // Expands the search view; idle() lets its queued UI work run before text is typed.
        search.setIconified(false);
        idle();
        // Passing false changes the query text without submitting it, so results follow text
        // changes alone.
        search.setQuery("snow", false);
        waitFor(() -> channel.getChildFragmentManager().findFragmentByTag("FRAGMENT_TAG_SEARCH_RESULTS") != null);
        androidx.recyclerview.widget.RecyclerView results = channel.getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_TAG_SEARCH_RESULTS").getView().findViewById(R.id.recycler);
        // Results load asynchronously, so each poll lays the list out again before looking for
        // rows.
        waitFor(() -> { layout(results); return findText(results, "Snowline") != null && findText(results, "Frost Fair") == null; });
        assertNotNull(findText(results, "Snowline (live)"));
        StringBuilder drawn = new StringBuilder();
        // This Canvas subclass records every drawn text between pipes, so header labels can be
        // checked by what is drawn rather than by views found with findText.
        results.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 1600, android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, int start, int end, float x, float y, android.graphics.Paint paint) {
                drawn.append(text, start, end).append('|');
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, android.graphics.Paint paint) {
                drawn.append(text, start, end).append('|');
            }
        });
        // For "snow" the Videos and Tracks headers are drawn and no text containing Albums is
        // drawn; the message shows all drawn text on failure.
        assertTrue(drawn.toString(), drawn.indexOf("|Videos|") >= 0 && drawn.indexOf("|Tracks|") >= 0 && drawn.indexOf("Albums") < 0);
        View track = findText(results, "Snowline");
        // The row's click listener may be attached after its text shows, so it waits until the
        // text view or one of its ancestors has one.
        waitFor(() -> { View v = track; while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent(); return v.hasOnClickListeners(); });
        tap(track);
        waitFor(() -> !played.isEmpty());
        // endsWith checks only the album, track and request source, not the start of the media id.
        assertTrue(played.get(0), played.get(0).endsWith("__ALBUM__/201|1001 MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE_VALUE_UI_LIST_CLICK"));
        played.clear();
        search.setQuery("first", false);
        // For "first" the track rows go and the album First Light is listed; tapping the album
        // must request album 201's track 1001.
        waitFor(() -> { layout(results); return findText(results, "Snowline") == null && findText(results, "First Light") != null; });
        tap(findText(results, "First Light"));
        waitFor(() -> !played.isEmpty());
        assertTrue(played.get(0), played.get(0).endsWith("__ALBUM__/201|1001 MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE_VALUE_UI_LIST_CLICK"));
        // An empty query lists everything again, which the return of Frost Fair shows.
        search.setQuery("", false);
        waitFor(() -> { layout(results); return findText(results, "Frost Fair") != null; });
        // Back first closes the search, which iconifies the view and removes the results fragment,
        // while the same channel fragment stays shown.
        a.onBackPressed();
        waitFor(() -> search.isIconified() && channel.getChildFragmentManager().findFragmentByTag("FRAGMENT_TAG_SEARCH_RESULTS") == null);
        assertSame(channel, ChannelFragment.findIn(a));
    }

    @Test
    public void subscribingMovesInfoLastAndTheAlbumOfflineSwitchDownloadsAndDeletesItsTracks() throws Exception {
        MusicPlayerActivity a = launch();
        openChannel(a);
        assertTrue(tabTitles(a).startsWith("Info,"));
        // A subscription is granted on the server, and the sync below must then move the Info tab
        // from first to last.
        server.grantSubscription("fan@example.com", 7, "nl-vip");
        LanlaRixPlayerApplication app = LanlaRixPlayerApplication.getInstance();
        app.getSyncManager().sync(null, app.getDownloadHelper(), null, null, null);
        waitFor(() -> tabTitles(a).endsWith(",Info"));
        android.widget.ExpandableListView list = streamList(a);
        // The switch is looked up again after a fresh layout on every call, because laying the
        // list out can rebind or replace its rows.
        java.util.function.Supplier<androidx.appcompat.widget.SwitchCompat> offline = () -> {
            layout(list);
            View album = findText(list, "First Light");
            while (album.getParent() != list) album = (View) album.getParent();
            return album.findViewById(R.id.offline);
        };
        waitFor(() -> offline.get().getVisibility() == View.VISIBLE);
        offline.get().performClick();
        waitFor(() -> {
            try {
                // Boolean.TRUE.equals also treats a null flag as not yet requested.
                return Boolean.TRUE.equals(BaseModel.getDao(app.getHelper(), com.lanlarix.kit.database.model.ContentCollection.class)
                        .queryForId(201).getOfflineSyncRequested());
            } catch (java.sql.SQLException e) {
                // The checked SQLException cannot leave the lambda, so it is rethrown as an
                // AssertionError and fails the test.
                throw new AssertionError(e);
            }
        });
        // Switching the album on must download the files of tracks 1001 and 1003.
        waitFor(() -> app.getDownloadHelper().findTrackFile(1001) != null && app.getDownloadHelper().findTrackFile(1003) != null);
        // the switch stays on when the list lays its rows out again, and a second tap turns it off
        waitFor(() -> offline.get().isChecked());
        offline.get().performClick();
        // The second click must delete both track files again.
        waitFor(() -> app.getDownloadHelper().findTrackFile(1001) == null && app.getDownloadHelper().findTrackFile(1003) == null);
    }

    /**
     * The search queries with and without a channel (ORMLite needs and() between the where clauses), run as the
     * search's loader runs them; a quote in the typed text is matched as text, and the first load without a channel
     * or text lists every video.
     */
    @Test
    public void searchQueriesFindMatchesWithAndWithoutAnArtist() throws Exception {
        // Only the synced database is needed here; no activity is launched.
        LanlaRixPlayerApplication app = syncCatalogue();
        // A listener that ignores cursor changes, because rows() reads the count directly.
        CursorChangeListener none = new CursorChangeListener() {
            @Override
            public void onCursorChanged(OrmLiteCursor cursor) {
            }
        };
        com.j256.ormlite.dao.Dao<com.lanlarix.kit.database.model.ContentCollection, Integer> albums = app.getHelper().createDao(com.lanlarix.kit.database.model.ContentCollection.class);
        com.j256.ormlite.dao.Dao<com.lanlarix.kit.database.model.Content, Integer> content = app.getHelper().createDao(com.lanlarix.kit.database.model.Content.class);
        com.j256.ormlite.dao.Dao<com.lanlarix.kit.database.model.Video, Integer> videos = app.getHelper().createDao(com.lanlarix.kit.database.model.Video.class);
        // Each query runs once with no artist (null) and once with artist 7, and must find the
        // same counts.
        for (Integer artistId : new Integer[]{null, 7}) {
            assertEquals(1, rows(app, albums, new SearchResultsFragment.AlbumLoaderCallbacks(app, app, null, none).buildQuery(albums, artistId, "auro")));
            assertEquals(1, rows(app, content, new SearchResultsFragment.TrackLoaderCallbacks(app, app, null, none).buildQuery(content, artistId, "snow")));
            assertEquals(1, rows(app, content, new SearchResultsFragment.ArticleLoaderCallbacks(app, app, null, none).buildQuery(content, artistId, "tour")));
            assertEquals(0, rows(app, content, new SearchResultsFragment.TrackLoaderCallbacks(app, app, null, none).buildQuery(content, artistId, "don't")));
        }
        // With neither a channel nor text, the video query must return as many rows as the videos
        // table holds.
        assertEquals(videos.countOf(), rows(app, videos, new SearchResultsFragment.VideoLoaderCallbacks(app, app, null, none).buildQuery(videos, null, null)));
    }

    private static int rows(Context context, com.j256.ormlite.dao.Dao dao, com.j256.ormlite.stmt.PreparedQuery query) {
        // loadInBackground runs the query on the calling thread here, and try-with-resources
        // closes the cursor once it is counted.
        try (android.database.Cursor cursor = new SearchResultsFragment.QueryLoader<>(context, dao, query).loadInBackground()) {
            return cursor.getCount();
        }
    }
}
