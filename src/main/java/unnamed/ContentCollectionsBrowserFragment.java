/*
 * Shows one artist's article content from the local database in one of two modes that the user can
 * switch between. Grid mode shows one cell per content collection with its article count, and
 * tapping a cell opens a browser for that collection. List mode shows every article under
 * collection headers, and tapping an article opens its detail screen. Either onCreateView or
 * onViewModeChanged picks an adapter whose GridCursorSupport builds the loader query:
 * buildQueryBuilder joins Content to its collections, and then prepareCollectionQuery or
 * prepareContentQuery shapes the rows. Both modes must keep the RecyclerView's spacing decoration
 * in step: none in grid mode and exactly one at index 0 in list mode.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.MusicPlayerActivity;
import com.lanlarix.android.player.ui.listviewitem.FeedItemViewModel;
import com.lanlarix.kit.database.model.Artist;
import com.lanlarix.kit.database.model.ChannelBundle;
import com.lanlarix.kit.database.model.Content;
import com.lanlarix.kit.database.model.ContentCollection;
import com.lanlarix.kit.database.model.ContentInBundle;
import com.lanlarix.kit.database.model.ContentInCollection;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import kotlin.NotImplementedError;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import unnamed.GridListSwitchableBrowserFragment.ViewMode;

/**
 * Cursor-backed browser of an artist's articles whose rows are bound through VDB data bindings.
 * The fragment also acts as the CollectionItemView handed to row and header bindings (see
 * asGridContent), and bindView receives the clicks that come back from them.
 */
public final class ContentCollectionsBrowserFragment<VDB extends ViewDataBinding> extends CursorBindingBrowserFragment<ComponentRegistry, BaseModel<Integer>, VDB> {

    /**
     * Holds the class logger so that the static nested adapters and view holders can log without a
     * fragment instance.
     */
    public static final Companion Companion = new Companion((byte) 0);
    /**
     * Logger shared by static code, nested classes and the click handlers, separate from the
     * per-instance logger below.
     */
    private static final Logger classLogger = new Logger("ContentCollectionsGridAndListCursorBindingBrowserFragment");
    /**
     * Per-instance logger, used by the instance methods and by the anonymous classes through the
     * outer reference.
     */
    private final Logger logger = new Logger(this);

    public static final class Companion {
        private Companion() {
        }

        /**
         * The byte argument is ignored; it only selects this public constructor over the private
         * one.
         */
        public Companion(byte marker) {
            this();
        }

        /**
         * Static route to the class logger, used by nested classes such as CollectionViewHolder
         * and CollectionCursorAdapter.
         */
        public static Logger getLogger() {
            return access$getLogger$cp();
        }
    }

    /**
     * Returns the class logger so that Companion can reach the private static field.
     */
    public static final Logger access$getLogger$cp() {
        return classLogger;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        if (this.logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("called, browsePath: ");
            sb.append(getContextualMediaId());
        }
        // The superclass builds the view, including the RecyclerView and its first adapter, before
        // the decoration below is added.
        View result = super.onCreateView(inflater, container, savedInstanceState);
        // A list-mode start needs one spacing decoration at index 0, because onViewModeChanged
        // later expects exactly one in list mode and none in grid mode.
        if (getBrowseMode() == ViewMode.LIST) {
            // DataBindingUtil.bind yields null when the view has no binding; that case throws
            // NullPointerException here.
            BrowseListGridBinding binding = (BrowseListGridBinding) DataBindingUtil.bind(result);
            if (binding == null) {
                Intrinsics.throwNpe();
            }
            RecyclerView rvGrid = binding.rvGrid;
            Intrinsics.checkExpressionValueIsNotNull(rvGrid, "binding!!.rvGrid");
            RecyclerView.Adapter adapter = rvGrid.getAdapter();
            // The decoration spaces items through the adapter as a SpacedAdapter, so it is added
            // only when the adapter really is the list adapter.
            if (adapter instanceof ListCursorRecyclerAdapter) {
                binding.rvGrid.addItemDecoration((RecyclerView.ItemDecoration) new GridSpacingDecoration((SpacedAdapter) adapter), 0);
            }
        }
        return result;
    }

    @Override
    public final CursorRecyclerAdapter<ComponentRegistry, VDB> getNewRecyclerAdapter() {
        if (getBrowseMode() == ViewMode.LIST) {
            Context applicationContext = requireContext().getApplicationContext();
            Intrinsics.checkExpressionValueIsNotNull(applicationContext, "requireContext().applicationContext");
            return (CursorRecyclerAdapter) createListAdapter(applicationContext);
        }
        Context applicationContext2 = requireContext().getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext2, "requireContext().applicationContext");
        return createGridAdapter(applicationContext2);
    }

    /**
     * Builds the list-mode adapter from two parts. A two-table cursor adapter turns each joined
     * row into a Content (primary) and a ContentCollection (secondary), and a
     * ListCursorRecyclerAdapter draws the articles as rows and the collections as headers. The
     * collection id column serves as the adapter's id column.
     */
    private final ListCursorRecyclerAdapter<ComponentRegistry, VDB, ContentCollection, Content> createListAdapter(Context context) {
        // One support object is captured by every anonymous method below; its getDefaultMode
        // decides whether the collection table takes part in building rows.
        final GridCursorSupport listSupport = createListSupport();
        GridCursorAdapterGenericTwoTableClass twoTableAdapter = new GridCursorAdapterGenericTwoTableClass(context) {
            @Override
            public final Object createPrimaryObject(Cursor cursor) {
                return buildContent(cursor);
            }

            @Override
            public final Object createSecondaryObject(Cursor cursor) {
                return buildCollection(cursor);
            }

            @Override
            public final boolean excludesSecondaryTable() {
                // Always the opposite of includesSecondaryTable, since both test the same mode.
                return listSupport.getDefaultMode() != ViewMode.LIST;
            }

            @Override
            public final boolean includesSecondaryTable() {
                // The collection table is included only while the support reports LIST as its
                // mode.
                return listSupport.getDefaultMode() == ViewMode.LIST;
            }

            @Override
            public final boolean isTableVisible(String tableName) {
                Intrinsics.checkParameterIsNotNull(tableName, "tableName");
                if (Intrinsics.areEqual((Object) tableName, (Object) "ContentCollection")) {
                    return listSupport.getDefaultMode() == ViewMode.LIST;
                }
                return false;
            }

            // Reads the aliased ContentCollection columns of one joined row. A NULL id means the
            // left join found no collection for this article, and such rows get a collection with
            // id -2, the localized "without collection" header title and the fragment's artist id.
            // For example, an article with no ContentInCollection row yields id -2 rather than
            // null.
            private ContentCollection buildCollection(Cursor cursor) {
                Intrinsics.checkParameterIsNotNull(cursor, "cursor");
                if (ContentCollectionsBrowserFragment.Companion.getLogger().isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Cursor: ");
                    sb.append(cursor);
                }
                ContentCollection collection = new ContentCollection(null, null, null, 7, null);
                // getColumnIndex gives the key the reader looks the column up by, so collection
                // columns are read through their aliases from prepareContentQuery and do not clash
                // with the Content.* columns of the same name.
                Integer id = getReader().readInteger(cursor, getColumnIndex("ContentCollection", "id"));
                if (id != null) {
                    collection.setTitle(getReader().readString(cursor, getColumnIndex("ContentCollection", "title")));
                    collection.setId(id);
                    String imageUrl = getReader().readString(cursor, getColumnIndex("ContentCollection", "imageUrl"));
                    // A null or empty URL is not resolved, so the collection keeps whatever image
                    // URL its constructor gave it.
                    if (imageUrl != null && imageUrl.length() != 0) {
                        LanlaRixPlayerApplication application = access$getLanlaRixPlayerApplication$p();
                        Intrinsics.checkExpressionValueIsNotNull(application, "lanlaRixPlayerApplication");
                        collection.setImageUrl(application.getImageLoader().resolveImageUrl(imageUrl));
                    }
                    // The raw CSV is stored here; CollectionViewHolder later asks
                    // atLeastOneContentOnBundles() for the subscription check.
                    collection.setAtLeastOneContentOnBundlesCSV(getReader().readString(cursor, getColumnIndex("ContentCollection", "atLeastOneContentOnBundlesCSV")));
                    collection.setArtistId(getReader().readInteger(cursor, getColumnIndex("ContentCollection", "artistId")));
                } else {
                    // content without a collection is grouped under a placeholder collection
                    collection.setId(-2);
                    LanlaRixPlayerApplication application = LanlaRixPlayerApplication.getInstance();
                    Intrinsics.checkExpressionValueIsNotNull(application, "LanlaRixPlayerApplicatio\u2026paPassPlayerApplication()");
                    collection.setTitle(application.getApplicationContext().getString(R.string.content_without_collection_header));
                    // The fragment's artist id is set so that CollectionViewHolder.bindCollection,
                    // which throws when artistId is null, can bind this collection too.
                    collection.setArtistId(ContentCollectionsBrowserFragment.this.getArtistId());
                }
                if (ContentCollectionsBrowserFragment.Companion.getLogger().isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Created contentCollection: ");
                    sb.append(collection);
                    sb.append(", id: ");
                    sb.append(collection.getId());
                    sb.append(", title: ");
                    sb.append(collection.getTitle());
                }
                return collection;
            }

            // Builds a Content from the Content.* columns, read by their plain names, plus the
            // computed bundleUniqueNamesCSV column, all from prepareContentQuery's result.
            private Content buildContent(Cursor cursor) throws SQLException {
                Intrinsics.checkParameterIsNotNull(cursor, "cursor");
                Content content = new Content();
                content.setId(getReader().readInteger(cursor, "id"));
                content.setArtistId(getReader().readInteger(cursor, "artistId"));
                content.setTitle(getReader().readString(cursor, "title"));
                content.setSubtitle(getReader().readString(cursor, "subtitle"));
                content.setShowDate(getReader().readBoolean(cursor, "showDate"));
                content.setBodyHtml(getReader().readString(cursor, "bodyHtml"));
                content.setCommentsEnabled(getReader().readBoolean(cursor, "commentsEnabled"));
                content.setPerformerNamesString(getReader().readString(cursor, "performerNamesString"));
                content.setCreatedAt(getReader().readLong(cursor, "createdAt"));
                content.setUpdatedAt(getReader().readLong(cursor, "updatedAt"));
                // The content type column is required: a null value throws NullPointerException,
                // and an empty string makes StringsKt.first throw NoSuchElementException.
                String contentType = getReader().readString(cursor, "contentType");
                if (contentType == null) {
                    Intrinsics.throwNpe();
                }
                // Only the first character of the stored type string is kept as the content type.
                content.setContentType(StringsKt.first((CharSequence) contentType));
                // bundleUniqueNamesCSV comes from GROUP_CONCAT in prepareContentQuery. A content
                // row with no bundle yields NULL there, which gives an empty list.
                String bundleUniqueNamesCSV = getReader().readString(cursor, "bundleUniqueNamesCSV");
                List list;
                if (bundleUniqueNamesCSV != null) {
                    // Splits on commas without trimming, so "a,b" gives ["a", "b"] and "a, b"
                    // gives ["a", " b"].
                    list = StringsKt.split((CharSequence) bundleUniqueNamesCSV, new String[]{","}, false, 0);
                } else {
                    list = null;
                }
                if (list == null) {
                    list = new ArrayList();
                }
                // The list is copied into a mutable list before it is stored on the content.
                content.setBundleUniqueNames(CollectionsKt.toMutableList((Collection) list));
                content.setCoverImageUrl(getReader().readString(cursor, "coverImageUrl"));
                content.setCoverImageHeight(getReader().readInteger(cursor, "coverImageHeight"));
                content.setCoverImageWidth(getReader().readInteger(cursor, "coverImageWidth"));
                content.setCoverImageCaption(getReader().readString(cursor, "coverImageCaption"));
                if (ContentCollectionsBrowserFragment.Companion.getLogger().isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Created content: ");
                    sb.append(content);
                }
                return content;
            }
        };
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "context.applicationContext");
        // The list adapter routes header creation and binding to the helpers below and routes row
        // binding to listSupport, so one support object serves both the cursor adapter and the
        // recycler adapter.
        return (ListCursorRecyclerAdapter) new ListCursorRecyclerAdapter(applicationContext, twoTableAdapter) {
            @Override
            public final RecyclerView.ViewHolder onCreateHeaderViewHolder(Cursor cursor, ViewGroup group, boolean placeholderAtStart) {
                // Passes the cursor and placeholder flag on to createHeaderViewHolder.
                return createHeaderViewHolder(cursor, group, placeholderAtStart);
            }

            @Override
            public final void onBindItemView(View view, ViewDataBinding binding, int position, int secondPosition, Object rowData, Cursor cursor) {
                // Rows are bound through listSupport.bindItem, the same path the support uses when
                // it is called on its own.
                bindRow(view, (VDB) binding, position, (ComponentRegistry) rowData, cursor);
            }

            @Override
            public final void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, HeaderItem headerItem) {
                // Every header item reaching this adapter is treated as a ContentCollection; any
                // other type fails with ClassCastException.
                bindCollectionHeader(viewHolder, (ContentCollection) headerItem);
            }

            @Override
            public final int getLayoutRes(int position) {
                // All positions use the list layout, whatever the position.
                return listSupport.getLayoutRes(ViewMode.LIST);
            }

            private void bindRow(View itemView, VDB dataBinding, int position, ComponentRegistry rowData, Cursor cursor) {
                Intrinsics.checkParameterIsNotNull(itemView, "itemView");
                Intrinsics.checkParameterIsNotNull(dataBinding, "dataBinding");
                Intrinsics.checkParameterIsNotNull(rowData, "rowData");
                Intrinsics.checkParameterIsNotNull(cursor, "cursor");
                listSupport.bindItem(itemView, dataBinding, position, rowData, cursor);
            }

            @Override
            public final String getIdColumnName(CursorAdapter cursorAdapter) {
                Intrinsics.checkParameterIsNotNull(cursorAdapter, "cursorAdapter");
                // The id column comes from the two-table adapter's collection id alias; any other
                // CursorAdapter type fails the cast.
                return ((GridCursorAdapterGenericTwoTableClass) cursorAdapter).getColumnIndex("ContentCollection", "id");
            }

            // Returns an empty wrap-content HeaderViewHolder only when placeholderAtStart is set
            // and the cursor is on its first row. Every other header inflates the
            // content_collection_header card inside a CollectionViewHolder, which is not attached
            // to the parent yet.
            private RecyclerView.ViewHolder createHeaderViewHolder(Cursor cursor, ViewGroup parent, boolean placeholderAtStart) {
                Intrinsics.checkParameterIsNotNull(cursor, "cursor");
                Intrinsics.checkParameterIsNotNull(parent, "parent");
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                if (placeholderAtStart && cursor.getPosition() == 0) {
                    Context parentContext = parent.getContext();
                    Intrinsics.checkExpressionValueIsNotNull(parentContext, "parent.context");
                    return new HeaderViewHolder(parentContext);
                }
                CollectionCardBinding binding = (CollectionCardBinding) DataBindingUtil.inflate(inflater, R.layout.content_collection_header, parent, false);
                Intrinsics.checkExpressionValueIsNotNull(binding, "binding");
                return new CollectionViewHolder(binding);
            }

            // CollectionViewHolder headers get the collection and this fragment as grid context.
            // HeaderViewHolder placeholders are left empty, and any other holder type only
            // triggers a warning with a stack trace.
            private void bindCollectionHeader(RecyclerView.ViewHolder viewHolder, ContentCollection data) {
                Intrinsics.checkParameterIsNotNull(viewHolder, "viewHolder");
                Intrinsics.checkParameterIsNotNull(data, "data");
                if (viewHolder instanceof CollectionViewHolder) {
                    if (ContentCollectionsBrowserFragment.this.logger.isDebugEnabled()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Called with CollectionHeaderHolder and ContentCollection id: ");
                        sb.append(data.getId());
                        sb.append(", title: '");
                        sb.append(data.getTitle());
                        sb.append('\'');
                    }
                    ((CollectionViewHolder) viewHolder).bindCollection(data, ContentCollectionsBrowserFragment.this.asGridContent());
                    return;
                }
                if (!(viewHolder instanceof HeaderViewHolder) && ContentCollectionsBrowserFragment.this.logger.isWarnEnabled()) {
                    ContentCollectionsBrowserFragment.this.logger.warn("onBindHeaderViewHolder()", "called with viewHolder with unexpected type: " + viewHolder.getClass().getName(), new Throwable());
                }
            }

            @Override
            public final int getSpanCount(int position) {
                return 1;
            }
        };
    }

    /**
     * Builds the grid adapter. CollectionCursorAdapter turns each grouped row into a
     * ContentCollection, and CollectionGridAdapter presents it through the same grid support,
     * which also binds the cells. The one collectionCursorAdapter instance is passed both as
     * itself and as a plain CursorAdapter.
     */
    private final CursorRecyclerAdapter<ComponentRegistry, VDB> createGridAdapter(Context context) {
        GridCursorSupport<ComponentRegistry, Content, VDB> cursorSupport = createGridSupport();
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "context.applicationContext");
        CollectionCursorAdapter collectionCursorAdapter = new CollectionCursorAdapter(applicationContext, cursorSupport);
        context.getApplicationContext();
        CursorAdapter cursorAdapter = (CursorAdapter) collectionCursorAdapter;
        return new CollectionGridAdapter(cursorSupport, context, collectionCursorAdapter, cursorAdapter);
    }

    /**
     * Casts this fragment to CollectionItemView; the result is passed as the grid context to row
     * view models and collection headers.
     */
    public final CollectionItemView asGridContent() {
        return (CollectionItemView) this;
    }

    @Override
    public final GridCursorSupport<ComponentRegistry, BaseModel<Integer>, VDB> getCursorSupport() {
        if (this.logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Called while getViewMode() is: ");
            sb.append(getBrowseMode());
        }
        if (getBrowseMode() == ViewMode.LIST) {
            return (GridCursorSupport<ComponentRegistry, BaseModel<Integer>, VDB>) (GridCursorSupport) createListSupport();
        }
        return (GridCursorSupport<ComponentRegistry, BaseModel<Integer>, VDB>) (GridCursorSupport) createGridSupport();
    }

    /**
     * List-mode support: loader id 1, the horizontal row layout and a raw SELECT built by
     * prepareContentQuery, with each row bound as one article from its Content model.
     */
    private final GridCursorSupport<ComponentRegistry, Content, VDB> createListSupport() {
        return (GridCursorSupport) new GridCursorSupport() {
            // Hands the view model and grid context to the shared binding helper.
            private void bindCategoryChildViewModel(ViewDataBinding dataBinding, CategoryChildViewModel vm, CollectionItemView gridContext) {
                Intrinsics.checkParameterIsNotNull(dataBinding, "dataBinding");
                Intrinsics.checkParameterIsNotNull(vm, "vm");
                Intrinsics.checkParameterIsNotNull(gridContext, "gridContext");
                GridCursorSupport.GridCursorSupportHelper.bindCategoryChildViewModel(dataBinding, vm, gridContext);
            }

            @Override
            public final void bindItem(View view, ViewDataBinding binding, int position, Object rowData, Cursor cursor) {
                bindRow(view, (VDB) binding, position, (ComponentRegistry) rowData, cursor);
            }

            @Override
            public final ViewMode getDefaultMode() {
                // The mode is worked out by the helper from this support; createListAdapter's
                // table visibility depends on it being LIST.
                return GridCursorSupport.GridCursorSupportHelper.getBrowseModeOf(this);
            }

            @Override
            public final ViewMode getBrowseMode() {
                return ViewMode.LIST;
            }

            @Override
            public final PreparedQuery<Content> createQuery(DatabaseHelper ormLiteWrapperProvider, Bundle bundle) {
                Intrinsics.checkParameterIsNotNull(ormLiteWrapperProvider, "ormLiteWrapperProvider");
                if (ContentCollectionsBrowserFragment.this.logger.isDebugEnabled()) {
                }
                QueryBuilder builder = access$buildQueryBuilder(ormLiteWrapperProvider, bundle, true);
                return access$prepareContentQuery(ContentCollectionsBrowserFragment.this, builder);
            }

            @Override
            public final Dao<Content, ?> getDao(DatabaseHelper ormLiteWrapperProvider) {
                try {
                    Intrinsics.checkParameterIsNotNull(ormLiteWrapperProvider, "ormLiteWrapperProvider");
                    Dao dao = BaseModel.getDao(ormLiteWrapperProvider.getOrmLiteWrapper(), Content.class);
                    Intrinsics.checkExpressionValueIsNotNull(dao, "BaseModel.getDao(ormLite\u2026per, Content::class.java)");
                    return dao;
                } catch (Throwable undeclared) {
                    throw sneakyThrow(undeclared);
                }
            }

            // Takes the Content that buildContent put into rowData (throwing NullPointerException
            // if there is none) and works out the subscription state from the fragment's Artist
            // and the content's bundle names. It then binds a CategoryChildViewModel with this
            // fragment as grid context, so that clicks come back to bindView.
            private void bindRow(View itemView, VDB dataBinding, int position, ComponentRegistry rowData, Cursor cursor) {
                Intrinsics.checkParameterIsNotNull(itemView, "itemView");
                Intrinsics.checkParameterIsNotNull(dataBinding, "dataBinding");
                Intrinsics.checkParameterIsNotNull(rowData, "rowData");
                Intrinsics.checkParameterIsNotNull(cursor, "cursor");
                if (ContentCollectionsBrowserFragment.this.logger.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Called with JoinedResults from position: ");
                    sb.append(position);
                    sb.append(" & cursorDataMode: ");
                    sb.append(getDefaultMode());
                }
                BaseModel model = rowData.findByType(Content.class);
                if (model == null) {
                    Intrinsics.throwNpe();
                }
                Content content = (Content) model;
                Integer id = content.getId();
                String title = content.getTitle();
                String coverImageUrl = content.getCoverImageUrl();
                String bodyHtml = content.getBodyHtml();
                Long createdAt = content.getCreatedAt();
                LanlaRixPlayerApplication application = access$getLanlaRixPlayerApplication$p();
                Artist artist = access$getArtist$p(ContentCollectionsBrowserFragment.this);
                // The fragment's Artist must already be loaded; if it is null, list rows cannot
                // bind and NullPointerException is thrown.
                if (artist == null) {
                    Intrinsics.throwNpe();
                }
                Integer artistId = artist.id;
                Intrinsics.checkExpressionValueIsNotNull(artistId, "artist!!.id");
                // Subscription is checked against the artist's id and the bundles this article
                // belongs to, as parsed from bundleUniqueNamesCSV.
                Boolean isSubscribed = application.isSubscribed(artistId.intValue(), (Collection) content.getBundleUniqueNames());
                Intrinsics.checkExpressionValueIsNotNull(isSubscribed, "lanlaRixPlayerApplicatio\u2026ontent.bundleUniqueNames)");
                boolean subscribed = isSubscribed;
                Collection<String> bundleUniqueNames = (Collection) content.getBundleUniqueNames();
                Boolean commentsEnabled = content.getCommentsEnabled();
                Character contentType = content.getContentType();
                CategoryChildViewModel viewModel = new CategoryChildViewModel(id, title, null, coverImageUrl, null, null, bodyHtml, createdAt, subscribed,
                        bundleUniqueNames, commentsEnabled, contentType, null, null, null, 126976);
                if (ContentCollectionsBrowserFragment.this.logger.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Calling bindCategoryChildViewModel() with viewModel: ");
                    sb.append(viewModel);
                }
                bindCategoryChildViewModel(dataBinding, viewModel, ContentCollectionsBrowserFragment.this.asGridContent());
            }

            @Override
            public final StatementBuilder.StatementType getStatementType() {
                return StatementBuilder.StatementType.SELECT_RAW;
            }

            @Override
            public final int getLoaderId() {
                return 1;
            }

            @Override
            public final int getLayoutRes(ViewMode viewMode) {
                Intrinsics.checkParameterIsNotNull(viewMode, "viewMode");
                // Every list row uses the horizontal list item layout, whatever view mode is
                // passed in.
                return R.layout.categories_list_item_horizontal;
            }

            // The adapters of this fragment give their own spans, so each row fills one cell.
            @Override
            public final int getColumnSpan(ViewMode viewMode) {
                return 1;
            }

            // Throws the given throwable as it is, checked or not, and never returns; the declared
            // return type only lets callers write "throw sneakyThrow(...)".
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        };
    }

    /**
     * Grid-mode support: loader id 2, the vertical cell layout and a grouped raw SELECT from
     * prepareCollectionQuery, with each row bound as one collection cell with its article count.
     */
    private final GridCursorSupport<ComponentRegistry, Content, VDB> createGridSupport() {
        return (GridCursorSupport) new GridCursorSupport() {
            private void bindCategoryChildViewModel(ViewDataBinding dataBinding, CategoryChildViewModel vm, CollectionItemView gridContext) {
                Intrinsics.checkParameterIsNotNull(dataBinding, "dataBinding");
                Intrinsics.checkParameterIsNotNull(vm, "vm");
                Intrinsics.checkParameterIsNotNull(gridContext, "gridContext");
                GridCursorSupport.GridCursorSupportHelper.bindCategoryChildViewModel(dataBinding, vm, gridContext);
            }

            @Override
            public final void bindItem(View view, ViewDataBinding binding, int position, Object rowData, Cursor cursor) {
                bindRow(view, (VDB) binding, position, (ComponentRegistry) rowData, cursor);
            }

            @Override
            public final ViewMode getDefaultMode() {
                // The mode is worked out by the shared helper from this support object.
                return GridCursorSupport.GridCursorSupportHelper.getBrowseModeOf(this);
            }

            @Override
            public final ViewMode getBrowseMode() {
                return ViewMode.GRID;
            }

            @Override
            public final PreparedQuery<Content> createQuery(DatabaseHelper ormLiteWrapperProvider, Bundle bundle) {
                Intrinsics.checkParameterIsNotNull(ormLiteWrapperProvider, "ormLiteWrapperProvider");
                if (ContentCollectionsBrowserFragment.this.logger.isDebugEnabled()) {
                }
                // listMode false leaves out the bundle joins, so COUNT(Content.id) in
                // prepareCollectionQuery counts each article once instead of once per bundle.
                QueryBuilder builder = access$buildQueryBuilder(ormLiteWrapperProvider, bundle, false);
                return access$prepareCollectionQuery(ContentCollectionsBrowserFragment.this, builder);
            }

            @Override
            public final Dao<Content, ?> getDao(DatabaseHelper ormLiteWrapperProvider) {
                try {
                    Intrinsics.checkParameterIsNotNull(ormLiteWrapperProvider, "ormLiteWrapperProvider");
                    // Same Content DAO lookup as the list support, with checked exceptions
                    // rethrown unchanged.
                    Dao dao = BaseModel.getDao(ormLiteWrapperProvider.getOrmLiteWrapper(), Content.class);
                    Intrinsics.checkExpressionValueIsNotNull(dao, "BaseModel.getDao(ormLite\u2026per, Content::class.java)");
                    return dao;
                } catch (Throwable undeclared) {
                    throw sneakyThrow(undeclared);
                }
            }

            // Takes the ContentCollection from rowData and substitutes the "without collection"
            // collection when its id is NULL. It reads the count column added by
            // prepareCollectionQuery and binds a view model whose subtitle is the article count.
            // Subscription is checked against the fragment's argument artist id, not the loaded
            // Artist.
            private void bindRow(View itemView, VDB dataBinding, int position, ComponentRegistry rowData, Cursor cursor) {
                Intrinsics.checkParameterIsNotNull(itemView, "itemView");
                Intrinsics.checkParameterIsNotNull(dataBinding, "dataBinding");
                Intrinsics.checkParameterIsNotNull(rowData, "rowData");
                Intrinsics.checkParameterIsNotNull(cursor, "cursor");
                if (ContentCollectionsBrowserFragment.this.logger.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Called with JoinedResults from position: ");
                    sb.append(position);
                    sb.append(", cursorDataMode: ");
                    sb.append(getDefaultMode());
                }
                // The row must hold a ContentCollection; if none is found, NullPointerException is
                // thrown.
                BaseModel model = rowData.findByType(ContentCollection.class);
                if (model == null) {
                    Intrinsics.throwNpe();
                }
                ContentCollection collection = (ContentCollection) model;
                if (ContentCollectionsBrowserFragment.this.logger.isVerboseEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("ID: ");
                    sb.append(collection.getId());
                    sb.append(", TITLE: ");
                    sb.append(collection.getTitle());
                    sb.append(", CONTENT IDS: ");
                    sb.append(collection.getContentIds());
                }
                // The grouped query yields one row with NULL collection id for all articles that
                // have no collection; it becomes id -2 and takes the artist's image when the
                // Artist is loaded.
                if (collection.getId() == null) {
                    // content without a collection is grouped under a placeholder collection
                    collection.setId(-2);
                    LanlaRixPlayerApplication application = LanlaRixPlayerApplication.getInstance();
                    Intrinsics.checkExpressionValueIsNotNull(application, "LanlaRixPlayerApplicatio\u2026paPassPlayerApplication()");
                    collection.setTitle(application.getApplicationContext().getString(R.string.content_without_collection));
                    Artist artist = access$getArtist$p(ContentCollectionsBrowserFragment.this);
                    if (artist != null) {
                        LanlaRixPlayerApplication playerApplication = access$getLanlaRixPlayerApplication$p();
                        Intrinsics.checkExpressionValueIsNotNull(playerApplication, "lanlaRixPlayerApplication");
                        collection.setImageUrl(playerApplication.getImageLoader().buildImageUrl(artist.imageURLString, ImageUrlBuilder.ImageType.ARTIST_IMAGE));
                    }
                }
                // The contentCount column exists only in prepareCollectionQuery's result, so this
                // support depends on being paired with that query.
                int contentCount = cursor.getInt(cursor.getColumnIndex("contentCount"));
                // Pluralizes by count: 1 gives "1 article", while 0 gives "0 articles" and 3 gives
                // "3 articles".
                String articleCount = new StringBuilder().append(contentCount).append(" article").append(contentCount != 1 ? "s" : "").toString();
                Integer id = collection.getId();
                String title = collection.getTitle();
                String imageUrl = collection.getImageUrl();
                LanlaRixPlayerApplication application = access$getLanlaRixPlayerApplication$p();
                Integer argumentArtistId = ContentCollectionsBrowserFragment.this.getArtistId();
                Intrinsics.checkExpressionValueIsNotNull(argumentArtistId, "argumentArtistId");
                // Subscription is true when the application reports the artist's bundles as
                // covering at least one bundle listed in the collection's CSV.
                Boolean isSubscribed = application.isSubscribed(argumentArtistId.intValue(), collection.atLeastOneContentOnBundles());
                Intrinsics.checkExpressionValueIsNotNull(isSubscribed, "lanlaRixPlayerApplicatio\u2026astOneContentOnBundles())");
                boolean subscribed = isSubscribed;
                Collection<String> atLeastOneContentOnBundles = (Collection) collection.getAtLeastOneContentOnBundles();
                CategoryChildViewModel viewModel = new CategoryChildViewModel(id, title, articleCount, imageUrl, null, null, null, null, subscribed,
                        atLeastOneContentOnBundles, null, null, null, null, null, 129264);
                if (ContentCollectionsBrowserFragment.this.logger.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Calling bindCategoryChildViewModel() with ViewModel: ");
                    sb.append(viewModel);
                }
                bindCategoryChildViewModel(dataBinding, viewModel, ContentCollectionsBrowserFragment.this.asGridContent());
            }

            @Override
            public final StatementBuilder.StatementType getStatementType() {
                // Raw rows are needed because the grouped SELECT returns collection columns and a
                // count rather than Content objects.
                return StatementBuilder.StatementType.SELECT_RAW;
            }

            @Override
            public final int getLoaderId() {
                // Loader id for grid mode, distinct from the list support's 1.
                return 2;
            }

            @Override
            public final int getLayoutRes(ViewMode viewMode) {
                Intrinsics.checkParameterIsNotNull(viewMode, "viewMode");
                // Every grid cell uses the vertical item layout, whatever view mode is passed in.
                return R.layout.categories_list_item_vertical;
            }

            // The adapters of this fragment give their own spans, so each row fills one cell.
            @Override
            public final int getColumnSpan(ViewMode viewMode) {
                return 1;
            }

            // Same undeclared rethrow as the list support's helper.
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        };
    }

    @Override
    public final void onViewModeChanged(ViewMode oldViewMode, ViewMode newViewMode) {
        Intrinsics.checkParameterIsNotNull(oldViewMode, "oldViewMode");
        Intrinsics.checkParameterIsNotNull(newViewMode, "newViewMode");
        if (this.logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Called with newViewMode: ");
            sb.append(newViewMode);
            sb.append(", Thread: ");
            Thread currentThread = Thread.currentThread();
            Intrinsics.checkExpressionValueIsNotNull(currentThread, "Thread.currentThread()");
            sb.append(currentThread.getName());
        }
        RecyclerView rvBrowseGridList = (RecyclerView) requireView().findViewById(R.id.rvGrid);
        if (rvBrowseGridList != null) {
            CursorRecyclerAdapter newAdapter = null;
            if (newViewMode == ViewMode.GRID) {
                // Grid mode expects the one list decoration at index 0 and removes it; any other
                // count is only logged, and the decorations are left as they are.
                if (rvBrowseGridList.getItemDecorationCount() == 1) {
                    rvBrowseGridList.removeItemDecorationAt(0);
                } else if (this.logger.isWarnEnabled()) {
                    this.logger.warn("onViewModeChanged()", "Unexpected itemDecorationCount before removing " + rvBrowseGridList.getItemDecorationCount(), new Throwable());
                }
                Context applicationContext = requireContext().getApplicationContext();
                Intrinsics.checkExpressionValueIsNotNull(applicationContext, "requireContext().applicationContext");
                newAdapter = createGridAdapter(applicationContext);
            } else {
                Context applicationContext2 = requireContext().getApplicationContext();
                Intrinsics.checkExpressionValueIsNotNull(applicationContext2, "requireContext().applicationContext");
                newAdapter = (CursorRecyclerAdapter) createListAdapter(applicationContext2);
                // The list adapter needs its spacing decoration added at index 0, but only when
                // none is present, so that switching twice never stacks two of them.
                if (rvBrowseGridList.getItemDecorationCount() == 0) {
                    rvBrowseGridList.addItemDecoration((RecyclerView.ItemDecoration) new GridSpacingDecoration((SpacedAdapter) newAdapter), 0);
                } else if (this.logger.isWarnEnabled()) {
                    this.logger.warn("onViewModeChanged()", "Unexpected itemDecorationCount before adding: " + rvBrowseGridList.getItemDecorationCount(), new Throwable());
                }
            }
            if (this.logger.isDebugEnabled()) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append("Calling recyclerView.swapAdapter with newAdapter: ");
                sb2.append(newAdapter);
                sb2.append(" ...");
            }
            // The adapter is swapped before the loader starts, so the loader's cursor reaches the
            // adapter now attached to the RecyclerView.
            rvBrowseGridList.swapAdapter((RecyclerView.Adapter) newAdapter, false);
            LoaderManager loaderManager = getLoaderManager();
            Intrinsics.checkExpressionValueIsNotNull(loaderManager, "loaderManager");
            CursorAdapter cursorAdapter = newAdapter.getCursorAdapter();
            Intrinsics.checkExpressionValueIsNotNull(cursorAdapter, "newAdapter.cursorAdapter");
            // Starts the loader for the new adapter's cursor adapter; each mode's support has its
            // own loader id, so the two modes do not share a loader.
            initLoader(loaderManager, cursorAdapter, newAdapter);
        }
    }

    @Override
    protected final void restoreArgumentsFromSavedState(Bundle args) {
        Intrinsics.checkParameterIsNotNull(args, "args");
        String contentCollectionIdString = ArgumentUtils.getPathValue(getContextualMediaId(), "__CONTENT_FOR_COLLECTION__");
        if (contentCollectionIdString != null) {
            args.putInt("LOADER_BUNDLE_KEY_CONTENTCOLLECTION_ID", Integer.parseInt(contentCollectionIdString));
        }
    }

    /**
     * Builds the shared Content query: only ARTICLE-type content of the bundle's artist,
     * left-joined to ContentInCollection and ContentCollection so that articles without a
     * collection still come back with NULL collection columns. In list mode the bundle tables are
     * joined as well. Checked exceptions from DAO lookups are rethrown unchanged.
     */
    private static QueryBuilder<Content, Integer> buildQueryBuilder(DatabaseHelper databaseHelper, Bundle bundle, boolean listMode) {
        try {
            // A missing bundle gives a null artist id, while a bundle without the key gives 0
            // through Bundle.getInt.
            Integer artistId = bundle != null ? Integer.valueOf(bundle.getInt("LOADER_BUNDLE_KEY_ARTIST_ID")) : null;
            OrmLiteWrapper ormLiteWrapper = databaseHelper.getOrmLiteWrapper();
            Dao contentDao = BaseModel.getDao(ormLiteWrapper, Content.class);
            Dao collectionDao = BaseModel.getDao(ormLiteWrapper, ContentCollection.class);
            Dao contentInCollectionDao = BaseModel.getDao(ormLiteWrapper, ContentInCollection.class);
            QueryBuilder collectionQB = collectionDao.queryBuilder();
            // Collections are ordered by position on the joined builder; the prepare methods add
            // their own raw order as well.
            collectionQB.orderBy("position", true);
            QueryBuilder contentInCollectionQB = contentInCollectionDao.queryBuilder();
            contentInCollectionQB.leftJoin(collectionQB);
            QueryBuilder contentAndCollectionsQB = contentDao.queryBuilder();
            // Only rows of the artist whose type equals the ARTICLE character are kept.
            contentAndCollectionsQB.where().eq("artistId", artistId).and().eq("contentType", Content.ContentType.ARTICLE.getCharType());
            contentAndCollectionsQB.leftJoin(contentInCollectionQB);
            // List mode left-joins ContentInBundle and ChannelBundle to the
            // content. prepareContentQuery's GROUP_CONCAT(ChannelBundle.uniqueName) needs these
            // tables, and content with no bundle still returns with a NULL name.
            if (listMode) {
                ContentInBundle.Companion companion = ContentInBundle.Companion;
                OrmLiteWrapper w = databaseHelper.getOrmLiteWrapper();
                Intrinsics.checkExpressionValueIsNotNull(w, "ormLiteWrapperProvider.ormLiteWrapper");
                QueryBuilder<ContentInBundle, Integer> contentInBundleQB = companion.getDao(w).queryBuilder();
                ChannelBundle.Companion companion2 = ChannelBundle.Companion;
                OrmLiteWrapper w2 = databaseHelper.getOrmLiteWrapper();
                Intrinsics.checkExpressionValueIsNotNull(w2, "ormLiteWrapperProvider.ormLiteWrapper");
                contentInBundleQB.leftJoin(companion2.getDao(w2).queryBuilder());
                contentAndCollectionsQB.leftJoin(contentInBundleQB);
            }
            Intrinsics.checkExpressionValueIsNotNull(contentAndCollectionsQB, "contentAndCollectionsQB");
            return contentAndCollectionsQB;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Turns the joined builder into one row per collection: its id, title, image URL, bundle CSV
     * and COUNT(Content.id) AS contentCount. All articles without a collection fall into a single
     * group with NULL columns, which grid binding shows as "without collection".
     */
    private final PreparedQuery<Content> prepareCollectionQuery(QueryBuilder<Content, Integer> contentQB) {
        try {
            contentQB.selectRaw("ContentCollection.id", "ContentCollection.title", "ContentCollection.imageUrl", "ContentCollection.atLeastOneContentOnBundlesCSV", "COUNT(Content.id) AS " + "contentCount");
            // IFNULL puts collections with no position after every position below 999999. For
            // example, positions 2, NULL and 1 come out as 1, 2 and then the NULL one, with ties
            // broken by title.
            contentQB.orderByRaw("IFNULL(contentcollection.position,999999), contentcollection.title, contentincollection.contentsortorder, content.title");
            // The grouping lists the selected collection columns, so the count is taken per
            // collection.
            contentQB.groupByRaw("ContentCollection.id, ContentCollection.title, ContentCollection.imageUrl, ContentCollection.atLeastOneContentOnBundlesCSV");
            if (this.logger.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Content Query Builder's prepareStatementString(): ");
                sb.append(contentQB.prepareStatementString());
            }
            PreparedQuery<Content> prepare = contentQB.prepare();
            Intrinsics.checkExpressionValueIsNotNull(prepare, "contentQB.prepare()");
            return prepare;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Turns the joined builder into one row per article and collection. Content.* is kept, bundle
     * unique names are joined into bundleUniqueNamesCSV, and collection columns are aliased. For
     * example, an article in bundles A and B gives one row with "A,B", and one in no bundle gives
     * NULL.
     */
    private final PreparedQuery<Content> prepareContentQuery(QueryBuilder<Content, Integer> contentQB) {
        try {
            // The collection columns are aliased because Content.* already has columns named id,
            // title, artistId and imageUrl; buildCollection reads these aliases through
            // getColumnIndex.
            contentQB.selectRaw("Content.*", "GROUP_CONCAT(ChannelBundle.uniqueName) AS 'bundleUniqueNamesCSV'", "ContentCollection.id AS " + ContentCollection.Companion.getColumnAlias("id"), "ContentCollection.title AS " + ContentCollection.Companion.getColumnAlias("title"), "ContentCollection.artistId AS " + ContentCollection.Companion.getColumnAlias("artistId"), "ContentCollection.imageUrl AS " + ContentCollection.Companion.getColumnAlias("imageUrl"), "ContentCollection.atLeastOneContentOnBundlesCSV AS " + ContentCollection.Companion.getColumnAlias("atLeastOneContentOnBundlesCSV"));
            // Ordering by collection position and title first keeps each collection's articles
            // together, then orders them by their sort order within the collection and by title.
            contentQB.orderByRaw("IFNULL(contentcollection.position,999999), contentcollection.title, contentincollection.contentsortorder, content.title");
            String allTableColumns = ContentColumns.Companion.getAllColumnNamesWithTableName();
            // Grouping on every Content column plus the collection aliases collapses the extra
            // rows from the bundle join, so GROUP_CONCAT gathers all of an article's bundles into
            // one row.
            contentQB.groupByRaw(allTableColumns + ", " + ContentCollection.Companion.getColumnAlias("id") + ", " + ContentCollection.Companion.getColumnAlias("title") + ", " + ContentCollection.Companion.getColumnAlias("artistId") + ", " + ContentCollection.Companion.getColumnAlias("imageUrl") + ", " + ContentCollection.Companion.getColumnAlias("atLeastOneContentOnBundlesCSV"));
            if (this.logger.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Content QueryBuilder's prepareStatementString(): ");
                sb.append(contentQB.prepareStatementString());
            }
            PreparedQuery<Content> prepare = contentQB.prepare();
            Intrinsics.checkExpressionValueIsNotNull(prepare, "contentQB.prepare()");
            return prepare;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Static bridge that lets the anonymous supports call the private static query builder.
     */
    public static final QueryBuilder access$buildQueryBuilder(DatabaseHelper databaseHelper, Bundle bundle, boolean listMode) {
        return buildQueryBuilder(databaseHelper, bundle, listMode);
    }

    /**
     * Bridge for the list support's query preparation.
     */
    public static final PreparedQuery access$prepareContentQuery(ContentCollectionsBrowserFragment fragment, QueryBuilder contentQB) {
        return fragment.prepareContentQuery(contentQB);
    }

    /**
     * Bridge for the grid support's query preparation.
     */
    public static final PreparedQuery access$prepareCollectionQuery(ContentCollectionsBrowserFragment fragment, QueryBuilder contentQB) {
        return fragment.prepareCollectionQuery(contentQB);
    }

    /**
     * Bridge to the private per-instance logger.
     */
    public static final Logger access$getLogger$p(ContentCollectionsBrowserFragment fragment) {
        return fragment.logger;
    }

    /**
     * Bridge to the player application, used by the anonymous adapters and supports.
     */
    public static final LanlaRixPlayerApplication access$getLanlaRixPlayerApplication$p() {
        return getPlayerApplication();
    }

    /**
     * Bridge to the fragment's Artist; it returns null when the artist is not loaded, which list
     * binding does not allow but grid binding handles.
     */
    public static final Artist access$getArtist$p(ContentCollectionsBrowserFragment fragment) {
        return fragment.getArtist();
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cursor adapter behind the grid adapter: each grouped row becomes a ContentCollection through
     * createSecondaryObject. createPrimaryObject always throws, so this adapter can only serve
     * rows that never ask for a Content, and it reports no secondary table and no visible table.
     */
    static final class CollectionCursorAdapter extends GridCursorAdapterGenericTwoTableClass {
        /**
         * The support passed in at construction is kept in this field.
         */
        private final GridCursorSupport<?, ?, ?> cursorSupport;

        @Override
        public final Object createPrimaryObject(Cursor cursor) {
            return notImplementedContent(cursor);
        }

        @Override
        public final Object createSecondaryObject(Cursor cursor) {
            return buildCollection(cursor);
        }

        public CollectionCursorAdapter(Context context, GridCursorSupport<?, ?, ?> cursorSupport) {
            super(context);
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(cursorSupport, "cursorSupport");
            this.cursorSupport = cursorSupport;
        }

        /**
         * Always throws NotImplementedError; it is rethrown unchanged, so callers see the error
         * itself and not a wrapper.
         */
        private static Content notImplementedContent(Cursor cursor) {
            try {
                Intrinsics.checkParameterIsNotNull(cursor, "cursor");
                throw (Throwable) new NotImplementedError("An operation is not implemented: ".concat(String.valueOf("not implemented")));
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        }

        /**
         * Reads the collection columns of one grouped row as they are stored. Unlike the list
         * variant, it does not resolve the image URL or replace a NULL id; grid bindRow does that
         * replacement.
         */
        private final ContentCollection buildCollection(Cursor cursor) {
            Intrinsics.checkParameterIsNotNull(cursor, "cursor");
            ContentCollection contentCollection = new ContentCollection(null, null, null, 7, null);
            contentCollection.setId(getReader().readInteger(cursor, getColumnIndex("ContentCollection", "id")));
            contentCollection.setTitle(getReader().readString(cursor, getColumnIndex("ContentCollection", "title")));
            contentCollection.setImageUrl(getReader().readString(cursor, getColumnIndex("ContentCollection", "imageUrl")));
            contentCollection.setAtLeastOneContentOnBundlesCSV(getReader().readString(cursor, getColumnIndex("ContentCollection", "atLeastOneContentOnBundlesCSV")));
            if (ContentCollectionsBrowserFragment.Companion.getLogger().isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Created contentCollection: ");
                sb.append(contentCollection);
                sb.append(", ID: ");
                sb.append(contentCollection.getId());
                sb.append(", TITLE: ");
                sb.append(contentCollection.getTitle());
                sb.append(", IMAGE URL: ");
                sb.append(contentCollection.getImageUrl());
                sb.append(", COUNT: ");
                sb.append(contentCollection.getNumContent());
                sb.append(", CONTENT IDS: ");
                sb.append(contentCollection.getContentIds());
            }
            return contentCollection;
        }

        @Override
        public final boolean includesSecondaryTable() {
            return false;
        }

        @Override
        public final boolean isTableVisible(String tableName) {
            // No table is reported as visible for any name.
            Intrinsics.checkParameterIsNotNull(tableName, "tableName");
            return false;
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Holds one inflated collection header card and fills it from a ContentCollection. It shows
     * the image when there is a URL and the padlock when the artist's bundles do not cover any of
     * the collection's bundles.
     */
    public static final class CollectionViewHolder extends RecyclerView.ViewHolder {
        private final CollectionCardBinding binding;

        public CollectionViewHolder(CollectionCardBinding binding) {
            super(binding.getRoot());
            Intrinsics.checkParameterIsNotNull(binding, "binding");
            this.binding = binding;
        }

        /**
         * The collection must carry an artistId, or NullPointerException is thrown; the list
         * adapter's buildCollection sets one on the "without collection" header.
         * executePendingBindings at the end applies the binding at once rather than on the next
         * frame.
         */
        public final void bindCollection(ContentCollection contentCollection, CollectionItemView gridContent) {
            Intrinsics.checkParameterIsNotNull(contentCollection, "contentCollection");
            Intrinsics.checkParameterIsNotNull(gridContent, "gridContent");
            if (ContentCollectionsBrowserFragment.Companion.getLogger().isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Called with contentCollection id: ");
                sb.append(contentCollection);
                sb.append(".id, title: ");
                sb.append(contentCollection.getTitle());
            }
            this.binding.setContentCollection(contentCollection);
            this.binding.setGridContext(gridContent);
            // INVISIBLE keeps the image's space in the layout, so headers with and without images
            // keep the same size.
            if (contentCollection.getImageUrl() == null || contentCollection.getImageUrl().length() == 0) {
                AppCompatImageView appCompatImageView = this.binding.ivCollectionImage;
                Intrinsics.checkExpressionValueIsNotNull(appCompatImageView, "binding.ivCollectionImage");
                appCompatImageView.setVisibility(View.INVISIBLE);
            } else {
                LanlaRixPlayerApplication instance = LanlaRixPlayerApplication.getInstance();
                Intrinsics.checkExpressionValueIsNotNull(instance, "LanlaRixPlayerApplicatio\u2026paPassPlayerApplication()");
                // The image is loaded with high priority, tagged with a label built from the
                // collection.
                instance.getImageLoader().load(contentCollection.getImageUrl(), (ImageView) this.binding.ivCollectionImage, "content collection '" + contentCollection + ".title'", Picasso.Priority.HIGH);
                AppCompatImageView appCompatImageView2 = this.binding.ivCollectionImage;
                Intrinsics.checkExpressionValueIsNotNull(appCompatImageView2, "binding.ivCollectionImage");
                appCompatImageView2.setVisibility(View.VISIBLE);
            }
            LanlaRixPlayerApplication instance2 = LanlaRixPlayerApplication.getInstance();
            Integer artistId = contentCollection.getArtistId();
            if (artistId == null) {
                Intrinsics.throwNpe();
            }
            Boolean isSubscribed = instance2.isSubscribed(artistId.intValue(), contentCollection.atLeastOneContentOnBundles());
            Intrinsics.checkExpressionValueIsNotNull(isSubscribed, "LanlaRixPlayerApplicatio\u2026astOneContentOnBundles())");
            // The padlock is hidden when subscribed and shown otherwise; both cases are set
            // because recycled holders may keep the previous visibility.
            if (isSubscribed.booleanValue()) {
                ImageView imageView = this.binding.ivPadlock;
                Intrinsics.checkExpressionValueIsNotNull(imageView, "binding.ivPadlock");
                imageView.setVisibility(View.INVISIBLE);
            } else {
                ImageView imageView2 = this.binding.ivPadlock;
                Intrinsics.checkExpressionValueIsNotNull(imageView2, "binding.ivPadlock");
                imageView2.setVisibility(View.VISIBLE);
            }
            this.binding.executePendingBindings();
        }
    }

    /**
     * Empty header holding a bare FrameLayout, returned for the placeholder at the start of the
     * list.
     */
    public static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(Context context) {
            super(new FrameLayout(context));
            Intrinsics.checkParameterIsNotNull(context, "context");
            View itemView = this.itemView;
            Intrinsics.checkExpressionValueIsNotNull(itemView, "itemView");
            // Both -2 values are ViewGroup.LayoutParams.WRAP_CONTENT, so the empty frame takes no
            // fixed size.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        }
    }

    @Override
    public final void bindView(View viewClicked, CategoryChildViewModel viewModel) {
        Intrinsics.checkParameterIsNotNull(viewClicked, "viewClicked");
        Intrinsics.checkParameterIsNotNull(viewModel, "viewModel");
        switch (getBrowseMode()) {
            case LIST:
                openFeedItem(viewClicked, viewModel);
                return;
            case GRID:
                navigateToCollection(viewClicked, viewModel);
                return;
            default:
                return;
        }
    }

    /**
     * Opens an article's detail screen once the application's playback check returns an access
     * type; a null result opens nothing. The screen opens only when the host activity is a
     * MusicPlayerActivity, and any failure while building it is caught and logged. The detail
     * fragment gets the artist's details, the clicked title as list header and a FeedItemViewModel
     * built from the clicked view model.
     */
    private final void openFeedItem(View viewClicked, CategoryChildViewModel viewModel) {
        FeedItemViewModel feedItemViewModel;
        if (classLogger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("View: ");
            sb.append(viewClicked);
            sb.append(", ViewModel: ");
            sb.append(viewModel);
            sb.append(" was clicked");
        }
        LanlaRixPlayerApplication instance = LanlaRixPlayerApplication.getInstance();
        Integer argumentArtistId = getArtistId();
        Intrinsics.checkExpressionValueIsNotNull(argumentArtistId, "argumentArtistId");
        int artistIdValue = argumentArtistId;
        Integer contentId = viewModel.getId();
        String contentTitle = viewModel.getTitle();
        Collection<String> contentBundles = viewModel.getOnBundles();
        getArtistPrimaryColour();
        // The check takes the artist, content id, title and bundles of the clicked item; only a
        // non-null access type lets the detail screen open.
        AccessType playbackStrongestAccessType = instance.checkVideoPlaybackAllowed(viewClicked, artistIdValue, contentId, contentTitle, contentBundles);
        if (playbackStrongestAccessType != null) {
            if (classLogger.isDebugEnabled()) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append("checkVideoPlaybackAllowed(");
                sb2.append(getArtistId());
                sb2.append(") returned playbackStrongestAccessType: ");
                sb2.append(playbackStrongestAccessType);
            }
            HostActivity findActivity = ColourUtils.getHostActivity(viewClicked);
            if (findActivity != null && (findActivity instanceof MusicPlayerActivity)) {
                try {
                    Context context = viewClicked.getContext();
                    Intrinsics.checkExpressionValueIsNotNull(context, "viewClicked.context");
                    Context applicationContext = context.getApplicationContext();
                    Integer id = viewModel.getId();
                    String title = viewModel.getTitle();
                    String imageUrl = viewModel.getImageUrl();
                    Character contentType = viewModel.getContentType();
                    Long createdAt = viewModel.getDateSeconds();
                    Boolean subscribed = viewModel.isFreeTier();
                    Collection<String> bundleUniqueNames = viewModel.getOnBundles();
                    Boolean commentsEnabled = viewModel.getCommentsEnabled();
                    String bodyHtml = viewModel.getBody();
                    String videoUrl = viewModel.getSubtitle();
                    String videoProvider = viewModel.getPerformerNames();
                    String videoId = viewModel.getImageCaption();
                    Integer videoDuration = viewModel.getDuration();
                    String videoThumbnailUrl = viewModel.getLyricsValue();
                    Integer artistId = getArtistId();
                    Intrinsics.checkExpressionValueIsNotNull(artistId, "argumentArtistId");
                    // The bundle names are copied to a list, and the video-related fields are
                    // taken from the view model's subtitle, performer names, image caption,
                    // duration and lyrics getters.
                    feedItemViewModel = FeedItemViewModel.create(applicationContext, id, title, imageUrl, contentType, createdAt, subscribed, CollectionsKt.toList(bundleUniqueNames), commentsEnabled, bodyHtml, null, null, videoUrl, videoProvider, videoId, videoDuration, videoThumbnailUrl, artistId.intValue());
                    FeedItemDetailFragment openedFragment = new FeedItemDetailFragment();
                    openedFragment.setArtistId(getArtistId());
                    // The clicked item's title is the detail screen's list header.
                    openedFragment.setListHeader(viewModel.getTitle());
                    openedFragment.setArtistName(getArtistName());
                    openedFragment.setArtistPrimaryColour(getArtistPrimaryColour());
                    openedFragment.setChannelCleanName(getChannelCleanName());
                    openedFragment.putFeedItemViewModel(feedItemViewModel);
                    // The detail screen opens without starting video playback.
                    openedFragment.putVideoAutoplay(false);
                    if (classLogger.isDebugEnabled()) {
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append("Launching new FeedItemDetailFragment with argumentListHeader: ");
                        sb3.append(viewModel.getTitle());
                        sb3.append("...");
                    }
                    ((MusicPlayerActivity) findActivity).switchMainFragment(openedFragment);
                } catch (Throwable th) {
                    if (classLogger.isWarnEnabled()) {
                        this.logger.debug("Unable to open FeedItemDetailFragment");
                    }
                }
            }
        }
    }

    /**
     * Opens a browser for the clicked collection by appending its id under
     * __CONTENT_FOR_COLLECTION__ to this fragment's path. The new fragment reads it back in
     * restoreArgumentsFromSavedState. The "without collection" cell appends -2. Nothing happens
     * unless the host is a MusicPlayerActivity.
     */
    private final void navigateToCollection(View viewClicked, CategoryChildViewModel viewModel) {
        if (classLogger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("View: ");
            sb.append(viewClicked);
            sb.append(", ViewModel: ");
            sb.append(viewModel);
            sb.append(" was clicked");
        }
        HostActivity findActivity = ColourUtils.getHostActivity(viewClicked);
        if (findActivity instanceof MusicPlayerActivity) {
            String routePath = ArgumentUtils.appendToPath(getContextualMediaId(), "__CONTENT_FOR_COLLECTION__", String.valueOf(viewModel.getId()));
            if (this.logger.isDebugEnabled()) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append("Navigating to: ");
                sb2.append(routePath);
                sb2.append("... Using args - artistName: ");
                sb2.append(getArtistName());
                sb2.append(", listHeader: ");
                sb2.append(getListHeader());
                sb2.append(", artist: ");
                sb2.append(getArtist());
            }
            ((MusicPlayerActivity) findActivity).showBrowserFragment(routePath, viewModel.getTitle(), getArtist(), getBrowseMode());
        }
    }

    @Override
    public final boolean isViewModeSupported(ViewMode viewmode) {
        Intrinsics.checkParameterIsNotNull(viewmode, "viewmode");
        return getBrowseMode() == ViewMode.GRID;
    }

    @Override
    public final ArtistColours getArtistColours() {
        ArtistColours artistColours = this.headerColours;
        Intrinsics.checkExpressionValueIsNotNull(artistColours, "artistColours");
        return artistColours;
    }

    @Override
    public final boolean isAvailable() {
        return false;
    }

    @Override
    public final boolean isSelected() {
        return true;
    }

    @Override
    public final String getMainContentTag() {
        return "";
    }

    @Override
    public final String getAspectRatio() {
        return "16:9";
    }

    @Override
    public final int getDimensionRes() {
        return R.dimen.grid_16x9_image_dimen;
    }

    /**
     * Created lazily and may stay null; clearCache checks for that.
     */
    private HashMap cache;

    @Override
    public final void clearCache() {
        if (this.cache != null) {
            this.cache.clear();
        }
    }

    @Override
    public final void onDestroyView() {
        // The superclass tears down its view first, and then the cache is cleared.
        super.onDestroyView();
        clearCache();
    }
}
