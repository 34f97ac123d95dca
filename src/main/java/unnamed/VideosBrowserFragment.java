/*
 * Shows videos as rows of a loader-backed cursor list. createQuery selects Video rows for the
 * artist, optionally left-joined to collection membership. It also left-joins bundles and groups
 * the result so each row carries its bundle unique names as one comma-joined column. The anonymous
 * CursorAdapter turns each row into a Video, and bindVideoRow fills a missing YouTube thumbnail
 * before binding a CategoryChildViewModel. A click runs the application's login and subscription
 * check, then opens a detail fragment in the host activity. Switching between list and grid builds
 * a new adapter and reattaches the loader to it.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.MusicPlayerActivity;
import com.lanlarix.android.player.ui.listviewitem.FeedItemViewModel;
import com.lanlarix.kit.database.model.ChannelBundle;
import com.lanlarix.kit.database.model.Video;
import com.lanlarix.kit.database.model.VideosInBundle;
import com.lanlarix.kit.database.model.VideosInCollection;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

// Lists an artist's videos, optionally limited to a single video collection.
public final class VideosBrowserFragment extends CursorBindingBrowserFragment<Video, Video, ViewDataBinding> implements
        CollectionItemView, CursorBindingBrowserFragment.GridCursorSupport<Video, Video, ViewDataBinding> {
    public static final Companion companion = new Companion((byte) 0);

    private HashMap cache;

    /**
     * Fixed tag used by every debug and error message in this class.
     */
    private static final Logger LOG = new Logger("VideosCursorBindingBrowserFragment");
    private final Logger log = new Logger(this);

    /**
     * Static so the anonymous cursor adapter can reach the application when resolving thumbnail
     * URLs.
     */
    public static final LanlaRixPlayerApplication getApplication() {
        return getPlayerApplication();
    }

    @Override
    public final GridListSwitchableBrowserFragment.ViewMode getDefaultMode() {
        return CursorBindingBrowserFragment.GridCursorSupport.GridCursorSupportHelper.getBrowseModeOf(this);
    }

    private static void bindViewModel(ViewDataBinding dataBinding, CategoryChildViewModel vm,
                                      CollectionItemView gridContext) {
        Intrinsics.checkNotNullParameter(dataBinding, "dataBinding");
        Intrinsics.checkNotNullParameter(vm, "vm");
        Intrinsics.checkNotNullParameter(gridContext, "gridContext");
        CursorBindingBrowserFragment.GridCursorSupport.GridCursorSupportHelper.bindCategoryChildViewModel(dataBinding, vm, gridContext);
    }

    /**
     * The position is not used; the row is bound from rowData alone.
     */
    @Override
    public final void bindItem(View viewClicked, ViewDataBinding rowBinding,
                                  int position, Video rowData, Cursor cursor) {
        bindVideoRow(viewClicked, rowBinding, rowData, cursor);
    }

    @Override
    protected final void restoreArgumentsFromSavedState(Bundle args) {
        Intrinsics.checkNotNullParameter(args, "args");
        String str = ArgumentUtils.getPathSegmentValue(getContextualMediaId(), "__VIDEOS_FOR_VIDEOCOLLECTION__");
        if (str != null) {
            args.putInt("LOADER_BUNDLE_KEY_VIDEOCOLLECTION_ID", Integer.parseInt(str));
        }
    }

    @Override
    public final PreparedQuery<Video> createQuery(DatabaseHelper ormLiteWrapperProvider, Bundle arguments) {
        try {
            Intrinsics.checkNotNullParameter(ormLiteWrapperProvider, "ormLiteWrapperProvider");
            // Bundle.getInt returns 0 when the key is missing, so absent arguments of a non-null
            // Bundle filter on artist id 0.
            Integer artistId2 = arguments != null ? Integer.valueOf(arguments.getInt("LOADER_BUNDLE_KEY_ARTIST_ID")) : null;
            Integer videoCollectionId = arguments != null && arguments.containsKey("LOADER_BUNDLE_KEY_VIDEOCOLLECTION_ID") ? Integer.valueOf(arguments
                    .getInt("LOADER_BUNDLE_KEY_VIDEOCOLLECTION_ID")) : null;
            QueryBuilder<Video, ?> videoQb = getDao(ormLiteWrapperProvider).queryBuilder();
            videoQb.where().eq("artistId", artistId2);
            if (videoCollectionId != null) {
                Dao videosInCollectionDao = VideosInCollection.getDao(ormLiteWrapperProvider
                        .getOrmLiteWrapper(), VideosInCollection.class);
                QueryBuilder vicQb = videosInCollectionDao.queryBuilder();
                // Any id other than -2 keeps only the videos in that collection, in the
                // collection's own sort order. -2 instead keeps videos whose joined membership row
                // has a null collection id, sorted by title.
                if (videoCollectionId.intValue() != -2) {
                    vicQb.where().eq("videoCollection_id", videoCollectionId);
                    vicQb.orderBy("videoSortOrder", true);
                } else {
                    vicQb.where().isNull("videoCollection_id");
                    videoQb.orderBy("title", true);
                }
                // The membership builder's where clause and ordering travel with the join, so they
                // filter and sort the video rows.
                videoQb.leftJoin(vicQb);
            } else {
                videoQb.orderBy("title", true);
            }
            VideosInBundle.Companion videosInBundleCompanion = VideosInBundle.Companion;
            OrmLiteWrapper ormLiteWrapper = ormLiteWrapperProvider.getOrmLiteWrapper();
            Intrinsics.checkNotNullExpressionValue(ormLiteWrapper, "ormLiteWrapperProvider.ormLiteWrapper");
            // VideosInBundle is inner-joined to ChannelBundle, and the pair is left-joined to
            // videos, so a video on no bundle still appears, with null bundle columns.
            QueryBuilder vibQb = videosInBundleCompanion.getDao(ormLiteWrapper).queryBuilder();
            ChannelBundle.Companion channelBundleCompanion = ChannelBundle.Companion;
            OrmLiteWrapper ormLiteWrapper2 = ormLiteWrapperProvider.getOrmLiteWrapper();
            Intrinsics.checkNotNullExpressionValue(ormLiteWrapper2, "ormLiteWrapperProvider.ormLiteWrapper");
            vibQb.join(channelBundleCompanion.getDao(ormLiteWrapper2).queryBuilder());
            videoQb.leftJoin(vibQb);
            // Prefixes every Video column with "Video." so the names are not ambiguous against the
            // joined tables.
            String allColumnNames = Video.getAllColumnNamesAsString("Video.");
            StringBuilder sb;
            StringBuilder sb2 = sb = new StringBuilder();
            sb2.append(allColumnNames);
            sb2.append(", ");
            // GROUP_CONCAT joins the bundle names of one video with commas. For example, a video
            // on bundles "a" and "b" yields two joined rows that collapse to one row with "a,b".
            // SQLite gives NULL when every name in the group is NULL.
            sb2.append("GROUP_CONCAT(ChannelBundle");
            sb2.append(".");
            sb2.append("uniqueName");
            sb2.append(") AS '");
            sb2.append("bundleUniqueNamesCSV");
            sb2.append('\'');
            String sbToString = sb.toString();
            videoQb.selectRaw(sbToString);
            // Grouping by all video columns collapses the extra rows from the bundle join to one
            // row per video.
            videoQb.groupByRaw(allColumnNames);
            PreparedQuery<Video> preparedQuery = videoQb.prepare();
            if (LOG.isDebugEnabled()) {
                StringBuilder sb3 = new StringBuilder("returning new PreparedQuery for videos for artistId ");
                sb3.append(artistId2);
                sb3.append(" in collectionId ");
                sb3.append(videoCollectionId);
                sb3.append("...: ");
                sb3.append(preparedQuery);
            }
            Intrinsics.checkNotNullExpressionValue(preparedQuery, "preparedQuery");
            return preparedQuery;
        } catch (Throwable thrown) {
            // Rethrows checked ORMLite exceptions such as SQLException unchanged through a method
            // that declares none.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final int getLoaderId() {
        return 0;
    }

    @Override
    public final StatementBuilder.StatementType getStatementType() {
        // Must be SELECT_RAW because the query uses selectRaw, so rows come back as raw columns
        // rather than mapped Video objects.
        return StatementBuilder.StatementType.SELECT_RAW;
    }

    @Override
    public final Dao<Video, ?> getDao(DatabaseHelper ormLiteWrapperProvider) {
        try {
            Intrinsics.checkNotNullParameter(ormLiteWrapperProvider, "ormLiteWrapperProvider");
            Dao videoDao = Video.getDao(ormLiteWrapperProvider.getOrmLiteWrapper(), Video.class);
            Intrinsics.checkNotNullExpressionValue(videoDao, "Video.getDao(ormLiteWrap…apper, Video::class.java)");
            return videoDao;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final CursorAdapter<Video> createCursorAdapter() {
        Context applicationContext = requireContext().getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "requireContext().applicationContext");
        return new CursorAdapter<Video>(applicationContext) {
            @Override
            public final Video cursorToObject(Cursor sqlCursor) {
                // Columns are read by name, so they depend on the names chosen in createQuery's
                // raw select.
                return toVideo(sqlCursor);
            }

            private Video toVideo(Cursor sqlCursor) {
                Video video = new Video();
                // A null cursor yields an empty Video with every field unset.
                if (sqlCursor != null) {
                    video.id = getReader().readInteger(sqlCursor, "id");
                    video.title = getReader().readString(sqlCursor, "title");
                    video.url = getReader().readString(sqlCursor, "url");
                    String str = getReader().readString(sqlCursor, "thumbnail");
                    CharSequence charSequence = str;
                    // Only a non-empty thumbnail is passed to the URL resolver; null or empty
                    // leaves video.thumbnail null for resolveThumbnail to fill later.
                    if (!((charSequence == null || charSequence.length() == 0))) {
                        LanlaRixPlayerApplication application = VideosBrowserFragment.getApplication();
                        Intrinsics.checkNotNullExpressionValue(application, "lanlaRixPlayerApplication");
                        video.thumbnail = application.getUrlResolver().resolveImageUrl(str);
                    }
                    video.source = getReader().readString(sqlCursor, "source");
                    video.createdAt = getReader().readLong(sqlCursor, "createdAt");
                    video.updatedAt = getReader().readLong(sqlCursor, "updatedAt");
                    video.body = getReader().readString(sqlCursor, "body");
                    video.isFreeTier = getReader().readBoolean(sqlCursor, "isFreeTier");
                    String str2 = getReader().readString(sqlCursor, "bundleUniqueNamesCSV");
                    // Splits the GROUP_CONCAT column back into names, so "a,b" becomes ["a", "b"];
                    // a video on no bundle gets null rather than an empty list.
                    video.bundleUniqueNames = str2 != null ? StringUtils.split(str2, new char[]{','}) : null;
                    video.commentsEnabled = getReader().readBoolean(sqlCursor, "commentsEnabled");
                }
                return video;
            }
        };
    }

    /**
     * Changes the video only when its thumbnail is null or blank, its source equals "youtube" and
     * its url is non-empty. A non-empty id extracted from the url is then turned into a thumbnail
     * URL. Every other case returns with the video unchanged.
     */
    private static void resolveThumbnail(Video video) {
        boolean bool;
        if ((CharSequence) video.thumbnail == null || StringUtils.isBlank(video.thumbnail)) {
            bool = true;
        } else {
            bool = false;
        }
        if (bool) {
            if (Intrinsics.areEqual((Object) "youtube", (Object) video.source)) {
                String url = video.url;
                if (url == null) {
                    return;
                }
                if (url.length() > 0) {
                    String videoId = SyncManager.getYoutubeVideoId(video.url);
                    if (videoId == null) {
                        return;
                    }
                    CharSequence charSequence = videoId;
                    // A non-null String always passes the instanceof test, so in effect this only
                    // checks for a non-empty id.
                    if ((!(charSequence instanceof CharSequence)) || charSequence.length() <= 0) {
                        bool = false;
                    } else {
                        bool = true;
                    }
                    if (bool) {
                        String str = SyncManager.buildYoutubeThumbnailUrl(videoId);
                        video.thumbnail = str;
                    }
                }
            }
        }
    }

    private void bindVideoRow(View itemView, ViewDataBinding dataBinding, Video rowData, Cursor cursor) {

        Intrinsics.checkNotNullParameter(itemView, "itemView");
        Intrinsics.checkNotNullParameter(dataBinding, "dataBinding");
        Intrinsics.checkNotNullParameter(rowData, "rowData");
        Intrinsics.checkNotNullParameter(cursor, "cursor");
        if (LOG.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder("called with data: ");
            sb.append(rowData);
            sb.append(" - source: ");
            sb.append(rowData.source);
            sb.append(", thumbnail: ");
            sb.append(rowData.thumbnail);
            sb.append(", url: ");
            sb.append(rowData.url);
        }
        // Mutates rowData itself, so the filled thumbnail is also kept on the object the adapter
        // produced.
        resolveThumbnail(rowData);

        // Intrinsics.areEqual with Boolean.TRUE treats a null isFreeTier as not free tier.
        bindViewModel(dataBinding, new CategoryChildViewModel(rowData.id, rowData.title, null, rowData.thumbnail, rowData.source,
                rowData.url, rowData.body, rowData.updatedAt, Intrinsics.areEqual(rowData.isFreeTier, Boolean.TRUE),
                rowData.bundleUniqueNames, rowData.commentsEnabled, null, null, null, null, 126976), asGridContext());
    }

    @Override
    public final void bindView(View viewClicked, CategoryChildViewModel viewModel) {
        Intrinsics.checkNotNullParameter(viewClicked, "viewClicked");
        Intrinsics.checkNotNullParameter(viewModel, "viewModel");
        LanlaRixPlayerApplication application = LanlaRixPlayerApplication.getLanlaRixPlayerApplication();
        Integer argumentArtistId = getArtistId();
        Intrinsics.checkNotNullExpressionValue(argumentArtistId, "argumentArtistId");
        int artistId = argumentArtistId;
        Integer channelId = viewModel.getId();
        String uniqueName = viewModel.getTitle();
        Collection<String> bundleUniqueNames = viewModel.getOnBundles();
        getArtistPrimaryColour();
        AccessType playbackStrongestAccessType = application.checkLoggedInAndSubscribedToChannel(viewClicked, artistId, channelId, uniqueName, bundleUniqueNames);
        if (playbackStrongestAccessType == null) {
            return;
        }
        if (LOG.isDebugEnabled()) {
            new StringBuilder("checkLoggedInAndSubscribedToChannel(")
                    .append(getArtistId())
                    .append(") returned playbackStrongestAccessType: ")
                    .append(playbackStrongestAccessType);
        }
        HostActivity hostActivity = ColourUtils.getHostActivity(viewClicked);
        // The view cannot be traced to a host activity, so the click is logged and dropped.
        if (hostActivity == null) {
            if (LOG.isErrorEnabled()) {
                LOG.error("YouTubeOnClickListener.onClick()", "item clicked, could not get activity from view: " + viewClicked + " for vm: " + viewModel);
                return;
            }
            return;
        }
        try {
            if (hostActivity instanceof MusicPlayerActivity) {
                Context applicationContext = viewClicked.getContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "viewClicked.context");
                FeedItemViewModel feedItemViewModel = FeedItemViewModel.create(applicationContext.getApplicationContext(), viewModel
                        .getId(), viewModel.getTitle(), viewModel.getImageUrl(), viewModel.getVideoSource(), viewModel.getVideoUrl(), viewModel
                        .getBody(), viewModel.getDateSeconds(), Boolean.valueOf(viewModel.isFreeTier()), (List<String>) viewModel.getOnBundles(),
                        viewModel.getCommentsEnabled());


                FeedItemDetailFragment detailFragment = new FeedItemDetailFragment();
                detailFragment.setArtistId(getArtistId());
                detailFragment.setListHeader(viewModel.getTitle());
                detailFragment.setArtistName(getArtistName());
                detailFragment.setArtistPrimaryColour(getArtistPrimaryColour());
                detailFragment.setChannelCleanName(getChannelCleanName());
                detailFragment.putFeedItemViewModel(feedItemViewModel);
                detailFragment.putVideoAutoplay(true);
                if (LOG.isDebugEnabled()) {
                    new StringBuilder("launching new FeedItemDetailActivity with argumentListHeader '")
                            .append(viewModel).append(".title'...");
                }
               ((MusicPlayerActivity) hostActivity).switchMainFragment(detailFragment);
            }
        } catch (Throwable th) {
            if (LOG.isErrorEnabled()) {
                LOG.error("YouTubeOnClickListener.onClick()", "unable to open FeedItemActivity", th);
            }
        }
    }

    @Override
    public final int getColumnSpan(GridListSwitchableBrowserFragment.ViewMode viewMode) {
        Intrinsics.checkNotNullParameter(viewMode, "viewMode");
        if (viewMode == GridListSwitchableBrowserFragment.ViewMode.LIST) {
            return getResources().getInteger(R.integer.grid_span_video_list);
        }
        return getResources().getInteger(R.integer.grid_span_video_grid);
    }

    @Override
    public final int getLayoutRes(GridListSwitchableBrowserFragment.ViewMode viewMode) {
        // A row in LIST, a cell in GRID.
        return viewMode == GridListSwitchableBrowserFragment.ViewMode.LIST
                ? R.layout.categories_list_item_horizontal : R.layout.categories_list_item_vertical;
    }

    /**
     * The rows take the layout and the column count of the new mode only in a new adapter, which
     * gets the loaded cursor again.
     */
    @Override
    public final void onViewModeChanged(GridListSwitchableBrowserFragment.ViewMode oldViewMode,
                                        GridListSwitchableBrowserFragment.ViewMode newViewMode) {
        View view = getView();
        RecyclerView recyclerView = view != null ? (RecyclerView) view.findViewById(R.id.rvGrid) : null;
        // Before the view is created or after it is destroyed there is no RecyclerView, so nothing
        // is switched.
        if (recyclerView == null) {
            return;
        }
        CursorRecyclerAdapter<Video, ViewDataBinding> adapter = getNewRecyclerAdapter();
        recyclerView.swapAdapter(adapter, false);
        initLoader(getLoaderManager(), adapter.getCursorAdapter(), adapter);
    }

    @Override
    public final boolean isSelected() {
        // Reports selected while the fragment is in list mode.
        return getBrowseMode() == GridListSwitchableBrowserFragment.ViewMode.LIST;
    }

    @Override
    public final ArtistColours getActions() {
        ArtistColours artistColours = getArtistColours();
        Intrinsics.checkNotNullExpressionValue(artistColours, "artistColours");
        return artistColours;
    }

    @Override
    public final String getAspectRatio() {
        // Aspect ratio given to grid cells through the CollectionItemView interface.
        return "16:9";
    }

    private CollectionItemView asGridContext() {
        // Always succeeds because this class implements CollectionItemView.
        return (CollectionItemView) this;
    }

    @Override
    public final CursorBindingBrowserFragment.GridCursorSupport<Video, Video, ViewDataBinding> getCursorSupport() {
        // The fragment is its own GridCursorSupport.
        return this;
    }

    @Override
    public final void clearCache() {
        if (this.cache != null) {
            this.cache.clear();
            return;
        }
    }

    public final String getTitle() {
        return "";
    }

    @Override
    public final boolean isAvailable() {
        return false;
    }

    @Override
    public final int getDimensionRes() {
        return R.dimen.item_height_video;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Runs after super.onDestroyView(), so the cache is dropped once the view is gone.
        clearCache();
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable leaves unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...) without
        // needing a return after it.
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }
}
