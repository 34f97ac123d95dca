/*
 * Lists article content for one artist, optionally narrowed to one content collection, as rows
 * bound from a database cursor in list or grid form. restoreArgumentsFromSavedState puts a
 * collection id into the loader arguments. createQuery reads those arguments to build a raw-select
 * ORMLite query that joins collection and bundle tables and groups to one row per content. The
 * cursor adapter's toContent turns each row back into a Content, which bindItem passes through
 * bindContent into a CategoryChildViewModel, with access worked out from the item's bundle names.
 * bindView handles a click by checking access and opening a detail fragment in the hosting player
 * activity.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.MusicPlayerActivity;
import com.lanlarix.android.player.ui.listviewitem.FeedItemViewModel;
import com.lanlarix.kit.database.model.ChannelBundle;
import com.lanlarix.kit.database.model.Content;
import com.lanlarix.kit.database.model.ContentInBundle;
import com.lanlarix.kit.database.model.ContentInCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Fragment for browsing articles
 */
public final class BrowseContentFragment
        extends CursorBindingBrowserFragment<Content, Content, ViewDataBinding>
        implements CollectionItemView, CursorBindingBrowserFragment.GridCursorSupport {
  /**
   * Holds no state; it is built once through the byte-marker constructor, which only forwards to
   * the private one.
   */
  public static final BrowseContentFragment.Companion Companion = new BrowseContentFragment.Companion((byte) 0);
  /**
   * The logger is named from the Companion class, so its tag is the simple name "Companion".
   */
  private static final Logger logger = new Logger(BrowseContentFragment.Companion.getClass().getSimpleName());
  /**
   * Emptied by clearCache when the view is destroyed; while it is null, clearCache does nothing.
   */
  private HashMap viewCache;

  /**
   * Checks that all three arguments are non-null, then hands the binding of the view model to the
   * shared grid cursor helper, with this fragment as the grid context.
   */
  private static void bindDataBinding(ViewDataBinding dataBinding, CategoryChildViewModel vm,
                                      CollectionItemView gridContext) {
    Intrinsics.checkNotNullParameter(dataBinding, "dataBinding");
    Intrinsics.checkNotNullParameter(vm, "vm");
    Intrinsics.checkNotNullParameter(gridContext, "gridContext");
    CursorBindingBrowserFragment.GridCursorSupport.GridCursorSupportHelper.bindCategoryChildViewModel(dataBinding, vm, gridContext);
  }

  /**
   * Called for each cursor row; the row object is the Content built by the adapter's
   * cursorToObject, which is what makes the cast hold.
   */
  @Override
  public final void bindItem(View moreView, ViewDataBinding dataBinding, int rowIndex, Object obj,
                            Cursor cursor) {
    this.bindContent(moreView, dataBinding, (Content) obj, cursor);
  }

  /**
   * The default view mode is decided by the grid cursor helper, given this fragment.
   */
  @Override
  public final GridListSwitchableBrowserFragment.ViewMode getDefaultMode() {
    return CursorBindingBrowserFragment.GridCursorSupport.GridCursorSupportHelper.getBrowseModeOf(this);
  }

  /**
   * The fragment returns itself as its grid cursor support, since it implements GridCursorSupport.
   */
  @Override
  public final CursorBindingBrowserFragment.GridCursorSupport<Content, Content, ViewDataBinding> getCursorSupport() {
    return (CursorBindingBrowserFragment.GridCursorSupport) this;
  }

  /**
   * Returns this fragment as the CollectionItemView that bindDataBinding hands to the helper.
   */
  private CollectionItemView getGridContext() {
    CollectionItemView itemView = (CollectionItemView) this;
    return itemView;
  }

  /**
   * Copies the collection id found in the contextual media id into the loader arguments.
   */
  @Override
  protected final void restoreArgumentsFromSavedState(Bundle args) {
    Intrinsics.checkNotNullParameter(args, "args");
      // When no collection id is found, the key is left unset, and createQuery reads that as no
      // collection filter. A value that is not a decimal integer makes parseInt throw
      // NumberFormatException.
      String collectionId = ArgumentUtils
              .getPathValue(getContextualMediaId(), "__CONTENT_FOR_COLLECTION__");
      if (collectionId != null) {
        args.putInt("LOADER_BUNDLE_KEY_CONTENTCOLLECTION_ID", Integer.parseInt(collectionId));
      }
  }


    /**
     * SELECT_RAW matches createQuery, which replaces the selected columns through selectRaw, so
     * rows come back as raw columns that toContent maps by name.
     */
    @Override
    public final StatementBuilder.StatementType getStatementType() {
        return StatementBuilder.StatementType.SELECT_RAW;
    }


    /**
     * The adapter is given the application context rather than the fragment's context.
     * requireContext throws IllegalStateException if the fragment is not attached.
     */
    @Override
    public final CursorAdapter<Content> createCursorAdapter() {
        Context context = this.requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "requireContext().applicationContext");
        return (CursorAdapter)(new CursorAdapter(applicationContext) {
            @Override
            public final Object cursorToObject(Cursor cursor) {
                // Every row becomes a new Content object; a null cursor gives an empty Content
                // with no fields set.
                return this.toContent(cursor);
            }

            // Columns are read by name, so they must match the content columns that createQuery
            // selects plus the bundleUniqueNamesCSV alias.
            private Content toContent(Cursor cursor) {
                Content modelObj = new Content();
                if (cursor != null) {
                    modelObj.setId(getReader().readInteger(cursor, "id"));
                    modelObj.setArtistId(getReader().readInteger(cursor, "artistId"));
                    modelObj.setTitle(getReader().readString(cursor, "title"));
                    modelObj.setSubtitle(getReader().readString(cursor, "subtitle"));
                    modelObj.setShowDate(getReader().readBoolean(cursor, "showDate"));
                    modelObj.setBodyHtml(getReader().readString(cursor, "bodyHtml"));
                    modelObj.setCommentsEnabled(getReader().readBoolean(cursor, "commentsEnabled"));
                    modelObj.setPerformerNamesString(getReader().readString(cursor, "performerNamesString"));
                    modelObj.setCreatedAt(getReader().readLong(cursor, "createdAt"));
                    modelObj.setUpdatedAt(getReader().readLong(cursor, "updatedAt"));
                    // contentType must be present. A null value throws NullPointerException, and
                    // an empty string makes first() throw NoSuchElementException. Only the first
                    // character is kept, so "xyz" gives 'x'.
                    String columnValue = getReader().readString(cursor, "contentType");
                    if (columnValue == null) {
                        Intrinsics.throwNpe();
                    }

                    modelObj.setContentType(StringsKt.first((CharSequence)columnValue));
                    // This is the GROUP_CONCAT column, split on commas, so "gold,silver" becomes
                    // [gold, silver]. A null value (an article in no bundle) gives an empty list.
                    columnValue = getReader().readString(cursor, "bundleUniqueNamesCSV");
                    if (columnValue == null) {
                        modelObj.setBundleUniqueNames(new ArrayList<String>());
                    } else {
                        // The split is case-sensitive and has limit 0, meaning no limit. An empty
                        // string would give a list holding one empty name.
                        modelObj.setBundleUniqueNames(CollectionsKt.toList((Collection)StringsKt.split((CharSequence)columnValue, new char[]{','}, false, 0)));
                    }
                    modelObj.setCoverImageUrl(getReader().readString(cursor, "coverImageUrl"));
                    modelObj.setCoverImageHeight(getReader().readInteger(cursor, "coverImageHeight"));
                    modelObj.setCoverImageWidth(getReader().readInteger(cursor, "coverImageWidth"));
                    modelObj.setCoverImageCaption(getReader().readString(cursor, "coverImageCaption"));
                }

                return modelObj;
            }
        });
    }


    /**
     * Builds the loader's query: the artist's content filtered to articles, optionally joined to
     * one collection, then left-joined to bundles and grouped so each content appears once with
     * its bundle names. Any exception, checked or not, is rethrown unchanged through sneakyThrow.
     */
    @Override
    public final PreparedQuery<Content> createQuery(DatabaseHelper ormLiteWrapperProvider, Bundle args) {
        try {
        Intrinsics.checkNotNullParameter(ormLiteWrapperProvider, "ormLiteWrapperProvider");
        Integer artistIdArg = null;
        Integer contentCollectionIdArg = null;

        if (args != null) {
            // Bundle.getInt returns 0 when the key is missing, so a bundle with no artist id
            // filters on artistId 0. With null args, artistIdArg stays null.
            artistIdArg = args.getInt("LOADER_BUNDLE_KEY_ARTIST_ID");
        }
        // The collection filter applies only when the key exists, as written by
        // restoreArgumentsFromSavedState.
        if (args != null && args.containsKey("LOADER_BUNDLE_KEY_CONTENTCOLLECTION_ID")) {
            contentCollectionIdArg = args.getInt("LOADER_BUNDLE_KEY_CONTENTCOLLECTION_ID");
        }

        QueryBuilder queryBuilder = this.getDao(ormLiteWrapperProvider).queryBuilder();
        // Keeps rows of this artist whose contentType equals the article type's character.
        queryBuilder.where().eq("artistId", artistIdArg).and().eq("contentType",
                    Content.ContentType.ARTICLE.getCharType());


        QueryBuilder collectionContentQueryBuilder;
        // With a collection id, content is left-joined to ContentInCollection. For example, id 7
        // keeps links to collection 7 and sorts by contentSortOrder ascending, while -2 sorts by
        // title instead.
        if ((contentCollectionIdArg) != null) {
            collectionContentQueryBuilder = BaseModel
                    .getDao(ormLiteWrapperProvider.getOrmLiteWrapper(), ContentInCollection.class).queryBuilder();
            if (contentCollectionIdArg != -2) { // -2 selects content that is in no collection
                collectionContentQueryBuilder.where()
                        .eq("contentCollection_id", contentCollectionIdArg);
                collectionContentQueryBuilder.orderBy("contentSortOrder", true);
            } else {
                collectionContentQueryBuilder.where().isNull("contentCollection_id");
                queryBuilder.orderBy("title", true);
            }
            queryBuilder.leftJoin(collectionContentQueryBuilder);
        } else {
            // Without a collection, the list is sorted by title ascending.
            queryBuilder.orderBy("title", true);
        }

        // ContentInBundle and ChannelBundle are left-joined to content (the joins follow one another),
        // so content with no bundle still returns a row.
        QueryBuilder contentInBundleQueryBuilder = ContentInBundle.Companion
                .getDao(ormLiteWrapperProvider.getOrmLiteWrapper()).queryBuilder();
        QueryBuilder bundleQueryBuilder = ChannelBundle.Companion
                .getDao(ormLiteWrapperProvider.getOrmLiteWrapper()).queryBuilder();
        contentInBundleQueryBuilder.leftJoin(bundleQueryBuilder);
        queryBuilder.leftJoin(contentInBundleQueryBuilder);

        // One row per content, with the names of its bundles joined into a CSV column.
        String allColumnNames = ContentColumns.Companion.getAllColumnNamesWithTableName();
        // GROUP_CONCAT joins the ChannelBundle.uniqueName values with SQLite's default comma
        // separator, which toContent splits on, and gives NULL for content with no bundle.
        // Grouping by every content column keeps the other columns single-valued per row.
        queryBuilder.selectRaw(new String[]{allColumnNames + ", GROUP_CONCAT(" + "ChannelBundle" +
                        '.' + "uniqueName" + ") AS 'bundleUniqueNamesCSV'"});
        queryBuilder.groupByRaw(allColumnNames);

        PreparedQuery preparedQuery = queryBuilder.prepare();
        if (logger.isDebugEnabled()) {
                StringBuilder contentPartialMessage = new StringBuilder("Returning new PreparedQuery for content for ");
                contentPartialMessage = contentPartialMessage.append("artistId: ").append(artistIdArg);

            Object extraMessage = " in collection ";
            contentPartialMessage.append(extraMessage).append(contentCollectionIdArg).append(": ").append(preparedQuery);
        }

        Intrinsics.checkNotNullExpressionValue(preparedQuery, "preparedQuery");
        return preparedQuery;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
  }

  @Override
  public final void onDestroyView() {
    // The cache is cleared only after the superclass has torn down the view.
    super.onDestroyView();
    this.clearCache();
  }

  /**
   * Looks up the Content DAO from the helper's ORMLite wrapper; createQuery starts its query
   * builder from it. Exceptions are rethrown unchanged by sneakyThrow.
   */
  @Override
  public final Dao<Content, ?> getDao(DatabaseHelper ormLiteWrapperProvider) {
    try {
    Intrinsics.checkNotNullParameter(ormLiteWrapperProvider, "ormLiteWrapperProvider");
    Dao dao = (Dao) BaseModel.getDao(ormLiteWrapperProvider.getOrmLiteWrapper(), Content.class);
    Intrinsics.checkNotNullExpressionValue(dao, "BaseModel.getDao(ormLite\u2026per, Content::class.java)");
    return dao;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }


  @Override
  public final int getLayoutRes(GridListSwitchableBrowserFragment.ViewMode viewMode) {
    Intrinsics.checkNotNullParameter(viewMode, "viewMode");
    // LIST uses the horizontal item layout, and every other mode, which is GRID, uses the vertical
    // one.
    return viewMode == GridListSwitchableBrowserFragment.ViewMode.LIST ? R.layout.categories_list_item_horizontal :
            R.layout.categories_list_item_vertical;
  }


  @Override
  public final int getLoaderId() {
    return 0;
  }

  @Override
  public final int getColumnSpan(GridListSwitchableBrowserFragment.ViewMode viewMode) {
    // Each row fills one cell.
    return 1;
  }

  @Override
  public final boolean isAvailable() {
    return false;
  }

  /**
   * Copies the Content fields into a new CategoryChildViewModel and binds it through the helper.
   * Access comes from the player application, given the fragment's artist id and the item's bundle
   * names. A missing artist id makes checkNotNullExpressionValue throw NullPointerException.
   */
  private void bindContent(View itemView, ViewDataBinding dataBinding, Content contentModelData,
                           Cursor cursor) {
    Intrinsics.checkNotNullParameter(itemView, "itemView");
    Intrinsics.checkNotNullParameter(dataBinding, "dataBinding");
    Intrinsics.checkNotNullParameter(contentModelData, "rowData");
    Intrinsics.checkNotNullParameter(cursor, "cursor");
    if (logger.isDebugEnabled()) {
      (new StringBuilder("Called with data: ")).append(contentModelData).append(", title: ")
              .append(contentModelData.getTitle()).append(", body: ").append(contentModelData.getBodyHtml());
    }
    Integer id = contentModelData.getId();
    String title = contentModelData.getTitle();
    String coverImageUrl = contentModelData.getCoverImageUrl();
    String bodyHtml = contentModelData.getBodyHtml();
    Long createdAt = contentModelData.getCreatedAt();
    LanlaRixPlayerApplication playerApplication = this.getLanlaRixPlayerApplication();
    Integer artistId = this.getArtistId();
    Intrinsics.checkNotNullExpressionValue(artistId, "argumentArtistId");
    // Receives the bundle names parsed in toContent; an empty list means the content belongs to no
    // bundle.
    Boolean contentSubscribed = playerApplication.isContentAccessible(artistId.intValue(), (Collection) contentModelData.getBundleUniqueNames());
    Intrinsics.checkNotNullExpressionValue(contentSubscribed, "lanlaRixPlayerApplicatio\u2026owData.bundleUniqueNames)");
    boolean isOnAccessibleBundle = contentSubscribed.booleanValue();
    Collection<String> bundleUniqueNames = (Collection) contentModelData.getBundleUniqueNames();
    Boolean commentsEnabled = contentModelData.getCommentsEnabled();
    Character contentType = contentModelData.getContentType();
    String subtitle = contentModelData.getSubtitle();
    String performerNamesString = contentModelData.getPerformerNamesString();
    String coverImageCaption = contentModelData.getCoverImageCaption();
    // A fresh view model is built on each bind, so no values from an earlier row carry over.
    CategoryChildViewModel categoryChildViewModel = new CategoryChildViewModel(id, title, null, coverImageUrl,
            null, null, bodyHtml, createdAt, isOnAccessibleBundle, bundleUniqueNames, commentsEnabled, contentType,
            subtitle, performerNamesString, coverImageCaption, 98304);
    bindDataBinding(dataBinding, categoryChildViewModel, this.getGridContext());
  }

  /**
   * Handles a click. The player application checks login and subscription first, and only when it
   * returns an access type is a FeedItemDetailFragment opened in the hosting MusicPlayerActivity.
   * A null access type ends the click here.
   */
  @Override
  public final void bindView(View viewClicked, CategoryChildViewModel viewModel) {
    Intrinsics.checkNotNullParameter(viewClicked, "viewClicked");
    Intrinsics.checkNotNullParameter(viewModel, "viewModel");
    if (logger.isDebugEnabled()) {
      new StringBuilder("View: ").append(viewClicked).append(", ViewModel: ").append(viewModel)
              .append(" was clicked");
    }
    LanlaRixPlayerApplication playerApplication = LanlaRixPlayerApplication.getInstance();
    // getArtistId is unboxed to int, so a missing artist id throws NullPointerException.
    int artistId = getArtistId();
    Integer contentId = viewModel.getId();
    String title = viewModel.getTitle();
    Collection<String> bundleUniqueNames = viewModel.getOnBundles();
    getArtistPrimaryColour();
    AccessType playbackStrongestAccessType = playerApplication.checkLoggedInAndSubscribedToChannel(viewClicked,
            artistId, contentId, title, bundleUniqueNames);
    if (playbackStrongestAccessType == null) {
      return;
    }
    if (logger.isDebugEnabled()) {
      new StringBuilder("checkLoggedInAndSubscribedToChannel(").append(getArtistId())
              .append(") returned playbackStrongestAccessType: ").append(playbackStrongestAccessType);
    }
    // The host activity is looked up from this fragment's view. If none is found, only an error is
    // logged.
    BaseActivity activity = ColourUtils.getHostActivity(getView());
    if (activity != null) {
      try {
        // Only a MusicPlayerActivity host opens the detail; any other activity type falls through,
        // and the click does nothing.
        if (activity instanceof MusicPlayerActivity) {
          // The performer names may hold the text "null" instead of a real null.
          String performerNames = viewModel.getPerformerNames() == null || StringsKt.contains(viewModel.getPerformerNames(), "null", false) ? null
                  : viewModel.getPerformerNames();
          Context context = viewClicked.getContext();
          Context applicationContext = context.getApplicationContext();
          // The feed item copies each view model field, takes a list copy of the bundle names, and
          // uses the clicked view's application context.
          FeedItemViewModel feedItemViewModel = FeedItemViewModel.create(applicationContext, viewModel.getId(),
                  viewModel.getTitle(), viewModel.getImageUrl(), viewModel.getContentType(),
                  viewModel.getDateSeconds(), viewModel.isFreeTier(), CollectionsKt.toList(viewModel.getOnBundles()),
                  viewModel.getCommentsEnabled(), viewModel.getBody(), viewModel.getVideoSource(),
                  viewModel.getVideoUrl(), viewModel.getSubtitle(), performerNames,
                  viewModel.getImageCaption(), viewModel.getDuration(), viewModel.getLyricsValue(),
                  getArtistId().intValue());
          // The detail fragment receives this fragment's artist and channel settings, the item
          // title as its header, and autoplay turned off.
          FeedItemDetailFragment arguments = new FeedItemDetailFragment();
          arguments.setArtistId(getArtistId());
          arguments.setListHeader(viewModel.getTitle());
          arguments.setArtistName(getArtistName());
          arguments.setArtistPrimaryColour(getArtistPrimaryColour());
          arguments.setChannelCleanName(getChannelCleanName());
          arguments.putFeedItemViewModel(feedItemViewModel);
          arguments.putVideoAutoplay(false);
          if (logger.isDebugEnabled()) {
            new StringBuilder("Launching new FeedItemDetailActivity with argumentsListHeader '")
                    .append(viewModel.getTitle()).append("'...");
          }
          ((MusicPlayerActivity) activity).switchMainFragment(arguments);
          return;
        }
      } catch (Throwable e) {
        if (logger.isErrorEnabled()) {
          logger.log("ListItemOnClickListener.onClick()", "Unable to open FeedItemActivity", e);
        }
        return;
      }
    } else if (logger.isErrorEnabled()) {
      logger.log("ListItemOnClickListener.onClick()",
              "Item clicked. Could not get activity from view: " + viewClicked + " for viewModel: " + viewModel);
    }
  }

  @Override
  public final boolean isSelected() {
    // Reports selected when the browse mode is LIST. getBrowseMode throws if the mode holder is
    // null.
    return getBrowseMode() == GridListSwitchableBrowserFragment.ViewMode.LIST;
  }

  @Override
  public final ArtistColours getArtistColours() {
    // Returns the inherited header colours; checkNotNullExpressionValue throws
    // NullPointerException if they are not set.
    ArtistColours colours = headerColours;
    Intrinsics.checkNotNullExpressionValue(colours, "artistColours");
    return colours;
  }

  @Override
  public final String getAspectRatio() {
    // Every item gets the same fixed "16:9" ratio string.
    return "16:9";
  }

  public final int getPlaceholderResId() {
    return 0;
  }

  @Override
  public final void clearCache() {
    if (this.viewCache != null) {
      this.viewCache.clear();
    }
  }

  @Override
  public final String getMainContentTag() {
    return "";
  }

  @Override
  public final int getDimensionRes() {
    return R.dimen.grid_item_text_dimen;
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Has no members; the byte constructor only forwards to the private constructor.
   */
  public static final class Companion {
    private Companion() {
    }

    public Companion(byte constructorMarker) {
      this();
    }
  }
}
