/*
 * Shows a search screen that runs four database queries at once, one each for videos, audio
 * tracks, albums and articles, optionally limited to one artist id and a title substring, and
 * lists the results in one RecyclerView with a header per result type. onCreateView builds the
 * list: a merging cursor adapter wrapped by SearchResultsAdapter, a change listener that swaps
 * each delivered cursor into the merge adapter and refreshes the list, and four
 * SearchLoaderCallbacks that register with that listener and start their loaders. setSearchString
 * restarts every loader with a new title filter, and onDestroy destroys them. Each loader callback
 * builds an ORMLite query and turns cursor rows back into Video, Content or ContentCollection
 * objects on demand, which SearchResultsAdapter binds to their layouts. Clicks on tracks and
 * albums find an album or a playable track on an IO thread, then start playback through the media
 * controller with a media id built from the contextual media id.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.android.apptools.OrmLiteCursorAdapter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.listviewitem.FeedItemViewModel;
import com.lanlarix.kit.database.model.ChannelBundle;
import com.lanlarix.kit.database.model.Content;
import com.lanlarix.kit.database.model.ContentCollection;
import com.lanlarix.kit.database.model.ContentInBundle;
import com.lanlarix.kit.database.model.ContentInCollection;
import com.lanlarix.kit.database.model.Video;
import com.lanlarix.kit.database.model.VideosInBundle;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Lists search results (videos, tracks, albums and articles), optionally limited to one artist.
 */
@SuppressWarnings("AccessStaticViaInstance")
public final class SearchResultsFragment extends BasePlayerFragment {
    /**
     * Static logger used by the nested loader classes and by playTrack; the fragment's own methods
     * log through the instance logger below.
     */
    private static final Logger LOG4 = new Logger(SearchResultsFragment.class.getSimpleName());
    private final Logger logger = new Logger(this);

    /**
     * Built from the artist's primary colour in reloadArtist and null without one; onCreateView
     * reads it to tint the spinner, and the ArtistProvider hands it to the rows.
     */
    protected ArtistColours artistTheme = null;
    /**
     * Single-colour state list made from artistTheme.highlightColour and passed to
     * imageLoader.load for track and album covers; null when no primary colour is set.
     */
    private ColorStateList textColors = null;

    private RecyclerView recyclerView;

    private ProgressBar progressBar;

    /**
     * Taken from the application in onAttach, so it is set before onCreateView and before any row
     * binding loads an image.
     */
    protected ImageLoader imageLoader;

    // one loader callback per result type
    private List<SearchLoaderCallbacks> loaderCallbacks;

    // notified when any of the loaders delivers or changes its cursor
    CursorChangeListener cursorListener;
    /**
     * Shown when a swapped-in cursor has no rows and hidden otherwise; it is looked up only after
     * initViews has already started the loaders.
     */
    private TextView emptyView;

    private boolean loaded = false;

    public SearchResultsFragment() {
        super();
        logger.debug(hashCode() + "");

        // Set in the constructor, so it holds for every instance, including those built by
        // newInstance, before any lifecycle method runs.
        autoShowNoConnectivityError = true;
    }

    /**
     * Each argument is applied only when non-null, so a null leaves the fragment's default for
     * that value; for example newInstance(null, 7, null, null, null) sets only the artist id,
     * which initLoader later writes into every loader's bundle and so filters all four queries.
     */
    public static SearchResultsFragment newInstance(
        String contextualMediaId,
        Integer artistId,
        String artistName,
        String artistPrimaryColour,
        String channelCleanName) {

        SearchResultsFragment newInstance = new SearchResultsFragment();
        if (contextualMediaId != null) {
            newInstance.setContextualMediaId(contextualMediaId);
        }
        if (artistId != null) {
            newInstance.setArtistId(artistId);
        }
        if (artistName != null) {
            newInstance.setArtistName(artistName);
        }
        if (artistPrimaryColour != null) {
            newInstance.setArtistPrimaryColour(artistPrimaryColour);
        }
        if (channelCleanName != null) {
            newInstance.setChannelCleanName(channelCleanName);
        }
        return newInstance;
    }

    {
        // This instance initializer runs after super() and before the constructor body, adding
        // these four keys to the base class's argumentKeys list for every instance.
        argumentKeys.add("contextual_media_id");
        argumentKeys.add("artist_id");
        argumentKeys.add("artist_name");
        argumentKeys.add("artist_primary_colour");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onAttach(Activity activity) {
        // inject dependencies
        imageLoader = ((LanlaRixPlayerApplication) activity.getApplicationContext()).getImageLoader();
        // imageLoader is assigned before super.onAttach, so it is already set for anything that
        // runs during the base attach.
        super.onAttach(activity);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Loading starts from onResume only while the fragment is visible to the user;
        // onPostResume is the other caller of maybeLoad.
        if (getUserVisibleHint()) {
            maybeLoad();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();

        loaded = false;
    }

    @Override
    public final void onVisibilityChanged(boolean isVisibleToUser) {
        super.onVisibilityChanged(isVisibleToUser);

        if (!isVisibleToUser) {
            loaded = false;
        }
    }

    /**
     * This runs at most once until loaded is cleared, either in onStop() or when the fragment
     * becomes invisible. That keeps the calls from onResume() and onPostResume() from repeating it.
     */
    private void maybeLoad() {
        if (!loaded) {
            loaded = true;

            getPlayerApplication();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
        if (logger.isDebugEnabled()) logger.debug("called, this: " + this);
        // The view returned by the base class is ignored; this method returns its own inflated
        // layout instead.
        super.onCreateView(inflater, container, savedInstanceState);

        final ViewGroup rootView = (ViewGroup) inflater.inflate(
            R.layout.fragment_search_result_list, container, false);

        // initViews builds the adapter and starts the loaders before progressBar and emptyView are
        // looked up below, so those two fields are still unset while it runs.
        initViews(rootView);

        progressBar = (ProgressBar) rootView.findViewById(R.id.search_result_progress_bar);
        // Without a primary colour artistTheme stays null and the spinner keeps its own colour.
        if (artistTheme != null) {
            ColourUtils.tintDrawable(progressBar.getIndeterminateDrawable(), artistTheme.highlightColour);
        }
        emptyView = (TextView) rootView.findViewById(R.id.empty_text);

        return rootView;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    @Override
    public final void onDestroy() {
        // Loaders are destroyed before the cursor listener is released and before the base class
        // tears down; cursorListener is null when onCreateView never ran, hence the check.
        destroyLoaders();
        if (cursorListener != null) cursorListener.release();
        super.onDestroy();
    }

    @Override
    protected final void reloadArtist() {
        super.reloadArtist();

        // Get ArtistPrimaryColour
        String primaryColour = getArtistPrimaryColour();
        // With a primary colour, artistTheme is rebuilt and textColors follows it only when the
        // lookup returns a theme; without one, textColors is cleared while artistTheme keeps its
        // earlier value.
        if (primaryColour != null) {
            artistTheme = ArtistColours.forPrimaryColour(primaryColour, getActivity());
            if (artistTheme != null) {
                textColors = ColorStateList.valueOf(artistTheme.highlightColour);
            }
        } else {
            textColors = null;
        }
    }

    private void initViews(ViewGroup rootView) {

        // Find RecyclerView for item list; changes in content do not change its layout size.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        initResultsList();
    }

    private void initResultsList() {
        // The provider exists only for an artist-scoped search; without an artist id every binding
        // receives null. Its methods read the fragment's fields on each call, so a later change to
        // artistTheme is seen by rows bound afterwards.
        final ArtistProvider contextForArtist;
        if (getArtistId() != null) {
            contextForArtist = new ArtistProvider() {
                @Override
                public final ArtistColours getPrimaryColour() {
                    return artistTheme;
                }

                @Override
                public final Integer getArtistId() {
                    return SearchResultsFragment.this.getArtistId();
                }

                @Override
                public final String getArtistName() {
                    return SearchResultsFragment.this.getArtistName();
                }

                @Override
                public final String getChannelName() {
                    return getChannelCleanName();
                }
            };
        } else {
            contextForArtist = null;
        }

        // the adapter is created before any cursor exists, since the loaders load data asynchronously

        /**
         * Merges the cursors of all loaders into a single adapter
         */
        final MergeCursorAdapter mergeCursorAdapter = new MergeCursorAdapter(getContext()) {

            // Returns the previous cursor from super.swapCursor and updates the spinner and empty
            // text from the new cursor's row count; for example a count of 0 shows emptyView, a
            // count of 12 hides it.
            @Override
            public final Cursor swapCursor(Cursor newCursor) {
                Cursor oldCursor = super.swapCursor(newCursor);

                // 1. Hide spinner
                if (progressBar != null) {
                    // The spinner is hidden on the first swap and is never shown again here, even
                    // when a later search restarts the loaders.
                    progressBar.setVisibility(View.GONE);
                }

                // 2. Toggle empty view
                if (newCursor.getCount() == 0) {
                    if (emptyView != null) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                // The old cursor is handed back to the caller rather than closed here.
                return oldCursor;
            }

            // Maps the current row to an entity by finding the loader callback whose itemViewType
            // equals viewType and delegating to its rawCursorToObject; an unknown view type yields
            // null, and an SQLException from the mapping propagates to the caller.
            @Override
            public final Object createObjectForViewType(CursorViewBinder viewBinder, int viewType) throws SQLException {
                SearchLoaderCallbacks loaderCallbackAdapter = findAdapterByViewType(viewType);
                if (loaderCallbackAdapter != null) {
                    return loaderCallbackAdapter.rawCursorToObject(viewBinder);
                }
                return null;
            }

            // Translates a loader id into the row view type; for example TRACK_LOADER_ID 3 gives
            // TRACK_VIEW_TYPE 2 and ALBUM_LOADER_ID 2 gives ALBUM_VIEW_TYPE 3, since the two
            // number sets differ. Any other id gives -1.
            @Override
            public final int getViewTypeForLoaderId(int loaderId) {
                switch (loaderId) {
                    case SearchLoaderCallbacks.ALBUM_LOADER_ID:
                        return SearchLoaderCallbacks.ALBUM_VIEW_TYPE;
                    case SearchLoaderCallbacks.TRACK_LOADER_ID:
                        return SearchLoaderCallbacks.TRACK_VIEW_TYPE;
                    case SearchLoaderCallbacks.VIDEO_LOADER_ID:
                        return SearchLoaderCallbacks.VIDEO_VIEW_TYPE;
                    case SearchLoaderCallbacks.ARTICLE_LOADER_ID:
                        return SearchLoaderCallbacks.ARTICLE_VIEW_TYPE;
                }
                return -1;
            }
        };
        if (logger.isDebugEnabled()) {
            logger.debug("new MultiTypeOptionallyBindingOrmLiteMergeCursorAdapter created: " + mergeCursorAdapter);
        }

        // Create the recycler adapter holding the MergeCursorAdapter
        final SearchResultsAdapter searchResultsAdapter = new SearchResultsAdapter(mergeCursorAdapter, contextForArtist);
        if (logger.isDebugEnabled()) logger.debug("new CursorRecyclerAdapter created: " + searchResultsAdapter);

        if (logger.isDebugEnabled()) {
            logger.debug("setting mRecyclerView '" + recyclerView + "'s adapter as cursorRecyclerAdapter: '" + searchResultsAdapter + "'...");
        }
        // The adapter is attached before any cursor exists; rows appear once a loader delivers and
        // cursorListener refreshes it.
        recyclerView.setAdapter(searchResultsAdapter);

        // Decoration that draws the section headers of the adapter
        final GridSpacingDecoration spacingItemDecoration = new GridSpacingDecoration(searchResultsAdapter);
        // Index 0 puts this decoration first among the list's decorations.
        recyclerView.addItemDecoration(spacingItemDecoration, 0);

        // this is the listener that will be called when any of the loaders complete their load
        // or get notified of a change in the underlying data
        cursorListener = new CursorChangeListener() {
            // Runs whenever one loader finishes or its data changes: that loader's cursor is
            // swapped into the merge adapter, then the whole RecyclerView adapter is told its data
            // changed, because the positions of every later section may have shifted.
            @Override
            public final void onCursorChanged(OrmLiteCursor cursor) {
                if (LOG4.isDebugEnabled()) {
                    LOG4.debug("calling ormLiteCursorAdapter.swapCursor('" + cursor + "') count: " + cursor.getCount() + "...");
                }
                mergeCursorAdapter.changeCursor(cursor, null);
                if (LOG4.isDebugEnabled()) {
                    LOG4.debug("ormLiteCursorAdapter.swapCursor() getCount: " + cursor.getCount());
                }
                // Any Throwable from the refresh is caught and only logged at debug level, so a
                // failed notification never propagates back into the loader callback that
                // delivered the cursor.
                try {
                    //This notifies the CursorRecyclerAdapter that the list has been updated.
                    searchResultsAdapter.notifyDataSetChanged();
                } catch (Throwable throwable) {
                    if (LOG4.isDebugEnabled()) {
                        LOG4.debug("Exception notifying CursorRecyclerAdapter of data set change." + throwable);
                    }
                }
            }
        };

        /**
         * Creates the loader callbacks, which report their cursors to cursorListener
         */
        initLoaderCallbacks(mergeCursorAdapter, cursorListener);

        // Every loader first starts with a null search string, so the first results are not
        // filtered by title and are limited only by the artist id, if one is set.
        final LoaderManager loaderManager = LoaderManager.getInstance(this);

        for (final SearchLoaderCallbacks loaderCallback : loaderCallbacks) {
            initLoader(loaderManager, loaderCallback, null);
        }
    }

    /**
     * Restarts all loaders with the given search string; an empty string means no filter.
     */
    public final void setSearchString(final String searchString) {
        // Example: "" becomes null, so no LIKE clause is added and every row of each type matches
        // again; "rock" stays as is and becomes the pattern %rock% in each query.
        String workingSearchString = searchString;
        if (workingSearchString != null && workingSearchString.isEmpty()) workingSearchString = null;

        // loaderCallbacks must already exist, which needs onCreateView to have run; by then each
        // loader exists, so initLoader restarts it with the new arguments.
        final LoaderManager loaderManager = LoaderManager.getInstance(this);

        // for each loader adapter, we restart it
        for (final SearchLoaderCallbacks loaderCallback : this.loaderCallbacks) {
            initLoader(loaderManager, loaderCallback, workingSearchString);
        }
    }

    /**
     * Hides the keyboard and records the analytics event when a video result is clicked.
     */
    private final FeedItemViewModel.ItemClickListener videoClickListener = new FeedItemViewModel.ItemClickListener() {
        @Override
        public final boolean onClick(View clickedView, FeedItemViewModel targetItem) {

            // Hide the onscreen keyboard
            ((InputMethodManager) clickedView.getContext().getSystemService(Context
                .INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(clickedView.getWindowToken(), 0);

            getPlayerApplication().trackEvent(Analytics.AnalyticsEvent.search_result_video_selected);

            // Returns false on every click; the value goes back to FeedItemViewModel's click
            // handling.
            return false;
        }
    };

    /**
     * Delegates to onArticleClick, so article rows differ from video rows only in the analytics
     * event recorded.
     */
    private final FeedItemViewModel.ItemClickListener articleClickListener = (clickedView, targetItem) -> onArticleClick(clickedView, targetItem);

    /**
     * Hides the keyboard and records the analytics event when an article result is clicked.
     */
    private boolean onArticleClick(View clickedView, FeedItemViewModel targetItem) {

        // Hide the onscreen keyboard
        ((InputMethodManager) clickedView.getContext().getSystemService(Context
            .INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(clickedView.getWindowToken(), 0);

        getPlayerApplication().trackEvent(Analytics.AnalyticsEvent.search_result_article_selected);

        return false;
    }

    /**
     * This sets up the loader callbacks that report their cursors to the cursor manager
     */
    private void initLoaderCallbacks(final OrmLiteCursorAdapter ormLiteCursorAdapter, final CursorManager cursorManager) {
        // Builds a fresh list on each call; each of the four constructors registers its loader id
        // with cursorManager, in the order video, track, album, article. The player application is
        // passed as the DatabaseHelper.
        this.loaderCallbacks = new ArrayList<>();
        this.loaderCallbacks.add(new VideoLoaderCallbacks(getActivity(), getPlayerApplication(), ormLiteCursorAdapter, cursorManager));
        this.loaderCallbacks.add(new TrackLoaderCallbacks(getActivity(), getPlayerApplication(), ormLiteCursorAdapter, cursorManager));
        this.loaderCallbacks.add(new AlbumLoaderCallbacks(getActivity(), getPlayerApplication(), ormLiteCursorAdapter, cursorManager));
        this.loaderCallbacks.add(new ArticleLoaderCallbacks(getActivity(), getPlayerApplication(), ormLiteCursorAdapter, cursorManager));
    }

    /**
     * This compares the given value against each callback's loader id. It returns null when
     * nothing matches, or before initLoaderCallbacks has created the list.
     */
    private SearchLoaderCallbacks findAdapterByViewType(final int viewType) {
        if (this.loaderCallbacks != null) {
            for (final SearchLoaderCallbacks loaderCallback : this.loaderCallbacks) {
                // Matches itemViewType, which is the viewType given to each constructor; for
                // example ALBUM_VIEW_TYPE 3 finds the album callbacks, and the first match wins.
                if (loaderCallback.itemViewType == viewType) {
                    return loaderCallback;
                }
            }
        }
        return null;
    }

    private void destroyLoaders() {
        // Nothing to destroy when the view, and with it the loaders, was never created.
        if (loaderCallbacks == null) return;
        final LoaderManager loaderManager = LoaderManager.getInstance(this);
        for (final SearchLoaderCallbacks loaderCallback : loaderCallbacks) {
            // Each loader is destroyed by the same id it was started with, so the LoaderManager
            // drops the loader it holds under that id.
            loaderManager.destroyLoader(loaderCallback.getLoaderId());
        }
    }

    /**
     * Starts or restarts one loader with a bundle holding the fragment's current artist id and the
     * given search string. initLoader reuses an existing loader and ignores new arguments, so an
     * existing loader goes through restartLoader instead, which makes onCreateLoader build a new
     * query from the bundle.
     */
    private void initLoader(final LoaderManager loaderManager, final SearchLoaderCallbacks loaderCallbackAdapter,
                             final String searchString) {
        final Loader loaderExisting = loaderManager.getLoader(loaderCallbackAdapter.getLoaderId());
        if (logger.isDebugEnabled()) {
            logger.debug("loaderManager '" + loaderManager + "' has existing loader with id '" + loaderCallbackAdapter.getLoaderId() + "': " + loaderExisting);
        }

        final Integer artistId = getArtistId();

        Bundle argumentBundle = new Bundle();
        // Keys are written only for non-null values, and onCreateLoader treats an absent key as
        // null; for example artist id 7 with a null search gives a bundle holding only the artist
        // key.
        if (artistId != null) argumentBundle.putInt(SearchLoaderCallbacks.LOADER_BUNDLE_KEY_ARTIST_ID, artistId);
        if (searchString != null)
            argumentBundle.putString(SearchLoaderCallbacks.LOADER_BUNDLE_KEY_SEARCH_STRING, searchString);

        if (loaderExisting == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("initing loader with id '" + loaderCallbackAdapter.getLoaderId() + "' using loaderManager '" + loaderManager + "'...");
            }
            final Loader loaderNew = loaderManager.initLoader(loaderCallbackAdapter.getLoaderId(), argumentBundle, loaderCallbackAdapter);
            if (logger.isDebugEnabled()) {
                logger.debug("initLoader() returned new loader: " + loaderNew);
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("loader with id '" + loaderCallbackAdapter.getLoaderId() + "' already exists, calling restartLoader() for artistId '" + artistId + "' and searchString '" + searchString + "'...");
            }
            loaderManager.restartLoader(loaderCallbackAdapter.getLoaderId(), argumentBundle, loaderCallbackAdapter);
        }
    }

    public final void onPostResume() {
        // This is the second entry point to maybeLoad besides onResume(), and the loaded flag keeps the
        // two from both running it.
        maybeLoad();
    }

    /**
     * Adds header support on top of CursorRecyclerAdapter by using each row's view type as its
     * header id, so rows of one type share a header: all track rows give header id 2 and all video
     * rows give 1.
     */
    abstract static class StickyHeaderAdapter extends CursorRecyclerAdapter implements SpacedAdapter<RecyclerView.ViewHolder> {
        static final class HeaderHolder extends RecyclerView.ViewHolder {
            public TextView titleView;

            public HeaderHolder(View vh) {
                super(vh);
                if (LanlaRixPlayerApplication.LOG.isDebugEnabled()) {
                    LanlaRixPlayerApplication.LOG.debug("constructed with itemView: " + vh);
                }
                // The header layout's root view must itself be a TextView, because it is cast
                // without a check.
                titleView = (TextView) vh;
            }
        }

        StickyHeaderAdapter(MergeCursorAdapter cursorAdapter) {
            super(cursorAdapter);
        }

        // Headers are grouped by the item's view type.
        @Override
        public final long getHeaderId(int position) {
            return getItemViewTypeAt(position);
        }
    }

    /**
     * Binds the merged search rows: it picks a layout per view type, hands the artist provider and
     * fragment to new bindings, fills each row from its mapped entity, and labels each section's
     * header.
     */
    final class SearchResultsAdapter extends StickyHeaderAdapter {

        private final Logger logger = new Logger(this);
        private final ArtistProvider artistContext;

        @Override
        public final RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return createHeaderHolder(parent);
        }

        @Override
        public final void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int rawFlatPosition) {
            // The holder is always a HeaderHolder, since onCreateHeaderViewHolder creates only
            // those.
            bindHeader((HeaderHolder) viewHolder, rawFlatPosition);
        }

        SearchResultsAdapter(MergeCursorAdapter cursorAdapter, final ArtistProvider artistContext) {
            super(cursorAdapter);
            this.artistContext = artistContext;
        }

        /**
         * Sets values that are the same for every row of a layout: the artist provider for all
         * three layouts, plus the fragment for track and album bindings. The instanceof checks
         * skip a binding of any other class.
         */
        @Override
        public final void onBindingCreated(int layoutResId, ViewDataBinding binding) {
            if (layoutResId == R.layout.search_item_track) {
                if (binding instanceof TrackBinding) {
                    TrackBinding trackBinding = (TrackBinding) binding;
                    trackBinding.setArtistProvider(artistContext);
                    trackBinding.setFragment(SearchResultsFragment.this);
                }
            } else if (layoutResId == R.layout.item_vip_post) {
                if (binding instanceof FeedItemBinding) {
                    FeedItemBinding feedItemBinding = (FeedItemBinding) binding;
                    feedItemBinding.setArtistProvider(artistContext);
                }
            } else if (layoutResId == R.layout.search_item_album) {
                if (binding instanceof AlbumBinding) {
                    final AlbumBinding albumBinding = (AlbumBinding) binding;
                    albumBinding.setArtistProvider(artistContext);
                    albumBinding.setFragment(SearchResultsFragment.this);
                }
            }
        }

        /**
         * Dispatches on viewType to the binder for that entity; canonicalObject is what
         * createObjectForViewType produced for the row, and the cast in each branch depends on
         * that pairing.
         */
        @Override
        public final void onBindItemView(View view, ViewDataBinding binding, int rawFlatPosition, int viewType,
                                      Object canonicalObject, Cursor cursor) {
            Context applicationContext = view.getContext().getApplicationContext();
            switch (viewType) {
                case SearchLoaderCallbacks.VIDEO_VIEW_TYPE:
                    bindVideo(applicationContext, canonicalObject, binding);
                    break;
                case SearchLoaderCallbacks.TRACK_VIEW_TYPE:
                    bindTrackView((Content) canonicalObject, (TrackBinding) binding);
                    break;
                case SearchLoaderCallbacks.ALBUM_VIEW_TYPE:
                    bindAlbum(canonicalObject, (AlbumBinding) binding);
                    break;
                // View type 4 has no named constant in this class; such a row binds nothing.
                case 4:
                    break;
                case SearchLoaderCallbacks.ARTICLE_VIEW_TYPE:
                    bindTrack(applicationContext, canonicalObject, binding);
                    break;
            }
        }

        /**
         * Builds a view model from the Video; when fromVideo returns null nothing is bound, so the
         * row keeps whatever it showed before.
         */
        private void bindVideo(Context applicationContext, Object canonicalObject,
                               ViewDataBinding binding) {

            FeedItemViewModel flashBackItemViewModel =
                    FeedItemViewModel.fromVideo(
                            applicationContext,
                            (Video) canonicalObject
                    );

            if (flashBackItemViewModel != null) {
                flashBackItemViewModel.bindVideo((FeedItemBinding) binding, artistContext, videoClickListener);
            }
        }

        /**
         * Used for article rows: builds a feed view model from the Content's fields, passing null
         * where this row has no value and the fragment's artist id last. It binds through
         * bindVideo with articleClickListener, so clicks record the article event.
         */
        private void bindTrack(Context applicationContext, Object canonicalObject,
                               ViewDataBinding binding) {

            final Content content = (Content) canonicalObject;

            FeedItemViewModel flashBackItemViewModel =
                    FeedItemViewModel.create(
                            applicationContext,
                            content.getId(),
                            content.getTitle(),
                            content.getCoverImageUrl(),
                            content.getContentType(),
                            content.getCreatedAt(),
                            null,
                            content.getBundleUniqueNames(),
                            content.getCommentsEnabled(),
                            content.getBodyHtml(),
                            null,
                            null,
                            content.getSubtitle(),
                            content.getPerformerNamesString(),
                            content.getCoverImageCaption(),
                            content.getDuration(),
                            content.getLyrics(),
                            getArtistId()
                    );

            if (flashBackItemViewModel != null) {
                flashBackItemViewModel.bindVideo((FeedItemBinding) binding, artistContext, articleClickListener);
            }
        }

        /**
         * Loads the album's cover into the track row; a null or empty URL leaves imageUri null and
         * logs an error, yet imageLoader.load is still called with that null URI and with
         * textColors, which may itself be null.
         */
        private void bindTrackWithAlbum(Content track, ContentCollection album, TrackBinding binding) {
            if (logger.isDebugEnabled()) {
                logger.debug("Track titled '" + track.getTitle() + "' has been passed with album titled '" + album.getTitle() + "'");
                logger.debug("Album has imageUrl: " + album.getImageUrl());
                logger.debug("Thread:  " + Thread.currentThread().getName());
            }

            // Load the album image into the track's cover
            Uri imageUri = null;

            if (album.getImageUrl() != null && album.getImageUrl().length() > 0) {
                imageUri = Uri.parse(album.getImageUrl());
                if (logger.isDebugEnabled()) {
                    logger.debug("Album has cover image with URI: " + imageUri + ".  On thread: " + Thread.currentThread().getName());
                }
            } else {
                if (logger.isErrorEnabled())
                    logger.error("bindViewDataBindingTrackWithAlbum()", "Album titled '" + album.getTitle() + "' has an invalid image url: " + album.getImageUrl());
            }

            imageLoader.load("search track " + track.getTitle(), imageUri, binding.coverImage,
                    textColors, ImageLoaderOptions.ImageScaleType.DEFAULT);
        }

        /**
         * Binds a track row in two steps: the track is set at once and the old click is cleared,
         * then the album that most recently features it is fetched and, if the row still shows the
         * same track, the album, click handler and cover are bound.
         */
        private void bindTrackView(final Content track, final TrackBinding binding) {
            binding.setTrack(track);
            // a recycled row must not play the track it showed before
            binding.getRoot().setOnClickListener(null);

            // With a null id nothing is fetched, so the row gets no click listener and cannot
            // start playback.
            if (track.getId() != null) { // If we have an id, attempt to fetch the track's album
                // The database lookup runs on the IO scheduler and the result is delivered on the
                // main thread, where the binding may be touched.
                Observable.fromCallable((Callable<ContentCollection>) () -> fetchMostRecentAlbum(track))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<ContentCollection>() {
                        @Override
                        public final void onCompleted() {
                        }

                        @Override
                        public final void onError(Throwable e) {
                            // Errors are only logged; the row stays without an album or a click
                            // handler.
                            if (logger.isErrorEnabled())
                                logger.error("bindViewDataBindingTrack().observable", "Error occurred whilst getting most recent album for track: " + track, e);
                        }

                        @Override
                        public final void onNext(ContentCollection contentCollection) {
                            // the row may have been rebound to another track meanwhile
                            if (binding.getTrack() != track) return;
                            bindCollection(contentCollection);
                        }

                        private void bindCollection(final ContentCollection album) {

                            binding.setAlbum(album);

                            // The click handler is set only here, so a row can start playback only
                            // once its album is known, and it plays in that album's context.
                            binding.getRoot().setOnClickListener(view -> onTrackClicked(album, view));

                            bindTrackWithAlbum(track, album, binding);
                        }

                        private void onTrackClicked(ContentCollection album, View view) {
                            getPlayerApplication().trackEvent(Analytics.AnalyticsEvent.search_result_audio_selected);
                            if (logger.isDebugEnabled()) {
                                logger.debug("track id: " + track.getId() + ", name: '" + track.getTitle() + "', album: " + album);
                            }
                            // The activity is found from the clicked view at click time, not at
                            // bind time.
                            playTrack(ColourUtils.getHostActivity(view), view, track, album.getId());
                        }
                    });
            }
        }

        /**
         * Runs on the IO thread and reads the database helper from the application singleton; an
         * exception from the lookup reaches the subscriber's onError through fromCallable.
         */
        private ContentCollection fetchMostRecentAlbum(Content track) throws Exception {
            if (logger.isDebugEnabled()) {
                logger.debug("Retrieving most recent album featuring track '" + track +
                        "' from contextualMediaId '" + getContextualMediaId() + "' on Thread: " + Thread.currentThread().getName());
            }

            return ContentInCollection.getMostRecentContentCollectionThatFeaturesContentId(LanlaRixPlayerApplication.getInstance().getHelper(), track.getId());
        }

        /**
         * Binds an album row straight from its entity; a null image URL is logged with a stack
         * trace and the cover is loaded with a null URI. The click handler is replaced on each
         * bind, so a recycled row acts on the album it now shows.
         */
        private void bindAlbum(Object canonicalObject, AlbumBinding albumBinding) {
            final ContentCollection contentCollection = (ContentCollection) canonicalObject;

            albumBinding.setAlbum(contentCollection);

            Uri imageUri = null;
            if (contentCollection.getImageUrl() != null) {
                imageUri = Uri.parse(contentCollection.getImageUrl());
            } else if (logger.isErrorEnabled()) {
                logger.error("album has no imageURLString: " + contentCollection, new Throwable());
            }

            imageLoader.load("search result album " + contentCollection.getTitle(), imageUri, albumBinding.coverImage,
                    textColors, ImageLoaderOptions.ImageScaleType.DEFAULT);

            // On click, play the first playable track of this album
            final Integer albumId = contentCollection.getId();
            // albumId is read at bind time and captured by the lambda.
            albumBinding.getRoot().setOnClickListener(view -> onAlbumClicked(albumId, contentCollection, view));
        }

        /**
         * Records the event, then loads every content item of the album on the IO thread and plays
         * the first one the user may access; the album's isNews() value is passed to that query.
         * sourceActivity is taken from the view before the async work, and the later callback
         * reuses it.
         */
        private void onAlbumClicked(Integer albumId, ContentCollection contentCollection, View view) {
            Activity sourceActivity = ColourUtils.getHostActivity(view);

            getPlayerApplication().trackEvent(Analytics.AnalyticsEvent.search_result_album_selected);
            ContentInCollection.getAllContentWithinCollectionForCollectionIdRx(getPlayerApplication()
                    , albumId, contentCollection.isNews())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<Content>>() {
                @Override
                public final void onCompleted() {
                }

                @Override
                public final void onError(Throwable e) {
                    if (logger.isErrorEnabled()) {
                        logger.error("initAdapters().CursorAdapter.bindViewDataBindingAlbum().onClick().onError()", "Error getting first track for albumId " + albumId, e);
                    }
                }

                @Override
                public final void onNext(List<Content> contents) {
                    playFirstPlayable(contents);
                }

                // Walks the contents in the order returned. Example: for tracks A, B and C where A
                // is not available and B is, B plays and C is never checked; if none qualifies, or
                // the list is null or empty, only a debug line is written.
                private void playFirstPlayable(List<Content> contentLinks) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Called on Thread: " + Thread.currentThread().getName());
                    }

                    if (contentLinks != null && contentLinks.size() > 0) {
                        for (Content trackContentLink : contentLinks) {
                            // Without bundle names, load them from the database.
                            if (trackContentLink.getBundleUniqueNames().isEmpty()) {
                                try {
                                    trackContentLink.setBundleUniqueNames(getPlayerApplication().getHelper());
                                } catch (SQLException sqlException) {
                                    if (logger.isErrorEnabled()) {
                                        logger.error("searchResultAlbum.onClick().onNext()", "content.setBundleUniqueNames() returned error for content " + trackContentLink, sqlException);
                                    }
                                }
                            }
                            // A null artist id makes a track count as not playable here.
                            if (trackContentLink.getArtistId() != null && LanlaRixPlayerApplication.isAvailableToUser(trackContentLink.getArtistId(), trackContentLink.getBundleUniqueNames())) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("User is subscribed to one of this content's bundles (" + trackContentLink.getBundleUniqueNames().toString() + "), calling playTrack()...");
                                }
                                playTrack(sourceActivity, view, trackContentLink, albumId);
                                // The return stops at the first playable track.
                                return;
                            } else {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("User is not subscribed to any of this content's bundles (" + trackContentLink.getBundleUniqueNames().toString() + ") for content: " + trackContentLink);
                                }
                            }
                        }
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("no playable tracks on album " + contentCollection.getTitle());
                    }
                }
            });
        }

        /**
         * Starts playback of one track through the activity's media controller. It stops early on
         * a null track id, on a null access type from checkAudioTrackPlaybackAllowed, or on a null
         * contextual media id; otherwise it builds the track's media id and calls playFromMediaId.
         */
        private void playTrack(Activity activity, View clickedView, Content track, Integer contextualAlbumId) {
            if (track.getId() == null) {
                if (logger.isErrorEnabled()) {
                    logger.error("playTrack()", "id of track '" + track + "' is null");
                }
                return;
            }

            final LanlaRixPlayerApplication lanlaRixPlayerApplication = LanlaRixPlayerApplication.getInstance();

            getArtistPrimaryColour();
            // The bundle names are copied into a new ArrayList before being passed on, so the
            // callee gets its own list, not the track's.
            final AccessType playbackStrongestAccessType =
                    lanlaRixPlayerApplication.checkAudioTrackPlaybackAllowed(
                            clickedView,
                            getArtistId(),
                            track.getId(),
                            track.getTitle(),
                            new ArrayList<>(track.getBundleUniqueNames())
                    );

            // A null access type ends playback here; the debug text records that the check itself
            // is expected to open the login screen.
            if (playbackStrongestAccessType == null) {
                if (LOG4.isDebugEnabled()) {
                    LOG4.debug(
                            "not logged in, " +
                                    "checkAudioTrackPlaybackAllowed() should be launching login activity using clickedView '" + clickedView + "'..."
                    );
                }
                return;
            }

            if (LOG4.isDebugEnabled()) {
                LOG4.debug("checkLoggedInAndSubscribedToChannel(" + getArtistId() + ") returned playbackStrongestAccessType: " + playbackStrongestAccessType);
            }

            // Get contextualMediaId
            final String contextualMediaId = getContextualMediaId();
            // Playback needs the contextual media id; without one only an error with a stack trace
            // is logged.
            if (contextualMediaId != null) {
                // Logs analytics event if a user not subscribed to the artist plays content that is on the free tier
                final boolean contentOnFreebie = getPlayerApplication().isContentOnFreeTier(getArtistId(), track.getBundleUniqueNames());
                // The free-tier event fires only when both hold: the user is not subscribed to the
                // fragment's artist and the track's bundles are on the free tier.
                if (!getPlayerApplication().isSubscribedToArtist(getArtistId()) && contentOnFreebie) {
                    lanlaRixPlayerApplication.trackContentEvent(Analytics.AnalyticsEvent.free_tier_audio_played_not_subscribed, track.getId(), track.getTitle());
                }

                final String trackContextualMediaId;
                // Example for track 42: with no album the id is contextualMediaId, the separator,
                // then 42; with album 9, contextualMediaId first gets the album context added
                // through addContext with 9, then the separator and 42 follow.
                if (contextualAlbumId == null) {
                    trackContextualMediaId = contextualMediaId + ArgumentUtils.mediaIdSeparator() + track.getId().toString();
                } else { // play in album context when the album is known, using the `__ALBUM__` marker
                    trackContextualMediaId = ArgumentUtils.addContext(contextualMediaId, "__ALBUM__", contextualAlbumId.toString()) + ArgumentUtils.mediaIdSeparator() + track.getId().toString();
                }
                final Bundle extras = new Bundle();
                // The extras tag the request as a click in a UI list.
                extras.putString("MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE", "MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE_VALUE_UI_LIST_CLICK");

                MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(activity);
                // getMediaController returns null when the activity has no controller set; then
                // only an error is logged and nothing plays.
                if (mediaController != null) {
                    if (LOG4.isDebugEnabled()) {
                        LOG4.debug("calling playFromMediaId(trackContextualMediaId: '" + trackContextualMediaId + "')...");
                    }
                    mediaController.getTransportControls()
                            .playFromMediaId(trackContextualMediaId, extras);
                } else if (LOG4.isErrorEnabled()) {
                    LOG4.error(
                            "playTrack()",
                            "called for trackContextualMediaId " + trackContextualMediaId + ", " +
                                    "MediaControllerCompat.getMediaController() returned null. " +
                                    "Activity: " + activity,
                            new Throwable()
                    );
                }
            } else {
                if (LOG4.isErrorEnabled()) {
                    LOG4.error("playTrack()", "getArgumentContextualMediaId() returned null", new Throwable());
                }
            }
        }

        /**
         * Inflates search_item_header with the parent's layout params but does not attach it to
         * the parent.
         */
        private static HeaderHolder createHeaderHolder(ViewGroup parent) {
            View header = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.search_item_header, parent, false);

            if (LanlaRixPlayerApplication.LOG.isDebugEnabled()) {
                LanlaRixPlayerApplication.LOG.debug("called, returning new HeaderHolder containing view: " + header);
            }

            return new HeaderHolder(header);
        }

        /**
         * Sets the header text from the view type of the item at rawFlatPosition, for example
         * ALBUM_VIEW_TYPE 3 gives the albums header string. An unexpected type is logged and
         * returns without setting text, so a recycled header keeps its old text.
         */
        private void bindHeader(HeaderHolder headerHolder, int rawFlatPosition) {

            final int viewType = getItemViewTypeAt(rawFlatPosition);

            if (LanlaRixPlayerApplication.LOG.isDebugEnabled()) {
                LanlaRixPlayerApplication.LOG.debug("called with headerHolder: " + headerHolder + ", position: " + rawFlatPosition + ", item's viewType: " + viewType);
            }

            int headerStringResourceId;

            switch (viewType) {
                case SearchLoaderCallbacks.VIDEO_VIEW_TYPE:
                    headerStringResourceId = R.string.search_results_header_videos;
                    break;
                case SearchLoaderCallbacks.TRACK_VIEW_TYPE:
                    headerStringResourceId = R.string.search_results_header_tracks;
                    break;
                case SearchLoaderCallbacks.ALBUM_VIEW_TYPE:
                    headerStringResourceId = R.string.search_results_header_albums;
                    break;
                // View type 4 has no named constant and gets the unknown header string.
                case 4:
                    headerStringResourceId = R.string.search_results_header_unknown;
                    break;
                case SearchLoaderCallbacks.ARTICLE_VIEW_TYPE:
                    headerStringResourceId = R.string.search_results_header_articles;
                    break;
                default:
                    if (LanlaRixPlayerApplication.LOG.isErrorEnabled()) {
                        LanlaRixPlayerApplication.LOG.error("SearchStickyHeaderedMergeCursorRecyclerAdapter().onBindHeaderViewHolder()", "called with headerHolder: " + headerHolder + ", position: " + rawFlatPosition + ", item's viewType is unexpected: " + viewType, new Throwable());
                    }
                    return;
            }

            headerHolder.titleView.setText(headerStringResourceId);
        }

        /**
         * Video and article rows share item_vip_post; any type not listed returns -1.
         */
        @Override
        public final int getLayoutRes(int viewType) {
            switch (viewType) {
                case SearchLoaderCallbacks.ALBUM_VIEW_TYPE:
                    return R.layout.search_item_album;
                case SearchLoaderCallbacks.TRACK_VIEW_TYPE:
                    return R.layout.search_item_track;
                case SearchLoaderCallbacks.VIDEO_VIEW_TYPE:
                case SearchLoaderCallbacks.ARTICLE_VIEW_TYPE:
                    return R.layout.item_vip_post;
            }
            return -1;
        }
    }

    /**
     * Loader callbacks that query one entity type and hand the resulting cursor to the cursor manager.
     *
     * @param <T>  The entity class you will be using to load the database via the defined Dao object.
     * @param <ID> The index Class for the entity class you are using.  It is usually Integer.
     */
    abstract static class SearchLoaderCallbacks<T, ID> implements LoaderManager.LoaderCallbacks {
        /**
         * Receives this loader's registration, each new loader, each finished cursor and each
         * reset; in this fragment it is cursorListener.
         */
        private final CursorManager cursorManager;

        final static String LOADER_BUNDLE_KEY_ARTIST_ID = "LOADER_BUNDLE_KEY_ARTIST_ID";
        final static String LOADER_BUNDLE_KEY_SEARCH_STRING = "LOADER_BUNDLE_KEY_SEARCH_STRING";

        /**
         * Ids under which the LoaderManager keeps each loader; each callback class uses its own,
         * so the four loaders coexist in one manager.
         */
        final static int ALBUM_LOADER_ID = 2;
        final static int TRACK_LOADER_ID = 3;
        final static int VIDEO_LOADER_ID = 4;
        final static int ARTICLE_LOADER_ID = 5;

        /**
         * Row view types held in itemViewType and returned by getHeaderId; getViewTypeForLoaderId
         * maps the loader ids onto these.
         */
        final static int VIDEO_VIEW_TYPE = 1;
        final static int TRACK_VIEW_TYPE = 2;
        final static int ALBUM_VIEW_TYPE = 3;
        final static int ARTICLE_VIEW_TYPE = 5;

        /**
         * itemViewType picks the adapter row type and the callback in findAdapterByViewType, while
         * loaderViewType is a separate number passed to cursorManager.onLoaderCreated; the
         * subclasses use 20000, 30000, 40000 and 50000.
         */
        private final int itemViewType;
        private final int loaderId;
        private final int loaderViewType;
        private final Context context;
        private final OrmLiteCursorAdapter cursorAdapter;
        private final Class<T> entityClass;

        /**
         * Used by the subclasses to reach the bundle link tables they join into their queries.
         */
        protected final DatabaseHelper databaseHelper;

        /**
         * @param context        Application context
         * @param databaseHelper Database Helper.
         */
        SearchLoaderCallbacks(
            Context context,
            DatabaseHelper databaseHelper,
            OrmLiteCursorAdapter cursorAdapter,
            int loaderId,
            int viewType,
            Class<T> entityClass,
            int loaderViewType,
            CursorManager cursorManager) {

            this.context = context;
            this.databaseHelper = databaseHelper;
            this.cursorAdapter = cursorAdapter;
            this.cursorManager = cursorManager;
            this.loaderId = loaderId;
            this.entityClass = entityClass;
            this.itemViewType = viewType;
            this.loaderViewType = loaderViewType;

            // Registration happens in the constructor, so the cursor manager knows every loader id
            // before any loader is created. This is why cursorListener must be assigned before
            // initLoaderCallbacks runs.
            cursorManager.registerLoaderId(loaderId);
        }

        /**
         * The framework passes data as Object; the cast makes Java choose the private overload
         * that takes a Cursor, so this method does not call itself.
         */
        @Override
        public final void onLoadFinished(Loader loader, Object data) {
            onLoadFinished(loader, (Cursor) data);
        }

        /**
         * Asked for on every onCreateLoader call, so each new loader's query is built on a DAO
         * from the helper.
         */
        private Dao<T, ID> createDao() throws SQLException {
            return this.databaseHelper.getHelper().createDao(entityClass);
        }

        /**
         * Subclasses build the query here; artistId and searchString are null when their keys are
         * absent from the loader's bundle.
         */
        abstract protected PreparedQuery<T> buildQuery(Dao<T, ID> dao, Integer artistId, String searchString) throws SQLException;

        @Override
        public final Loader<Cursor> onCreateLoader(final int loaderId, final Bundle args) {
            Integer tempArtistId = null;
            // getInt returns 0 for a missing key, so containsKey is what tells "no artist" (null)
            // apart from a real id. initLoader only writes the key when an artist id exists. The
            // args bundle must not be null; initLoader always passes one.
            if (args.containsKey(LOADER_BUNDLE_KEY_ARTIST_ID)) {
                tempArtistId = args.getInt(LOADER_BUNDLE_KEY_ARTIST_ID);
            }
            final Integer artistId = tempArtistId;

            String tempSearchString = null;
            if (args.containsKey(LOADER_BUNDLE_KEY_SEARCH_STRING)) {
                // A key that is present with a null value also leaves the search string null.
                tempSearchString = args.getString(LOADER_BUNDLE_KEY_SEARCH_STRING);
            }
            final String searchString = tempSearchString;

            // Stays null when DAO creation or query building throws SQLException, which is caught
            // and logged here; the null is then returned to the LoaderManager.
            QueryLoader loader = null;

            try {
                if (LOG4.isDebugEnabled()) {
                    LOG4.debug("called for loaderId " + loaderId + ", creating loader for artistId '" + artistId + "' and searchString '" + searchString + "'...");
                }
                Dao<T, ID> dao = createDao();
                PreparedQuery<T> preparedQuery = buildQuery(dao, artistId, searchString);
                loader = new QueryLoader<>(this.context, dao, preparedQuery);
                // notify our cursor manager about this loaderId/viewType pairing
                cursorManager.onLoaderCreated(loader, loaderId, this.loaderViewType);

                if (LOG4.isDebugEnabled()) {
                    LOG4.debug("done for viewType " + this.itemViewType + ", returning new loader: " + loader);
                }
            } catch (SQLException sqlException) {
                if (LOG4.isErrorEnabled()) {
                    LOG4.error("OrmLiteLoaderCallbacks.onCreateLoader()", "SQLException from createDao() or createPreparedQuery() for artistId '" + artistId + "'", sqlException);
                }
            }

            return loader;
        }

        /**
         * Only forwards the cursor to cursorManager, which in this fragment swaps it into the
         * merge adapter and refreshes the list.
         */
        private void onLoadFinished(final Loader loader, final Cursor cursor) {
            if (LOG4.isDebugEnabled()) {
                LOG4.debug("OrmLiteLoaderCallbacks.onLoadFinished(loaderId: " + this.loaderId + ")");
                LOG4.debug("called with cursor '" + cursor + "', calling cursorRecyclerAdapter.onChildCursorLoadFinished()...");
            }
            // pass the loaded cursor on to the cursor manager
            cursorManager.onLoadFinished(loader, cursor);
            if (LOG4.isDebugEnabled()) {
                LOG4.debug("OrmLiteLoaderCallbacks.onLoadFinished(loaderId: " + this.loaderId + ")");
            }
        }

        @Override
        public final void onLoaderReset(Loader loader) {
            if (LOG4.isDebugEnabled()) {
                LOG4.debug("calling mergeCursorManager.onLoaderReset(loaderId: " + this.loaderId + ")...");
            }
            // Reports the reset by loader id, while onLoadFinished passes the loader itself.
            cursorManager.onLoaderReset(this.loaderId);
        }

        final int getLoaderId() {
            return loaderId;
        }

        /**
         * Converts the current row of a raw query cursor into an entity.
         */
        protected T rawCursorToObject(Cursor cursor) throws SQLException {
            // The base version only logs and returns null; the album, track, video and article
            // callbacks each override it.
            if (LOG4.isErrorEnabled())
                LOG4.error("OrmLiteLoaderCallbacks.rawCursorToObject() must be implemented in this subclass as the OrmLite Query is in RAW mode");
            return null;
        }
    }


    /**
     * Loader that delivers its existing cursor when started and reloads when its content has changed.
     */
    public static final class QueryLoader<T> extends DatabaseCursorLoader<T> {
        public QueryLoader(Context context, final Dao dao, final PreparedQuery query) {
            super(context, dao, query);
        }

        /**
         * A loader already holding a cursor hands it over at once and reloads only if a content
         * change was flagged meanwhile; with no cursor yet it always loads. takeContentChanged
         * clears the flag, so one change causes one reload.
         */
        @Override public final void onStartLoading() {
            /* If we currently have a result available, deliver it immediately. */
            if (cursor == null) {
                forceLoad();
            } else {
                deliverResult(cursor);

                if (takeContentChanged()) {
                    // Something has changed so we need to load the results.
                    forceLoad();
                }
            }
        }
    }


    /**
     * This is the loader callback for Albums.
     */
    static final class AlbumLoaderCallbacks extends SearchLoaderCallbacks<ContentCollection, Integer> {

        public AlbumLoaderCallbacks(Context context, DatabaseHelper databaseHelper,
                                    OrmLiteCursorAdapter cursorAdapter,
                                    CursorManager cursorManager) {
            super(
                    context,
                    databaseHelper,
                    cursorAdapter,
                    SearchLoaderCallbacks.ALBUM_LOADER_ID,
                    SearchLoaderCallbacks.ALBUM_VIEW_TYPE,
                    ContentCollection.class,
                    20000,
                    cursorManager
            );
        }

        /**
         * Selects albums whose contentType equals the AUDIO char type, optionally with the artist
         * id and a title containing searchString, ordered by title ascending. Example: artistId 7
         * and "live" give contentType = AUDIO AND artistId = 7 AND title LIKE %live%.
         */
        @Override
        protected PreparedQuery<ContentCollection> buildQuery(Dao<ContentCollection, Integer> contentCollectionDao,
                                                              Integer artistId, String searchString) throws SQLException {

            final QueryBuilder<ContentCollection, Integer> queryBuilder = contentCollectionDao.queryBuilder();
            Where<ContentCollection, Integer> where = queryBuilder.where().eq(
                    "contentType", Content.ContentType.AUDIO.getCharType());

            if (artistId != null) {
                where = where.and().eq("artistId", artistId);
            }

            // and() extends the same Where chain, so its result needs no reassignment; SelectArg
            // binds the pattern as a query argument, while a % or _ typed by the user still acts
            // as a LIKE wildcard.
            if (searchString != null) {
                where.and().like("title", new SelectArg("%" + searchString + "%"));
            }

            queryBuilder.orderBy("title", true);

            // prepare our sql statement
            preparedQuery = queryBuilder.prepare();
            return preparedQuery;
        }

        // the query is not raw, so its own row mapper turns the row into a ContentCollection
        private PreparedQuery<ContentCollection> preparedQuery;

        @Override
        protected ContentCollection rawCursorToObject(Cursor cursor) throws SQLException {
            // mapRow reads the current row through ORMLite's Android results wrapper, with no
            // object cache.
            return preparedQuery.mapRow(new AndroidDatabaseResults(cursor, null, false));
        }


    }


    /**
     * This class knows how to load the tracks from the database.
     */
    static final class TrackLoaderCallbacks extends SearchLoaderCallbacks {

        /**
         * Reads columns by name from each raw row in toTrack.
         */
        private final CursorAdapter.CursorReaderHelper cursorReader = new CursorAdapter.CursorReaderHelper();

        public TrackLoaderCallbacks(Context context, DatabaseHelper databaseHelper,
                                    OrmLiteCursorAdapter cursorAdapter, CursorManager cursorManager) {
            super(
                    context,
                    databaseHelper,
                    cursorAdapter,
                    SearchLoaderCallbacks.TRACK_LOADER_ID,
                    SearchLoaderCallbacks.TRACK_VIEW_TYPE,
                    Content.class,
                    30000,
                    cursorManager
            );
        }

        /**
         * Builds a raw-select query for AUDIO content that adds each track's bundle names. Content
         * is left-joined to ContentInBundle, which is left-joined to ChannelBundle, and rows are
         * grouped by id so each track appears once. Example: a track in bundles free and vip
         * yields bundleUniqueNamesCSV "free,vip"; a track in no bundle keeps its row, with a null
         * CSV.
         */
        @Override
        protected PreparedQuery buildQuery(Dao contentDao,
                                           Integer artistId, String searchString) throws SQLException {

            final QueryBuilder<Content, Integer> queryBuilder = contentDao.queryBuilder();

            // Because the select is raw, ORMLite cannot map the rows itself, which is why
            // rawCursorToObject reads the columns by hand.
            queryBuilder.selectRaw("Content.*", "GROUP_CONCAT(ChannelBundle.uniqueName) AS 'bundleUniqueNamesCSV'");

            final Where<Content, Integer> where = queryBuilder.where();
            where.eq("contentType", Content.ContentType.AUDIO.getCharType());

            if (artistId != null) {
                where.and();
                where.eq("artistId", artistId);
            }

            if (searchString != null) {
                where.and();
                where.like("title", new SelectArg("%" + searchString + "%"));
            }

            final QueryBuilder<ContentInBundle, Integer> contentInBundleQueryBuilder = ContentInBundle.getDao(databaseHelper.getHelper()).queryBuilder();

            contentInBundleQueryBuilder.leftJoin(ChannelBundle.getDao(databaseHelper.getHelper()).queryBuilder());

            queryBuilder.leftJoin(contentInBundleQueryBuilder);

            queryBuilder.orderBy("title", true);
            queryBuilder.groupBy("id");

            // prepare our sql statement
            final PreparedQuery preparedQuery = queryBuilder.prepare();

            if (LOG4.isDebugEnabled()) {
                LOG4.debug("preparedQuery: " + preparedQuery);
            }

            return preparedQuery;
        }

        @Override
        protected Object rawCursorToObject(final Cursor cursor) throws SQLException {
            return toTrack(cursor);
        }

        /**
         * Copies only the columns a track row needs: id, title, artist id, performer names and
         * duration. Example: CSV "free,vip" becomes a mutable list [free, vip], while a null or
         * empty CSV leaves the bundle names untouched.
         */
        private Content toTrack(final Cursor cursor) throws SQLException {
            if (LOG4.isDebugEnabled()) {
                LOG4.debug("called for cursor " + cursor);
            }
            Content track = new Content();

            track.setId(cursorReader.readInteger(cursor, "id"));
            track.setTitle(cursorReader.readString(cursor, "title"));

            track.setArtistId(cursorReader.readInteger(cursor, "artistId"));
            track.setPerformerNamesString(cursorReader.readString(cursor, "performerNamesString"));
            track.setDuration(cursorReader.readInteger(cursor, "duration"));

            final String bundleUniqueNamesCsv = cursorReader.readString(cursor, "bundleUniqueNamesCSV");

            if (bundleUniqueNamesCsv != null && !bundleUniqueNamesCsv.isEmpty()) {
                track.setBundleUniqueNames(new ArrayList(Arrays.asList(bundleUniqueNamesCsv.split(","))));

            }

            if (LOG4.isDebugEnabled()) {
                LOG4.debug("created track: " + track + ", name: " + track.getTitle() + ", bundleUniqueNamesCsv: " + bundleUniqueNamesCsv);
            }
            return track;
        }
    }

    /**
     * This class knows how to load videos from the database.
     */
    static final class VideoLoaderCallbacks extends SearchLoaderCallbacks {

        private final CursorAdapter.CursorReaderHelper cursorReader = new CursorAdapter.CursorReaderHelper();


        public VideoLoaderCallbacks(Context context, DatabaseHelper databaseHelper,
                                    OrmLiteCursorAdapter cursorAdapter,
                                    CursorManager cursorManager) {
            super(
                    context,
                    databaseHelper,
                    cursorAdapter,
                    SearchLoaderCallbacks.VIDEO_LOADER_ID,
                    SearchLoaderCallbacks.VIDEO_VIEW_TYPE,
                    Video.class,
                    40000,
                    cursorManager
            );
        }

        /**
         * Unlike the content queries there is no contentType filter, so the where clause may start
         * empty, and and() is added only when both the artist and the search conditions exist.
         */
        @Override
        protected PreparedQuery buildQuery(Dao videoDao,
                                           Integer artistId, String searchString) throws SQLException {

            final QueryBuilder<Video, Integer> queryBuilder = videoDao.queryBuilder();

            queryBuilder.selectRaw("Video.*", "GROUP_CONCAT(ChannelBundle.uniqueName) AS 'bundleUniqueNamesCSV'");

            final Where<Video, Integer> where = queryBuilder.where();
            if (artistId != null) {
                where.eq("artistId", artistId);
            }

            if (searchString != null) {
                if (artistId != null) {
                    where.and();
                }
                where.like("title", new SelectArg("%" + searchString + "%"));
            }
            // With neither filter the Where holds no clause, so it is removed and the query
            // selects every video.
            if (artistId == null && searchString == null) {
                queryBuilder.setWhere(null);
            }

            // Videos link to bundles through VideosInBundle rather than ContentInBundle, with the
            // same left join to ChannelBundle and grouping by id.
            final QueryBuilder<VideosInBundle, Integer> videoInBundleQueryBuilder = VideosInBundle.getDao(databaseHelper.getHelper()).queryBuilder();

            videoInBundleQueryBuilder.leftJoin(ChannelBundle.getDao(databaseHelper.getHelper()).queryBuilder());

            queryBuilder.leftJoin(videoInBundleQueryBuilder);

            queryBuilder.orderBy("title", true);
            queryBuilder.groupBy("id");

            // prepare our sql statement
            final PreparedQuery preparedQuery = queryBuilder.prepare();

            if (LOG4.isDebugEnabled()) {
                LOG4.debug("preparedQuery: " + preparedQuery);
            }

            return preparedQuery;
        }

        // converts the current cursor row into a Video
        @Override
        protected Object rawCursorToObject(final Cursor cursor) throws SQLException {
            return toVideo(cursor);
        }

        /**
         * Example: an isFreeTier column read as null becomes false through Boolean.TRUE.equals,
         * while commentsEnabled keeps the nullable value as read. The bundle list here is a
         * fixed-size Arrays.asList view.
         */
        private Video toVideo(final Cursor cursor) throws SQLException {
            if (LOG4.isDebugEnabled()) {
                LOG4.debug("called for cursor " + cursor);
            }

            Video video = new Video();

            video.id = cursorReader.readInteger(cursor, "id");
            video.title = cursorReader.readString(cursor, "title");
            video.url = cursorReader.readString(cursor, "url");
            video.thumbnail = cursorReader.readString(cursor, "thumbnail");
            video.source = cursorReader.readString(cursor, "source");
            video.createdAt = cursorReader.readLong(cursor, "createdAt");
            video.updatedAt = cursorReader.readLong(cursor, "updatedAt");
            video.body = cursorReader.readString(cursor, "body");
            video.isFreeTier = Boolean.TRUE.equals(cursorReader.readBoolean(cursor, "isFreeTier"));

            final String bundleUniqueNamesCsv = cursorReader.readString(cursor, "bundleUniqueNamesCSV");

            if (bundleUniqueNamesCsv != null && !bundleUniqueNamesCsv.isEmpty()) {
                video.bundleUniqueNames = Arrays.asList(bundleUniqueNamesCsv.split(","));

            }

            video.commentsEnabled = cursorReader.readBoolean(cursor, "commentsEnabled");

            if (LOG4.isDebugEnabled()) {
                LOG4.debug("created video: " + video + ", thumbnail: " + video.thumbnail + ", bundleUniqueNamesCsv: " + bundleUniqueNamesCsv);
            }

            return video;
        }
    }

    /**
     * This class knows how to load articles from the database.
     */
    static final class ArticleLoaderCallbacks extends SearchLoaderCallbacks {

        private final CursorAdapter.CursorReaderHelper cursorReader = new CursorAdapter.CursorReaderHelper();


        ArticleLoaderCallbacks(Context context, DatabaseHelper databaseHelper,
                               OrmLiteCursorAdapter cursorAdapter,
                               CursorManager cursorManager) {
            super(
                    context,
                    databaseHelper,
                    cursorAdapter,
                    SearchLoaderCallbacks.ARTICLE_LOADER_ID,
                    SearchLoaderCallbacks.ARTICLE_VIEW_TYPE,
                    Content.class,
                    50000,
                    cursorManager
            );
        }

        /**
         * Same shape as the track query but filtered to ARTICLE content, so article and track rows
         * come from the same Content table and are told apart by contentType.
         */
        @Override
        protected PreparedQuery buildQuery(Dao articleDao,
                                           Integer artistId, String searchString) throws SQLException {

            final QueryBuilder<Content, Integer> queryBuilder = articleDao.queryBuilder();

            queryBuilder.selectRaw("Content.*", "GROUP_CONCAT(ChannelBundle.uniqueName) AS 'bundleUniqueNamesCSV'");

            final Where<Content, Integer> where = queryBuilder.where();
            where.eq("contentType", Content.ContentType.ARTICLE.getCharType());

            if (artistId != null) {
                where.and();
                where.eq("artistId", artistId);
            }

            if (searchString != null) {
                where.and();
                where.like("title", new SelectArg("%" + searchString + "%"));
            }

            final QueryBuilder<ContentInBundle, Integer> contentInBundleQueryBuilder = ContentInBundle.getDao(databaseHelper.getHelper()).queryBuilder();

            contentInBundleQueryBuilder.leftJoin(ChannelBundle.getDao(databaseHelper.getHelper()).queryBuilder());

            queryBuilder.leftJoin(contentInBundleQueryBuilder);

            queryBuilder.orderBy("title", true);
            queryBuilder.groupBy("id");

            // prepare our sql statement
            final PreparedQuery preparedQuery = queryBuilder.prepare();

            if (LOG4.isDebugEnabled()) {
                LOG4.debug("Prepared Query: " + preparedQuery);
            }

            return preparedQuery;
        }


        @Override
        protected Object rawCursorToObject(final Cursor cursor) throws SQLException {
            return toArticle(cursor);
        }

        /**
         * Reads a fuller set of columns than toTrack, since article rows are built into a feed
         * view model that uses the body, cover image, dates and comment setting.
         */
        private Content toArticle(final Cursor cursor) {
            if (LOG4.isDebugEnabled()) {
                LOG4.debug("Called for cursor " + cursor);
            }

            Content coontent = new Content();

            coontent.setId(cursorReader.readInteger(cursor, "id"));
            coontent.setArtistId(cursorReader.readInteger(cursor, "artistId"));
            coontent.setTitle(cursorReader.readString(cursor, "title"));
            coontent.setSubtitle(cursorReader.readString(cursor, "subtitle"));
            coontent.setShowDate(cursorReader.readBoolean(cursor, "showDate"));
            coontent.setBodyHtml(cursorReader.readString(cursor, "bodyHtml"));

            coontent.setCommentsEnabled(cursorReader.readBoolean(cursor, "commentsEnabled"));
            coontent.setPerformerNamesString(cursorReader.readString(cursor, "performerNamesString"));
            coontent.setCreatedAt(cursorReader.readLong(cursor, "createdAt"));
            coontent.setUpdatedAt(cursorReader.readLong(cursor, "updatedAt"));
            coontent.setCoverImageUrl(cursorReader.readString(cursor, "coverImageUrl"));
            coontent.setCoverImageCaption(cursorReader.readString(cursor, "coverImageCaption"));

            coontent.setCoverImageHeight(cursorReader.readInteger(cursor, "coverImageHeight"));
            coontent.setCoverImageWidth(cursorReader.readInteger(cursor, "coverImageWidth"));

            // The content type is stored as a string, and only its first character becomes the
            // char content type.
            coontent.setContentType(cursorReader.readString(cursor, "contentType").charAt(0));

            final String bundleUniqueNamesCsv = cursorReader.readString(cursor, "bundleUniqueNamesCSV");
            if (bundleUniqueNamesCsv != null && !bundleUniqueNamesCsv.isEmpty()) {
                coontent.setBundleUniqueNames(Arrays.asList(bundleUniqueNamesCsv.split(",")));
            }

            if (LOG4.isDebugEnabled()) {
                LOG4.debug("Created Content: " + coontent);
            }

            return coontent;
        }
    }

    /**
     * Padlock visibility for a track: GONE when isAvailableToUser accepts its artist id and bundle
     * names, VISIBLE otherwise, including when the artist id is null.
     */
    public int trackPadlockVisibility(Content canonical) {
        if (canonical.getArtistId() != null && LanlaRixPlayerApplication
                .isAvailableToUser(canonical.getArtistId(),
                        canonical.getBundleUniqueNames())
                ) {
            if (logger.isDebugEnabled()) {
                logger.debug("This track, " + canonical + " is available to current user. Hiding padlock...");
            }
            return View.GONE;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("This track, " + canonical + " is not available to current user. Showing padlock...");
            }
            return View.VISIBLE;
        }
    }

    /**
     * Same rule for an album, except that availability is judged on what
     * atLeastOneContentOnBundles returns rather than on the album's own bundle names.
     */
    public int albumPadlockVisibility(ContentCollection canonical) {

        if (canonical.getArtistId() != null && LanlaRixPlayerApplication
                .isAvailableToUser(
                        canonical.getArtistId(),
                        canonical.atLeastOneContentOnBundles())
                ) {
            if (logger.isDebugEnabled()) {
                logger.debug("At least some content on " + canonical.getTitle() + " is available to current user. Hiding padlock...");
            }
            return View.GONE;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("No content on " + canonical.getTitle() + " is available to current user. Showing padlock...");
            }
            return View.VISIBLE;
        }
    }

}
