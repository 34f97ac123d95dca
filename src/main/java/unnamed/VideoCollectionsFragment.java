/*
 * Shows an artist's videos either as a grid of video collections or as a list of videos under
 * collection headers, and can switch between the two at run time. Each mode pairs a
 * GridCursorSupport, which supplies the query, loader id, layout and row binding, with a recycler
 * adapter whose cursor adapter turns raw SELECT rows into Video and VideoCollection objects. On a
 * mode change, onViewModeChanged swaps the adapter, adds or removes the list spacing decoration
 * and starts the loader for the new adapter. A click in grid mode opens a browser for one
 * collection, and a click in list mode checks playback access and opens a video detail page.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.MusicPlayerActivity;
import com.lanlarix.android.player.ui.listviewitem.FeedItemViewModel;
import com.lanlarix.kit.database.model.Artist;
import com.lanlarix.kit.database.model.ChannelBundle;
import com.lanlarix.kit.database.model.ContentCollection;
import com.lanlarix.kit.database.model.Video;
import com.lanlarix.kit.database.model.VideoCollection;
import com.lanlarix.kit.database.model.VideosInBundle;
import com.lanlarix.kit.database.model.VideosInCollection;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.HashMap;

import kotlin.NotImplementedError;

/**
 * VDB is the item binding type shared by both modes' supports and adapters, and in both modes each
 * row reaches them as a ComponentRegistry.
 */
public final class VideoCollectionsFragment<VDB extends ViewDataBinding>
        extends CursorBindingBrowserFragment<ComponentRegistry, BaseModel<Integer>, VDB> {

    public static final Companion COMPANION = new Companion((byte) 0);
    /**
     * Class-wide logger with a fixed tag, used by static and nested code that holds no fragment
     * instance.
     */
    private static final Logger LOG;
    private HashMap cache;
    /**
     * Per-instance logger, which the anonymous supports and adapters reach through getLogger.
     */
    private final Logger logger = new Logger(this);

    /**
     * These static accessors let the anonymous supports and adapters below reach the fragment's
     * private queries, artist and loggers through an explicit fragment argument.
     */
    public static final Logger getLogger(VideoCollectionsFragment fragment) {
        return fragment.logger;
    }

    public static final PreparedQuery buildVideoQueryFor(VideoCollectionsFragment fragment, DatabaseHelper databaseHelper, Bundle bundle) {
        return fragment.buildVideoQuery(databaseHelper, bundle);
    }

    public static final PreparedQuery buildCollectionQueryFor(VideoCollectionsFragment fragment, DatabaseHelper databaseHelper, Bundle bundle) {
        return fragment.buildCollectionQuery(databaseHelper, bundle);
    }

    public static final Artist getArtistOf(VideoCollectionsFragment fragment) {
        return fragment.getArtist();
    }

    public static final LanlaRixPlayerApplication getPlayerApplication() {
        return LanlaRixPlayerApplication.getInstance();
    }

    public static final Logger getStaticLogger() {
        return LOG;
    }

    /**
     * Builds the list-mode query, with one row per video of the artist, left-joined to its
     * collection membership and collection and to the bundles it belongs to. Because the joins
     * hang off Video as left joins, a video outside any collection still appears with null
     * collection columns, and the list adapter's readVideoCollection turns that row into the
     * placeholder collection.
     */
    private final PreparedQuery<Video> buildVideoQuery(DatabaseHelper databaseHelper, Bundle registry) {
        final PreparedQuery preparedQuery;

        try {
            // A null bundle gives a null artist id for the filter, and a bundle without the key
            // gives 0 because Bundle.getInt defaults to 0.
            Integer integer = registry != null ? Integer.valueOf(registry.getInt("LOADER_BUNDLE_KEY_ARTIST_ID")) : null;
            OrmLiteWrapper ormLiteWrapper = databaseHelper.getOrmLiteWrapper();
            Dao videoDao = BaseModel.getDao(ormLiteWrapper, Video.class);
            Dao videoCollectionDao = BaseModel.getDao(ormLiteWrapper, VideoCollection.class);
            Dao videosInCollectionDao = BaseModel.getDao(ormLiteWrapper, VideosInCollection.class);
            QueryBuilder videoCollectionQueryBuilder = videoCollectionDao.queryBuilder();
            videoCollectionQueryBuilder.orderBy("position", true);
            QueryBuilder videosInCollectionQueryBuilder = videosInCollectionDao.queryBuilder();
            videosInCollectionQueryBuilder.leftJoin(videoCollectionQueryBuilder);

            QueryBuilder videoQueryBuilder = videoDao.queryBuilder();
            videoQueryBuilder.where().eq("artistId", integer);
            videoQueryBuilder.leftJoin(videosInCollectionQueryBuilder);

            VideosInBundle.Companion videosInBundleCompanion = VideosInBundle.Companion;
            OrmLiteWrapper ormLiteWrapper2 = databaseHelper.getOrmLiteWrapper();
            QueryBuilder<VideosInBundle, Integer> videosInBundleBuilder = videosInBundleCompanion.getDao(ormLiteWrapper2).queryBuilder();
            ChannelBundle.Companion channelBundleCompanion = ChannelBundle.Companion;
            OrmLiteWrapper ormLiteWrapper3 = databaseHelper.getOrmLiteWrapper();
            // An inner join, so only memberships whose ChannelBundle row exists add a name, while
            // the left join on the next step keeps videos that have no bundle at all.
            videosInBundleBuilder.join(channelBundleCompanion.getDao(ormLiteWrapper3).queryBuilder());
            videoQueryBuilder.leftJoin(videosInBundleBuilder);

            // GROUP_CONCAT folds each video's bundle names into one comma-separated column, so two
            // bundles give two names joined by a comma, and readVideo splits this back into
            // bundleUniqueNames. The collection columns are renamed through getColumnAlias so they
            // do not collide with Video's own id, title and artistId.
            videoQueryBuilder.selectRaw(
                "Video.*",
                "GROUP_CONCAT(ChannelBundle.uniqueName) AS 'bundleUniqueNamesCSV'",
                "VideoCollection.id AS " + VideoCollection.getColumnAlias("id"),
                "VideoCollection.title AS " + VideoCollection.getColumnAlias("title"),
                "VideoCollection.artistId AS " + VideoCollection.getColumnAlias("artistId"),
                "VideoCollection.imageUrl AS " + VideoCollection.getColumnAlias("imageUrl"),
                "VideoCollection.freeTierState AS " + VideoCollection.getColumnAlias("freeTierState"),
                "VideoCollection.atLeastOneVideoOnBundlesCSV AS "
                    + VideoCollection.getColumnAlias("atLeastOneVideoOnBundlesCSV")
            );

            // A collection without a position sorts as if its position were 999999, after any
            // collection with a smaller position. Ties fall back to collection title, then the
            // video's order inside the collection, then video title, so each collection's videos
            // stay adjacent.
            videoQueryBuilder.orderByRaw("IFNULL(videocollection.position,999999), videocollection.title, videosincollection.videosortorder, video.title");

            // Grouping by every video column plus the aliased collection columns gives one row per
            // video and collection pair, so only the bundle rows are collapsed. A video that sits
            // in two collections therefore produces two rows.
            videoQueryBuilder.groupByRaw(
                Video.getAllColumnNamesWithTableName() + ", " +
                    VideoCollection.getColumnAlias("id") + ", " +
                    VideoCollection.getColumnAlias("title") + ", " +
                    VideoCollection.getColumnAlias("artistId") + ", " +
                    VideoCollection.getColumnAlias("imageUrl") + ", " +
                    VideoCollection.getColumnAlias("freeTierState") + ", " +
                    VideoCollection.getColumnAlias("atLeastOneVideoOnBundlesCSV"));

            if (logger.isDebugEnabled())
                new StringBuilder("video queryBuilder's prepareStatementString(): ").append(videoQueryBuilder.prepareStatementString());

            preparedQuery = videoQueryBuilder.prepare();
        } catch (Throwable e) {
            // Any failure, including SQLException from a DAO lookup or from prepare, propagates
            // unchanged through rethrow instead of being wrapped.
            throw rethrow(e);
        }

        return preparedQuery;
    }

    /**
     * Builds the grid-mode query from the same joins, but grouped by collection so that each row
     * is one collection with COUNT(Video.id) as videosCount. All videos that belong to no
     * collection share null collection columns, so they collapse into a single row with a null id,
     * and the grid support's bindItem turns that row into the placeholder.
     */
    private final PreparedQuery<Video> buildCollectionQuery(DatabaseHelper databaseHelper, Bundle bundle) {
        final PreparedQuery preparedQuery;

        try {
            Integer artistId = bundle != null ? Integer.valueOf(bundle.getInt("LOADER_BUNDLE_KEY_ARTIST_ID")) : null;
            OrmLiteWrapper ormLiteWrapper = databaseHelper.getOrmLiteWrapper();
            Dao videoDao = BaseModel.getDao(ormLiteWrapper, Video.class);
            Dao videoCollectionDao = BaseModel.getDao(ormLiteWrapper, VideoCollection.class);
            Dao videosInCollectionDao = BaseModel.getDao(ormLiteWrapper, VideosInCollection.class);

            QueryBuilder videoCollectionQueryBuilder = videoCollectionDao.queryBuilder();
            videoCollectionQueryBuilder.orderBy("position", true);
            QueryBuilder videosInCollectionQueryBuilder = videosInCollectionDao.queryBuilder();
            videosInCollectionQueryBuilder.leftJoin(videoCollectionQueryBuilder);

            QueryBuilder videoQueryBuilder = videoDao.queryBuilder();
            videoQueryBuilder.where().eq("artistId", artistId);
            videoQueryBuilder.leftJoin(videosInCollectionQueryBuilder);

            // Only collection columns and the count are selected. VideoCollectionCursorSupport
            // reads the collection columns by table and column name, and the grid bindItem reads
            // videosCount straight from the cursor.
            videoQueryBuilder.selectRaw(
                "VideoCollection.id",
                "VideoCollection.title",
                "VideoCollection.imageUrl",
                "VideoCollection.freeTierState",
                "VideoCollection.atLeastOneVideoOnBundlesCSV",
                "COUNT(Video.id) AS videosCount"
            );

            videoQueryBuilder.orderByRaw("IFNULL(videocollection.position,999999), videocollection.title, videosincollection.videosortorder, video.title");

            // For example, an artist with three videos in collection 5 and two videos in no
            // collection gets two rows: collection 5 with videosCount 3, and a null-id row with
            // videosCount 2.
            videoQueryBuilder.groupByRaw("VideoCollection.id,VideoCollection.title,VideoCollection.imageUrl,VideoCollection.freeTierState,VideoCollection.atLeastOneVideoOnBundlesCSV");

            if (logger.isDebugEnabled())
                new StringBuilder("videoQB queryBuilder's prepareStatementString(): ").append(videoQueryBuilder.prepareStatementString());

            preparedQuery = videoQueryBuilder.prepare();
        } catch (Throwable e) {
            throw rethrow(e);
        }

        return preparedQuery;
    }

    static {
        LOG = new Logger("VideoCollectionsGridAndListCursorBindingBrowserFragment");
    }

    /**
     * Holds only a static accessor for the class logger, and its byte constructor exists just to
     * build COMPANION.
     */
    public static final class Companion {
        private Companion() {}

        public Companion(byte b) {
            this();
        }

        public static Logger getClassLogger() {
            return VideoCollectionsFragment.getStaticLogger();
        }
    }

    /**
     * Picks the adapter for the current browse mode, building the sectioned video list for LIST
     * and the collection grid for any other mode, both on the application context.
     */
    @Override
    public final CursorRecyclerAdapter<ComponentRegistry, VDB> getNewRecyclerAdapter() {
        if (getBrowseMode() == GridListSwitchableBrowserFragment.ViewMode.LIST) {
            Context context = requireContext();
            Context applicationContext = context.getApplicationContext();
            return createListAdapter(applicationContext);
        }

        Context context = requireContext();
        Context applicationContext = context.getApplicationContext();
        return createGridAdapter(applicationContext);
    }

    /**
     * Applies the same mode test as getNewRecyclerAdapter, so the query and loader id come from
     * the support that matches the adapter in use. The double cast widens the support's Video type
     * argument to BaseModel<Integer>.
     */
    @Override
    public final GridCursorSupport<ComponentRegistry, BaseModel<Integer>, VDB> getCursorSupport() {
        if (logger.isDebugEnabled()) {
            new StringBuilder("called when getViewMode() is: ").append(getBrowseMode());
        }
        if (getBrowseMode() == GridListSwitchableBrowserFragment.ViewMode.LIST) {
            return (GridCursorSupport<ComponentRegistry, BaseModel<Integer>, VDB>) (GridCursorSupport) createListSupport();
        }
        return (GridCursorSupport<ComponentRegistry, BaseModel<Integer>, VDB>) (GridCursorSupport) createGridSupport();
    }

    /**
     * Succeeds only if this fragment is also a CollectionItemView, and otherwise throws
     * ClassCastException. Both supports and the header holder pass this value to their bindings as
     * the grid context.
     */
    public final CollectionItemView getGridContext() {
        return (CollectionItemView) this;
    }

    /**
     * Switches the live RecyclerView to the new mode without recreating the view. It keeps the
     * state that onCreateView sets up: in list mode the view has exactly one item decoration, at
     * index 0, and in grid mode it has none. So the expected count is 1 before leaving list mode
     * and 0 before entering it.
     */
    @Override
    public final void onViewModeChanged(GridListSwitchableBrowserFragment.ViewMode oldViewMode, GridListSwitchableBrowserFragment.ViewMode newViewMode) {
        if (logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder("called with newViewMode: ").append(newViewMode).append(", Thread: ");
            Thread currentThread = Thread.currentThread();
            sb.append(currentThread.getName());
        }

        // Without a view there is nothing to update, and requireView below would throw.
        if (getView() == null)
            return;

        View rootView = requireView();
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.rvGrid);

        // A layout without rvGrid is left as it is.
        if (recyclerView == null)
            return;

        CursorRecyclerAdapter<ComponentRegistry, VDB> receiverAdapter;

        if (newViewMode == GridListSwitchableBrowserFragment.ViewMode.GRID) {
            // Only the spacing decoration added for list mode is expected here, and any other
            // count is logged with a stack trace and left unchanged.
            if (recyclerView.getItemDecorationCount() == 1) {
                recyclerView.removeItemDecorationAt(0);
                logger.isDebugEnabled();
            } else if (logger.isErrorEnabled()) {
                logger.logError("onViewModeChanged()",
                        "unexpected itemDecorationCount before removing: " + recyclerView.getItemDecorationCount(),
                        new Throwable());
            }

            Context context = requireContext();
            Context applicationContext = context.getApplicationContext();
            receiverAdapter = createGridAdapter(applicationContext);

            if (logger.isDebugEnabled()) {
                new StringBuilder("getRecyclerAdapterForGrid() returned newAdapter: ").append(receiverAdapter);
            }
        } else {
            Context context = requireContext();
            Context applicationContext = context.getApplicationContext();
            receiverAdapter = createListAdapter(applicationContext);

            // The decoration is added at index 0, the slot onCreateView also uses, so the grid
            // branch can remove it by index. The cast requires the list adapter to be a
            // SpacedAdapter.
            if (recyclerView.getItemDecorationCount() == 0) {
                recyclerView.addItemDecoration(new GridSpacingDecoration((SpacedAdapter) receiverAdapter), 0);
            } else if (logger.isErrorEnabled()) {
                logger.logError("onViewModeChanged()",
                        "unexpected itemDecorationCount before adding: " + recyclerView.getItemDecorationCount(),
                        new Throwable());
            }
        }

        if (logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder("calling rv.swapAdapter(newAdapter: ");
            sb.append(receiverAdapter).append(")...");
        }

        // Passing false keeps RecyclerView from removing and recycling the current item views at
        // once. initLoader then receives the new adapter and its cursor adapter, so rows loaded
        // for the new mode go to the adapter now attached.
        recyclerView.swapAdapter((RecyclerView.Adapter) receiverAdapter, false);
        LoaderManager loaderManager = getLoaderManager();
        CursorAdapter<ComponentRegistry> cursorAdapter = receiverAdapter.getCursorAdapter();
        initLoader(loaderManager, cursorAdapter, receiverAdapter);
    }

    /**
     * Reads back the collection id that openVideoBrowser appends after the
     * __VIDEOS_FOR_VIDEOCOLLECTION__ segment and stores it under
     * LOADER_BUNDLE_KEY_VIDEOCOLLECTION_ID. A path without that segment stores nothing, and a
     * non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    @Override
    protected final void restoreArgumentsFromSavedState(Bundle args) {
        String argumentVideoCollectionId = ArgumentUtils.getPathSegmentValue(getContextualMediaId(), "__VIDEOS_FOR_VIDEOCOLLECTION__");

        if (argumentVideoCollectionId != null)
            args.putInt("LOADER_BUNDLE_KEY_VIDEOCOLLECTION_ID", Integer.parseInt(argumentVideoCollectionId));
    }

    /**
     * Builds a fresh grid support and wraps it in a VideoCollectionCursorSupport, which
     * GridRecyclerAdapter receives twice: once as the cursor adapter that turns rows into objects,
     * and once as its cursor support. Every call creates new objects, so adapters from separate
     * mode switches share nothing.
     */
    private final CursorRecyclerAdapter<ComponentRegistry, VDB> createGridAdapter(Context context) {
        GridCursorSupport<ComponentRegistry, Video, VDB> cursorSupport = createGridSupport();
        Context applicationContext = context.getApplicationContext();
        VideoCollectionCursorSupport videoCollectionCursorSupport = new VideoCollectionCursorSupport(applicationContext, cursorSupport);
        context.getApplicationContext();
        CursorAdapter cursorAdapter = videoCollectionCursorSupport;
        return new GridRecyclerAdapter(cursorSupport, context, videoCollectionCursorSupport, cursorAdapter);
    }

    /**
     * Cursor adapter for the grid rows produced by buildCollectionQuery, where the secondary
     * object read from each row is a VideoCollection. includesSecondaryTable and isTableVisible
     * both answer false for every input.
     */
    static final class VideoCollectionCursorSupport extends GridCursorAdapterGenericTwoTableClass {

        private final GridCursorSupport<?, ?, ?> cursorSupport;

        public VideoCollectionCursorSupport(Context context, GridCursorSupport<?, ?, ?> cursorSupport) {
            super(context);
            this.cursorSupport = cursorSupport;
        }

        @Override
        public final Object createPrimaryObject(Cursor cursor) {
            return unsupportedVideo(cursor);
        }

        @Override
        public final Object createSecondaryObject(Cursor cursor) {
            return readVideoCollection(cursor);
        }

        private static Video unsupportedVideo(Cursor cursor) {
            throw new NotImplementedError("An operation is not implemented: ".concat(String.valueOf("not implemented")));
        }

        /**
         * Fields are copied exactly as read, including a null id for the no-collection row, which
         * the grid bindItem handles. Unlike the list adapter's reader, the image URL is not passed
         * through resolveImageUrl.
         */
        private VideoCollection readVideoCollection(Cursor cursor) {
            VideoCollection collection = new VideoCollection();
            collection.title = getReader().readString(cursor, getColumnIndex("VideoCollection", "title"));
            collection.id = getReader().readInteger(cursor, getColumnIndex("VideoCollection", "id"));
            collection.imageUrl = getReader().readString(cursor, getColumnIndex("VideoCollection", "imageUrl"));
            collection.freeTierStateInt = getReader().readInteger(cursor, getColumnIndex("VideoCollection", "freeTierState"));
            collection.setAtLeastOneVideoOnBundlesCSV(getReader().readString(cursor, getColumnIndex("VideoCollection", "atLeastOneVideoOnBundlesCSV")));
            if (getStaticLogger().isDebugEnabled()) {
                getStaticLogger();
                new StringBuilder("created videoCollection: ").append(collection);
            }
            return collection;
        }

        @Override
        public final boolean includesSecondaryTable() {
            return false;
        }

        @Override
        public final boolean isTableVisible(String tableName) {
            return false;
        }
    }

    /**
     * List-mode support, in which each row is one video from buildVideoQuery, bound as a
     * CategoryChildViewModel with the horizontal list item layout and loader id 1.
     */
    private final GridCursorSupport<ComponentRegistry, Video, VDB> createListSupport() {

        return new GridCursorSupport<ComponentRegistry, Video, VDB>() {
            private void bindViewModel(ViewDataBinding dataBinding, CategoryChildViewModel vm, CollectionItemView gridContext) {
                GridCursorSupport.GridCursorSupportHelper.bindCategoryChildViewModel(dataBinding, vm, gridContext);
            }

            @Override
            public final void bindItem(View itemView, VDB dataBinding, int position, ComponentRegistry rowData, Cursor cursor) {
                if (getLogger(VideoCollectionsFragment.this).isDebugEnabled()) {
                    getLogger(VideoCollectionsFragment.this);
                    new StringBuilder("called with JoinedResults from position ").append(position).append(", cursorDataMode: ").append(getDefaultMode());
                }

                // The row must contain a Video, because its fields are read below without a null
                // check.
                Video video = rowData.findByType(Video.class);

                boolean isFreeTier = video.isFreeTier;
                // The thumbnail fills the image slot, and the source, url, body, date, bundle
                // names and comments flag are carried along so that play can check access and
                // build the detail page from this model.
                CategoryChildViewModel vm = new CategoryChildViewModel(
                        video.id,
                        video.title,
                        null,
                        video.thumbnail,
                        video.source,
                        video.url,
                        video.body,
                        video.updatedAt,
                        isFreeTier,
                        video.bundleUniqueNames,
                        video.commentsEnabled,
                        null,
                        null,
                        null,
                        null,
                        129024);

                if (getLogger(VideoCollectionsFragment.this).isDebugEnabled()) {
                    getLogger(VideoCollectionsFragment.this);
                    new StringBuilder("calling bindCategoryChildViewModel() with vm: ").append(vm);
                }

                bindViewModel(dataBinding, vm, VideoCollectionsFragment.this.getGridContext());
            }

            @Override
            public final GridListSwitchableBrowserFragment.ViewMode getDefaultMode() {
                // Delegates to the helper with this support, and the list adapter's cursor adapter
                // uses the result to decide whether the collection table is read.
                return GridCursorSupport.GridCursorSupportHelper.getBrowseModeOf(this);
            }

            @Override
            public final GridListSwitchableBrowserFragment.ViewMode getBrowseMode() {
                // Fixed to LIST, whatever mode the fragment is currently in.
                return GridListSwitchableBrowserFragment.ViewMode.LIST;
            }

            @Override
            public final PreparedQuery<Video> createQuery(DatabaseHelper ormLiteWrapperProvider, Bundle bundle) {
                if (getLogger(VideoCollectionsFragment.this).isDebugEnabled()) {
                    getLogger(VideoCollectionsFragment.this);
                }
                // Returns one row per video for the artist, and a null bundle is handled as
                // described in buildVideoQuery.
                return buildVideoQueryFor(VideoCollectionsFragment.this, ormLiteWrapperProvider, bundle);
            }

            @Override
            public final Dao<Video, ?> getDao(DatabaseHelper ormLiteWrapperProvider) {
                // Both supports return the Video DAO, and a failure to obtain it surfaces
                // unchecked through rethrow.
                try {
                    Dao videoOrm = BaseModel.getDao(ormLiteWrapperProvider.getOrmLiteWrapper(), Video.class);
                    return videoOrm;
                } catch (Throwable e) {
                    throw rethrow(e);
                }
            }

            @Override
            public final StatementBuilder.StatementType getStatementType() {
                // Matches the selectRaw column lists of both queries, whose rows are raw columns
                // rather than mapped Video objects.
                return StatementBuilder.StatementType.SELECT_RAW;
            }

            @Override
            public final int getLoaderId() {
                // Differs from the grid support's 2, so LoaderManager keeps a separate loader for
                // each mode instead of reusing one.
                return 1;
            }

            @Override
            public final int getLayoutRes(GridListSwitchableBrowserFragment.ViewMode viewMode) {
                return R.layout.categories_list_item_horizontal;
            }

            @Override
            public final int getColumnSpan(GridListSwitchableBrowserFragment.ViewMode viewMode) {
                return 1;
            }
        };
    }

    /**
     * Grid-mode support, in which each row is one collection from buildCollectionQuery, shown with
     * a video-count subtitle, the vertical item layout and loader id 2.
     */
    private final GridCursorSupport<ComponentRegistry, Video, VDB> createGridSupport() {

        return new GridCursorSupport<ComponentRegistry, Video, VDB>() {
            private void bindViewModel(ViewDataBinding dataBinding, CategoryChildViewModel vm, CollectionItemView gridContext) {
                GridCursorSupport.GridCursorSupportHelper.bindCategoryChildViewModel(dataBinding, vm, gridContext);
            }

            @Override
            public final void bindItem(View itemView, VDB dataBinding, int position, ComponentRegistry rowData, Cursor cursor) {
                if (getLogger(VideoCollectionsFragment.this).isDebugEnabled()) {
                    getLogger(VideoCollectionsFragment.this);
                    new StringBuilder("called with JoinedResults from position ").append(position).append(", cursorDataMode: ").append(getDefaultMode());
                }

                // The row must contain a VideoCollection, and the placeholder values below are
                // written into that same object.
                VideoCollection videoCollection = rowData.findByType(VideoCollection.class);

                // Videos without a collection are shown under a placeholder collection.
                if (videoCollection.id == null) {
                    // The list adapter's readVideoCollection uses the same -2, and
                    // openVideoBrowser appends it to the browse path when this cell is clicked.
                    videoCollection.id = -2;
                    LanlaRixPlayerApplication app = LanlaRixPlayerApplication.getLanlaRixPlayerApplication();
                    videoCollection.title = app.getApplicationContext().getString(R.string.content_without_collection);
                    Artist argumentArtist = getArtistOf(VideoCollectionsFragment.this);
                    // Without an artist argument, the placeholder keeps the null imageUrl read
                    // from the row.
                    if (argumentArtist != null) {
                        LanlaRixPlayerApplication playerApplication = getPlayerApplication();
                        videoCollection.imageUrl = playerApplication.getImageDownloader()
                                .resolveImageUrl(argumentArtist.imageURLString);
                    }
                    // Setting ALL makes the free-tier flag computed below true for the
                    // placeholder.
                    videoCollection.setFreeTierState(ContentCollection.FreeTierState.ALL);
                }

                // getColumnIndex returns -1 when videosCount is absent, and getInt(-1) then fails,
                // so this support works only with cursors from buildCollectionQuery.
                int videosCount = cursor.getInt(cursor.getColumnIndex("videosCount"));
                // Pluralizes by count: 1 gives '1 video', 0 gives '0 videos' and 3 gives '3
                // videos'.
                String subtitle = new StringBuilder().append(String.valueOf(videosCount)).append(" video").append(videosCount != 1 ? "s" : "")
                        .toString();

                // The free-tier flag is true only when the collection's state is ALL or SOME. Any
                // other state, including null, gives false because contains finds no match.
                CategoryChildViewModel vm = new CategoryChildViewModel(videoCollection.id, videoCollection.title, subtitle,
                        videoCollection.imageUrl, null, null, null, null,
                        Arrays.asList(new ContentCollection.FreeTierState[]{ContentCollection.FreeTierState.ALL, ContentCollection.FreeTierState.SOME})
                        .contains(videoCollection.getFreeTierState()), videoCollection.getAtLeastOneVideoOnBundles(), null, null, null,
                        null, null, 129264);

                if (getLogger(VideoCollectionsFragment.this).isDebugEnabled()) {
                    getLogger(VideoCollectionsFragment.this);
                    new StringBuilder("calling bindCategoryChildViewModel() with vm: ").append(vm);
                }

                bindViewModel(dataBinding, vm, VideoCollectionsFragment.this.getGridContext());
            }

            @Override
            public final GridListSwitchableBrowserFragment.ViewMode getDefaultMode() {
                return GridCursorSupport.GridCursorSupportHelper.getBrowseModeOf(this);
            }

            @Override
            public final GridListSwitchableBrowserFragment.ViewMode getBrowseMode() {
                return GridListSwitchableBrowserFragment.ViewMode.GRID;
            }

            @Override
            public final PreparedQuery<Video> createQuery(DatabaseHelper ormLiteWrapperProvider, Bundle bundle) {
                if (getLogger(VideoCollectionsFragment.this).isDebugEnabled()) {
                    getLogger(VideoCollectionsFragment.this);
                }
                // Returns one row per collection together with its video count.
                return buildCollectionQueryFor(VideoCollectionsFragment.this, ormLiteWrapperProvider, bundle);
            }

            @Override
            public final Dao<Video, ?> getDao(DatabaseHelper ormLiteWrapperProvider) {
                try {
                    Dao videoOrmLite = BaseModel.getDao(ormLiteWrapperProvider.getOrmLiteWrapper(), Video.class);
                    return videoOrmLite;
                } catch (Throwable e) {
                    throw rethrow(e);
                }
            }

            @Override
            public final StatementBuilder.StatementType getStatementType() {
                return StatementBuilder.StatementType.SELECT_RAW;
            }

            @Override
            public final int getLoaderId() {
                // Differs from the list support's 1.
                return 2;
            }

            @Override
            public final int getLayoutRes(GridListSwitchableBrowserFragment.ViewMode viewMode) {
                return R.layout.categories_list_item_vertical;
            }

            @Override
            public final int getColumnSpan(GridListSwitchableBrowserFragment.ViewMode viewMode) {
                return 1;
            }
        };
    }

    /**
     * Builds the list-mode adapter. A two-table cursor adapter turns each row of buildVideoQuery
     * into a Video plus its VideoCollection, and a ListCursorRecyclerAdapter shows those rows with
     * collection headers, using the VideoCollection id column as the id column. Row binding and
     * layout come from a single list support created here and captured by both anonymous classes.
     */
    private final ListCursorRecyclerAdapter<ComponentRegistry, VDB, VideoCollection, Video> createListAdapter(Context context) {
        final GridCursorSupport<ComponentRegistry, Video, VDB> listSupport = createListSupport();
        GridCursorAdapterGenericTwoTableClass itemCursorAdapter = new GridCursorAdapterGenericTwoTableClass(context) {
            @Override
            public final Object createPrimaryObject(Cursor cursor) {
                try {
                    // readVideo declares SQLException, and rethrow lets it escape this override
                    // unchanged.
                    return readVideo(cursor);
                } catch (Throwable e) {
                    throw rethrow(e);
                }
            }

            @Override
            public final Object createSecondaryObject(Cursor cursor) {
                return readVideoCollection(cursor);
            }

            @Override
            public final boolean excludesSecondaryTable() {
                // excludesSecondaryTable and includesSecondaryTable are always opposite. Both are derived from the list
                // support's default mode, not from this fragment's current mode.
                return listSupport.getDefaultMode() != GridListSwitchableBrowserFragment.ViewMode.LIST;
            }

            @Override
            public final boolean includesSecondaryTable() {
                return listSupport.getDefaultMode() == GridListSwitchableBrowserFragment.ViewMode.LIST;
            }

            @Override
            public final boolean isTableVisible(String tableName) {
                if ("VideoCollection".equals(tableName)) {
                    // Only the VideoCollection table can be reported as used, and only under the
                    // same condition that makes includesSecondaryTable true.
                    return listSupport.getDefaultMode() == GridListSwitchableBrowserFragment.ViewMode.LIST;
                }
                return false;
            }

            // Reads the collection side of a video row, where a null collection id means the video
            // belongs to no collection and gets the placeholder with the fragment's own artist id.
            private VideoCollection readVideoCollection(Cursor cursor) {
                if (getStaticLogger().isDebugEnabled()) {
                    getStaticLogger();
                    new StringBuilder("cursor: ").append(cursor);
                }
                VideoCollection collection = new VideoCollection();
                Integer collectionId = getReader().readInteger(cursor, getColumnIndex("VideoCollection", "id"));
                if (collectionId != null) {
                    collection.title = getReader().readString(cursor, getColumnIndex("VideoCollection", "title"));
                    collection.id = collectionId;
                    String image = getReader().readString(cursor, getColumnIndex("VideoCollection", "imageUrl"));
                    // A null or empty image string leaves imageUrl null, which
                    // CollectionHeaderViewHolder.bind shows as an INVISIBLE image; any other
                    // string is resolved through the image downloader.
                    if (image != null && image.length() != 0) {
                        LanlaRixPlayerApplication application = getPlayerApplication();
                        collection.imageUrl = application.getImageDownloader().resolveImageUrl(image);
                    }
                    collection.freeTierStateInt = getReader().readInteger(cursor, getColumnIndex("VideoCollection", "freeTierState"));
                    collection.setAtLeastOneVideoOnBundlesCSV(getReader()
                            .readString(cursor, getColumnIndex("VideoCollection", "atLeastOneVideoOnBundlesCSV")));
                    collection.artistId = getReader().readInteger(cursor, getColumnIndex("VideoCollection", "artistId"));
                } else {
                    // Videos without a collection are shown under a placeholder collection.
                    collection.id = -2;
                    // Unlike the grid placeholder, this one gets no image.
                    LanlaRixPlayerApplication application = LanlaRixPlayerApplication.getLanlaRixPlayerApplication();
                    collection.title = application.getApplicationContext().getString(R.string.content_without_collection);
                    collection.artistId = VideoCollectionsFragment.this.getArtistId();
                }
                if (getStaticLogger().isDebugEnabled()) {
                    getStaticLogger();
                    new StringBuilder("created videoCollection: ").append(collection).append(": id: ")
                            .append(collection.id).append(", title: '").append(collection.title).append('\'');
                }
                return collection;
            }

            // Reads the Video.* columns by their bare names, plus the bundleUniqueNamesCSV alias
            // produced by GROUP_CONCAT in buildVideoQuery.
            private Video readVideo(Cursor cursor) throws SQLException {
                Video video = new Video();
                video.id = getReader().readInteger(cursor, "id");
                video.title = getReader().readString(cursor, "title");
                video.url = getReader().readString(cursor, "url");
                String thumbnail = getReader().readString(cursor, "thumbnail");
                // A null or empty thumbnail stays null, and only a non-empty one is resolved.
                if (thumbnail != null && thumbnail.length() != 0) {
                    LanlaRixPlayerApplication application = getPlayerApplication();
                    video.thumbnail = application.getImageDownloader().resolveImageUrl(thumbnail);
                }
                video.source = getReader().readString(cursor, "source");
                video.createdAt = getReader().readLong(cursor, "createdAt");
                video.updatedAt = getReader().readLong(cursor, "updatedAt");
                video.body = getReader().readString(cursor, "body");
                // A null isFreeTier column reads as false.
                video.isFreeTier = Boolean.TRUE.equals(getReader().readBoolean(cursor, "isFreeTier"));
                String bundleUniqueNamesCSV = getReader().readString(cursor, "bundleUniqueNamesCSV");
                // In SQLite, GROUP_CONCAT gives null for a video in no bundle, so
                // bundleUniqueNames is then null rather than empty; any other value is split at
                // commas.
                video.bundleUniqueNames = bundleUniqueNamesCSV != null ? StringUtils.split(bundleUniqueNamesCSV, new char[]{','}) : null;
                video.commentsEnabled = getReader().readBoolean(cursor, "commentsEnabled");
                if (getStaticLogger().isDebugEnabled()) {
                    getStaticLogger();
                    new StringBuilder("created video: ").append(video);
                }
                return video;
            }
        };
        Context requireContext = requireContext();
        Context applicationContext = requireContext.getApplicationContext();
        // Takes its own application context from requireContext, so the fragment must be attached
        // when this line runs.
        return new ListCursorRecyclerAdapter(applicationContext, itemCursorAdapter) {
            @Override
            public final RecyclerView.ViewHolder onCreateHeaderViewHolder(Cursor cursor, ViewGroup parent, boolean isHeader) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());

                VideoCollectionHeaderBinding binding;

                if (isHeader) {
                    if (cursor.getPosition() != 0) {
                        binding = (VideoCollectionHeaderBinding) DataBindingUtil.inflate(inflater, R.layout.video_collection_header, parent, false);
                        return new CollectionHeaderViewHolder(binding);
                    }
                    Context context = parent.getContext();
                    return new PlaceholderViewHolder(context);
                }

                binding = (VideoCollectionHeaderBinding) DataBindingUtil.inflate(inflater, R.layout.video_collection_header, parent, false);
                return new CollectionHeaderViewHolder(binding);
            }

            @Override
            public final void onBindItemView(View view, ViewDataBinding binding, int position, int cursorPosition, Object rowData, Cursor cursor) {
                bindRow(view, (VDB) binding, position, (ComponentRegistry) rowData, cursor);
            }

            @Override
            public final void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, HeaderItem data) {
                // data must be a VideoCollection, or the cast throws ClassCastException.
                bindHeader(viewHolder, (VideoCollection) data);
            }

            @Override
            public final int getLayoutRes(int position) {
                // Every position uses the list support's LIST layout, the horizontal item.
                return listSupport.getLayoutRes(GridListSwitchableBrowserFragment.ViewMode.LIST);
            }

            private void bindRow(View itemView, VDB dataBinding, int position, ComponentRegistry rowData, Cursor cursor) {
                listSupport.bindItem(itemView, dataBinding, position, rowData, cursor);
            }

            @Override
            public final String getIdColumnName(CursorAdapter cursorAdapter) {
                // The cursor adapter must be a GridCursorAdapterGenericTwoTableClass, and its
                // getColumnIndex here yields the column name string for VideoCollection.id.
                return ((GridCursorAdapterGenericTwoTableClass) cursorAdapter).getColumnIndex("VideoCollection", "id");
            }

            // Binds only real headers. Placeholders need no binding and are skipped silently,
            // while any other holder type is logged as an error and left unbound.
            private void bindHeader(RecyclerView.ViewHolder viewHolder, VideoCollection collection) {
                if (viewHolder instanceof CollectionHeaderViewHolder) {
                    if (getLogger(VideoCollectionsFragment.this).isDebugEnabled()) {
                        getLogger(VideoCollectionsFragment.this);
                        new StringBuilder("called with CollectionHeaderHolder and VideoCollection: id: ").append(collection.id).append(", title: '").append(collection.title).append('\'');
                    }
                    ((CollectionHeaderViewHolder) viewHolder).bind(collection, VideoCollectionsFragment.this.getGridContext());
                    return;
                }
                if (!(viewHolder instanceof PlaceholderViewHolder) && getLogger(VideoCollectionsFragment.this).isErrorEnabled()) {
                    getLogger(VideoCollectionsFragment.this)
                            .logError("onBindHeaderViewHolder()",
                            "called with viewholder with unexpected type: " + viewHolder.getClass().getName(),
                            new Throwable());
                }
            }

            @Override
            public final int getSpanCount(int position) {
                // Each row spans one column, against the grid adapter's two.
                return 1;
            }
        };
    }

    /**
     * An empty FrameLayout sized WRAP_CONTENT (-2) in both directions, standing in for the header
     * that onCreateHeaderViewHolder leaves out at cursor row 0.
     */
    public static final class PlaceholderViewHolder extends RecyclerView.ViewHolder {
        public PlaceholderViewHolder(Context context) {
            super(new FrameLayout(context));
            View view = itemView;
            view.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        }
    }

    public static final class CollectionHeaderViewHolder extends RecyclerView.ViewHolder {

        private final VideoCollectionHeaderBinding binding;

        public CollectionHeaderViewHolder(VideoCollectionHeaderBinding mBinding) {
            super(mBinding.getRoot());
            this.binding = mBinding;
        }

        /**
         * Sets the binding variables, then loads the image at high priority when a URL is present.
         * INVISIBLE rather than GONE keeps the image's space when there is no URL.
         */
        public final void bind(VideoCollection vc, CollectionItemView gc) {
            if (getStaticLogger().isDebugEnabled()) {
                getStaticLogger();
                new StringBuilder("called with videoCollection id: '").append(vc.id).append("', title: '").append(vc.title).append("'");
            }
            binding.setVideoCollection(vc);
            binding.setGridContext(gc);
            String imageUrl = vc.imageUrl;

            if (imageUrl != null && imageUrl.length() != 0) {
                LanlaRixPlayerApplication lanlaRixPlayerApplication = LanlaRixPlayerApplication.getLanlaRixPlayerApplication();
                lanlaRixPlayerApplication.getImageDownloader()
                        .load(vc.imageUrl, binding.ivCollectionImage, "video collection '" + vc.title + "'", Picasso.Priority.HIGH);
                AppCompatImageView collectionImage = binding.ivCollectionImage;
                collectionImage.setVisibility(View.VISIBLE);
            } else {
                AppCompatImageView collectionImage = binding.ivCollectionImage;
                collectionImage.setVisibility(View.INVISIBLE);
            }

            // Applies the new variables immediately instead of on the next frame, so a recycled
            // holder does not briefly show the previous collection.
            binding.executePendingBindings();
        }
    }

    @Override
    public final ArtistColours getActions() {
        return getArtistColours();
    }

    /**
     * The answer depends only on the fragment's current browse mode, true in GRID and false
     * otherwise, whatever viewmode is passed.
     */
    @Override
    public final boolean isViewModeSupported(GridListSwitchableBrowserFragment.ViewMode viewmode) {
        boolean isSupported = false;
        if (getBrowseMode() == GridListSwitchableBrowserFragment.ViewMode.GRID) {
            isSupported = true;
        }
        if (logger.isDebugEnabled()) {
            new StringBuilder("returning \"").append(isSupported).append("\"...");
        }
        return isSupported;
    }

    @Override
    public final void clearCache() {
        if (cache != null) {
            cache.clear();
        }
    }

    public final String getTitle() {
        return "";
    }

    @Override
    public final int getDimensionRes() {
        return R.dimen.grid_item_text_dimen;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is, and the
        // RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The cache is cleared after the base class has torn down the view.
        clearCache();
    }

    @Override
    public final String getAspectRatio() {
        return "16:9";
    }

    @Override
    public final boolean isAvailable() {
        return false;
    }

    @Override
    public final boolean isSelected() {
        return true;
    }

    /**
     * In list mode this adds the spacing decoration once the base view exists, setting up the
     * one-decoration state that onViewModeChanged expects. Grid mode adds nothing here.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (logger.isDebugEnabled())
            new StringBuilder("called, browsePath: ").append(getContextualMediaId());
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            if (getBrowseMode() == GridListSwitchableBrowserFragment.ViewMode.LIST) {
                // Assumes the root view carries a BrowseListGridBinding, so a different or missing
                // binding fails at the cast or when rvGrid is read.
                BrowseListGridBinding binding = (BrowseListGridBinding) DataBindingUtil.getBinding(view);

                RecyclerView recyclerView = binding.rvGrid;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Only a ListCursorRecyclerAdapter gets the decoration, and it must also be a
                // SpacedAdapter for the cast to succeed.
                if (adapter instanceof ListCursorRecyclerAdapter) {
                    GridSpacingDecoration collectionsListItemDecoration = new GridSpacingDecoration((SpacedAdapter) adapter);
                    binding.rvGrid.addItemDecoration(collectionsListItemDecoration, 0);
                }
            }
        } else if (logger.isErrorEnabled()) {
            // With a null view the decoration step is skipped, the error is logged, and null is
            // returned.
            logger.logError("onCreateView()", " super.onCreateView() returned null.", new Throwable());
        }

        return view;
    }

    /**
     * Opens the detail page for a list-mode video once the application approves playback for this
     * artist, video and bundle set, and a null access result stops here without opening anything.
     */
    private final void play(View viewClicked, CategoryChildViewModel viewModel) {
        LanlaRixPlayerApplication app = LanlaRixPlayerApplication.getLanlaRixPlayerApplication();
        Integer argumentArtistId = getArtistId();
        // Unboxing requires a non-null artist id, since a null one throws NullPointerException
        // before the access check runs.
        int artistId = argumentArtistId;
        Integer videoId = viewModel.getId();
        String title = viewModel.getTitle();
        Collection<String> bundleUniqueNames = viewModel.getOnBundles();
        getArtistPrimaryColour();
        AccessType checkPlaybackAllowed = app.checkVideoPlaybackAllowed(viewClicked, artistId, videoId, title, bundleUniqueNames);
        if (checkPlaybackAllowed == null) {
            return;
        }

        if (LOG.isDebugEnabled()) {
            new StringBuilder("checkVideoPlaybackAllowed(").append(getArtistId())
                    .append(") returned playbackStrongestAccessType: ").append(checkPlaybackAllowed);
        }

        // The host activity is looked up from the fragment's view, not from the clicked view.
        HostActivity hostActivity = ColourUtils.getHostActivity(getView());

        if (hostActivity != null) {
            try {
                // Only a MusicPlayerActivity host opens the page, and any other host type returns
                // without action.
                if (hostActivity instanceof MusicPlayerActivity) {
                    Context context = viewClicked.getContext();
                    // The view model's fields are copied into a FeedItemViewModel, and
                    // getOnBundles must return a List for the cast to succeed.
                    FeedItemViewModel model = FeedItemViewModel.create(context.getApplicationContext(), viewModel.getId(), viewModel.getTitle(),
                            viewModel.getImageUrl(), viewModel.getVideoSource(), viewModel.getVideoUrl(), viewModel.getBody(),
                            viewModel.getDateSeconds(), Boolean.valueOf(viewModel.isFreeTier()), (List<String>) viewModel.getOnBundles(),
                            viewModel.getCommentsEnabled());
                    FeedItemDetailFragment detailFragment = new FeedItemDetailFragment();
                    detailFragment.setArtistId(getArtistId());
                    detailFragment.setListHeader(viewModel.getTitle());
                    detailFragment.setArtistName(getArtistName());
                    detailFragment.setArtistPrimaryColour(getArtistPrimaryColour());
                    detailFragment.setChannelCleanName(getChannelCleanName());
                    detailFragment.putFeedItemViewModel(model);
                    detailFragment.putVideoAutoplay(true);
                    if (LOG.isDebugEnabled()) {
                        new StringBuilder("launching new FeedItemDetailActivity with argumentListHeader '").append(viewModel).append(".title'...");
                    }

                    ((MusicPlayerActivity) hostActivity).switchMainFragment((MediaBrowserFragment) detailFragment);
                    return;
                }
            } catch (Throwable e) {
                if (LOG.isErrorEnabled()) {
                    LOG.logError("YouTubeOnClickListener.onClick()", "unable to open FeedItemActivity", e);
                }
                return;
            }
        } else if (LOG.isErrorEnabled()) {
            LOG.logErrorMessage("YouTubeOnClickListener.onClick()",
                    "item clicked, could not get activity from view: " + viewClicked + " for vm: " + viewModel);
        }
    }

    /**
     * Opens a browser for one collection by appending __VIDEOS_FOR_VIDEOCOLLECTION__ and the
     * clicked id to the current path, the form restoreArgumentsFromSavedState parses. The
     * placeholder's -2 is appended the same way, and the current browse mode is passed along.
     */
    private final void openVideoBrowser(View view, CategoryChildViewModel viewModel) {
        if (LOG.isDebugEnabled()) {
            new StringBuilder("clicked: ").append(viewModel);
        }

        HostActivity hostActivity = ColourUtils.getHostActivity(view);
        // A null host or a host of any other type does nothing, because instanceof is false for
        // both.
        if (hostActivity instanceof MusicPlayerActivity) {
            String finalBrowsePath = ArgumentUtils.appendPathSegment(getContextualMediaId(), "__VIDEOS_FOR_VIDEOCOLLECTION__", String.valueOf(viewModel.getId()));
            if (logger.isDebugEnabled()) {
                new StringBuilder("navigating to: ").append(finalBrowsePath).append(", argumentArtistName: ").append(getArtistName())
                        .append(", argumentListHeader: ").append(getListHeader()).append(", artist: ").append(getArtist());
            }

            ((MusicPlayerActivity) hostActivity).showBrowserFragment(finalBrowsePath, viewModel.getTitle(), getArtist(), getBrowseMode());
        }
    }

    /**
     * Dispatches a click by the current browse mode: LIST items are videos and start playback,
     * GRID items are collections and open their video list, and any other mode is ignored.
     */
    @Override
    public final void bindView(View viewClicked, CategoryChildViewModel viewModel) {
        GridListSwitchableBrowserFragment.ViewMode viewMode = getBrowseMode();
        switch (viewMode) {
            case LIST:
                play(viewClicked, viewModel);
                return;
            case GRID:
                openVideoBrowser(viewClicked, viewModel);
                break;
            default:
                break;
        }
    }
}
