/*
 * Robolectric tests that open the app's collection browsers by media id and check what the main
 * fragment shows and where taps lead. Before every test the catalogue is synced for one channel,
 * artist 7 is loaded for the browser calls, MusicService is bound, and the activity is launched
 * and waits for its root fragment. The helpers read only the fragment in the main container: texts
 * collects visible, non-empty TextView texts depth first, shows compares the leading ones, and tap
 * climbs from a text to its nearest clickable ancestor. The API server is started once for the
 * class, and its base URL is set as a system property.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.FeedTestSupport.findText;
import static unnamed.FeedTestSupport.idle;
import static unnamed.FeedTestSupport.waitFor;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.media.MediaBrowserServiceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanlarix.android.player.ClosesWindows;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.MusicService;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.MusicPlayerActivity;
import com.lanlarix.kit.database.model.Artist;
import com.lanlarix.stub.ApiServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The collection browsers as the app opens them, on the stand-in server's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class CollectionBrowsersTest {
    @Rule
    public final ClosesWindows windows = new ClosesWindows();

    private static ApiServer server;
    private MusicPlayerActivity activity;
    private Artist artist;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ApiServer(0).start();
        System.setProperty("lanlarix.api.base_url", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void syncAndStart() throws Exception {
        LanlaRixPlayerApplication app = LanlaRixPlayerApplication.getInstance();
        app.getSyncManager().sync(null, app.getDownloadHelper(), "northern-lights", null, null);
        // Artist 7 is the artist passed to every showBrowserFragment call in these tests.
        artist = Artist.getDao(app.getOrmLiteWrapper()).queryForId(7);
        // The service is created before the activity, so binding from the activity gets this
        // service's binder.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        activity = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        // Every test starts from a root fragment whose view exists.
        waitFor("the root screen", () -> shown() != null && shown().getView() != null);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    private List<String> shownTexts() {
        return texts(shown().requireView(), new ArrayList<String>());
    }

    private static List<String> texts(View view, List<String> out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden rows
        // and labels never count in the tests' text lists.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).length() > 0) {
                out.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), out);
                }
            }
        }
        return out;
    }

    /** Whether the main fragment is of that type, has its view and first shows these texts. */
    private boolean shows(Class<?> type, String... texts) {
        // The main fragment must be of the type with a view, and its first texts.length texts must
        // equal the given ones in order; with no texts only the type and view are checked.
        return type.isInstance(shown()) && shown().getView() != null && shownTexts().size() >= texts.length
                && shownTexts().subList(0, texts.length).equals(Arrays.asList(texts));
    }

    /** Taps the row that shows the text. */
    private void tap(String text) {
        waitFor("'" + text + "'", () -> shown().getView() != null && findText(shown().getView(), text) != null);
        View view = findText(shown().requireView(), text);
        // Climbs up from the text view to the nearest view with a click listener; idle() then runs
        // the work the click queued.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private RecyclerView grid() {
        return shown().requireView().findViewById(R.id.rvGrid);
    }

    /** The titles of the list's collection headers (drawn by its decoration) and rows, in order. */
    private List<String> headersAndRows() {
        RecyclerView list = grid();
        SpacedAdapter adapter = (SpacedAdapter) list.getAdapter();
        List<String> out = new ArrayList<>();
        // Long.MIN_VALUE serves as the "no header yet" mark, so the first attached row always
        // emits a header line.
        long header = Long.MIN_VALUE;
        // Only rows currently attached as children are read, in layout order.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int position = list.getChildAdapterPosition(row);
            if (adapter.getHeaderId(position) != header) {
                header = adapter.getHeaderId(position);
                // Header texts are read by creating and binding a header holder for the row's
                // position, since the decoration draws headers without adding them as child views.
                RecyclerView.ViewHolder holder = adapter.onCreateHeaderViewHolder(list, position);
                adapter.onBindHeaderViewHolder(holder, position);
                out.add("# " + texts(holder.itemView, new ArrayList<String>()).get(0));
            }
            out.add(texts(row, new ArrayList<String>()).get(0));
        }
        return out;
    }

    @Test
    public void categoriesListCollectionsAndOpenOne() throws Exception {
        activity.showBrowserFragment("__CONTENT_CATEGORIES__/7", null, artist, null);
        String other = activity.getString(R.string.other_category_title);
        waitFor("the categories", () -> shows(ArtistCategoriesFragment.class) && shownTexts().contains(other));
        List<String> texts = shownTexts();
        // categories by sortOrderArticle, the uncategorised ones last; "Albums" holds no articles
        assertEquals(Arrays.asList("Stories and films", "News"), texts.subList(0, 2));
        // The uncategorised entry's title sits at index 3 of the category texts.
        assertEquals(activity.getString(R.string.other_category_title), texts.get(3));

        tap("News");
        waitFor("the collection", () -> shows(BrowseContentFragment.class, "On tour this winter", "News", "Making Aurora", "Studio diary"));
        // The opened collection's media id names artist 7 and collection 401.
        assertEquals("__ARTIST__/7/__CONTENT_FOR_COLLECTION__/401", ((BrowseFragment) shown()).getContextualMediaId());
        // The title, the collection name and two article titles: four texts in all.
        assertEquals(4, shownTexts().size());

        tap("On tour this winter");
        waitFor("the article", () -> shown() instanceof FeedItemDetailFragment);
    }

    @Test
    public void collectionsGridOpensCollection() throws Exception {
        activity.showBrowserFragment("__CONTENT_COLLECTIONS__/7", null, artist, null);
        // Grid cells show each collection's name followed by its article count.
        waitFor("the collections", () -> shows(ContentCollectionsBrowserFragment.class, "News", "2 articles", "Other articles", "1 article"));
        assertEquals(4, shownTexts().size());

        tap("Other articles");
        waitFor("the collection", () -> shows(BrowseFragment.class, "Lyrics of First Light"));
        // The uncategorised articles open as collection -2 under the collections media id.
        assertEquals("__CONTENT_COLLECTIONS__/7/__CONTENT_FOR_COLLECTION__/-2", ((BrowseFragment) shown()).getContextualMediaId());
        assertEquals(1, grid().getAdapter().getItemCount());
    }

    @Test
    public void collectionsListGroupsArticlesUnderHeadersAndOpensFreeOnes() throws Exception {
        activity.showBrowserFragment("__CONTENT_COLLECTIONS__/7", null, artist, GridListSwitchableBrowserFragment.ViewMode.LIST);
        // the view_mode argument is honoured: article rows under collection headers, in the query's order
        waitFor("the list", () -> shows(ContentCollectionsBrowserFragment.class) && grid().getChildCount() == 3);
        assertTrue(grid().getAdapter() instanceof ListCursorRecyclerAdapter);
        assertEquals(Arrays.asList("# News", "On tour this winter", "Making Aurora", "# Other articles", "Lyrics of First Light"),
                headersAndRows());

        Fragment list = shown();
        tap("Making Aurora"); // on the members' bundle: nobody is signed in
        // The tapped row on the members' bundle leaves the same list fragment shown.
        assertEquals(list, shown());
        tap("On tour this winter"); // on the free bundle
        waitFor("the article", () -> shown() instanceof FeedItemDetailFragment);
    }

    @Test
    public void viewModeMenuSwitchesGridAndList() throws Exception {
        activity.showBrowserFragment("__CONTENT_COLLECTIONS__/7", null, artist, null);
        waitFor("the collections", () -> shows(ContentCollectionsBrowserFragment.class, "News"));
        ContentCollectionsBrowserFragment<?> fragment = (ContentCollectionsBrowserFragment<?>) shown();

        shadowOf(activity).clickMenuItem(R.id.menu_item_grid);
        idle();
        // One menu click switches to LIST mode, stores it as "LIST" in the view_mode argument, and
        // adds one item decoration.
        assertEquals(GridListSwitchableBrowserFragment.ViewMode.LIST, fragment.getBrowseMode());
        assertEquals("LIST", fragment.requireArguments().getString("view_mode"));
        assertTrue(grid().getAdapter() instanceof ListCursorRecyclerAdapter);
        assertEquals(1, grid().getItemDecorationCount());

        shadowOf(activity).clickMenuItem(R.id.menu_item_grid);
        idle();
        // A second click goes back to GRID, and the decoration is removed.
        assertEquals(GridListSwitchableBrowserFragment.ViewMode.GRID, fragment.getBrowseMode());
        assertEquals(0, grid().getItemDecorationCount());
        waitFor("the grid", () -> shows(ContentCollectionsBrowserFragment.class, "News", "2 articles", "Other articles", "1 article"));

        // the Films videos, switched by the toolbar's own item, show list rows, not the grid's cells
        activity.showBrowserFragment("__ARTIST_BY_VIDEOCOLLECTIONS__/7/__VIDEOS_FOR_VIDEOCOLLECTION__/601", null, artist, null);
        waitFor("the films", () -> shows(VideosBrowserFragment.class) && grid().getChildCount() > 0);
        // This goes through the toolbar's own menu rather than the activity's options menu.
        activity.getToolbar().getMenu().performIdentifierAction(R.id.menu_item_grid, 0);
        idle();
        assertEquals(GridListSwitchableBrowserFragment.ViewMode.LIST, ((VideosBrowserFragment) shown()).getBrowseMode());
        // In list mode the videos' rows are bound with CategoriesListItemHorizontalBinding.
        waitFor("the films' list rows", () -> grid().getChildCount() > 0
                && DataBindingUtil.getBinding(grid().getChildAt(0)) instanceof CategoriesListItemHorizontalBinding);
    }

    @Test
    public void audioCategoryOpensAlbum() throws Exception {
        activity.showBrowserFragment("__ARTIST_BY_AUDIO_CATEGORIES__/7", null, artist, null);
        // The audio categories show an "Albums" heading, then each album's title followed by its
        // year.
        waitFor("the albums", () -> shows(Fragment.class, "Albums", "First Light", "2023", "Aurora", "2024"));
        assertEquals(5, shownTexts().size());

        tap("Aurora");
        waitFor("the album", () -> shows(ArtistStreamFragment.class) && shownTexts().containsAll(Arrays.asList("Green Sky", "Polar Morning")));
        // The album opens as an ArtistStreamFragment whose media id names artist 7 and album 202.
        assertEquals("__ARTIST__/7/__ALBUM__/202", ((BrowseFragment) shown()).getContextualMediaId());
    }

    @Test
    public void albumPullToRefreshRunsTheSync() throws Exception {
        activity.showBrowserFragment("__ARTIST__/7/__ALBUM__/202", "Aurora", artist, null);
        waitFor("the album", () -> shows(Fragment.class) && shownTexts().containsAll(Arrays.asList("Green Sky", "Polar Morning")));
        SwipeRefreshLayout swipe = shown().requireView().findViewById(R.id.swiperefresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener, so reflection
        // reaches it to run a refresh as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first so the test can see the refused sync turn it off again.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // nobody is signed in to this platform build, so the sync is refused
        String refused = activity.getString(R.string.error_device_not_registered);
        waitFor("the refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()) && !swipe.isRefreshing());
        // After the refusal the album keeps showing its tracks.
        assertTrue(shownTexts().containsAll(Arrays.asList("Green Sky", "Polar Morning")));
    }
}
