/*
 * Maps a browse category path to the fragment class that should show it, and is the shared base of
 * those fragments. The path is first tested as an artist entry. Otherwise its parsed category
 * hierarchy is read by depth, and by the key at the first or second level, to pick a ListType
 * whose constant carries the fragment class. An unrecognised path yields a null ListType and so a
 * null class, with warnings logged.
 */
package unnamed;

import com.lanlarix.android.player.LanlaRixPlayerApplication;

import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

/**
 * Abstract base of every fragment class named in ListType, since the enum constructor only accepts
 * subclasses of this type.
 */
public abstract class BrowseFragment extends MediaBrowserFragment {
    protected static final Logger LOG2 = new Logger(Level.WARNING, BrowseFragment.class.getSimpleName());

    public BrowseFragment(){}

    /**
     * A path that matches no rule returns null rather than throwing, so callers must handle a null
     * class.
     */
    public static Class<? extends BrowseFragment> getFragmentClassForBrowsePath(String browseCategoryPath) {
        ListType listType = determineListType(browseCategoryPath);
        return getFragmentClass(listType);
    }

    /**
     * Determine the type of list that needs to be shown for a given browseCategoryPath
     */
    private static ListType determineListType(String browseCategoryPath) {
        // test whether browseCategoryPath represents one of the artists
        ListType maybeZeroIndexList = ArgumentUtils.isFirstIndexBrowseStringAnArtist(browseCategoryPath) ? ListType.LIST_TYPE_ARTISTS  : null;
        // The artist test takes priority: when it matches, none of the hierarchy rules below run,
        // even if the path would also parse into categories.
        ListType listType = maybeZeroIndexList;

        if(maybeZeroIndexList == null) {
            // so browseCategoryPath isn't an artist
            Map<String,String> hierarchy = ArgumentUtils.getBrowseCategoryHierarchy(browseCategoryPath);
            // The entries become an array so the levels can be read by index; which entry counts
            // as first or second follows the returned map's iteration order.
            Map.Entry<String,String>[] categories = hierarchy.entrySet().toArray(new Map.Entry[0]);
            // The hierarchy must hold at least one entry, because index 0 is read before any size
            // check.
            String firstCategoryType = categories[0].getKey();
            String firstCategoryValue = categories[0].getValue();
            if(LOG2.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("browseCategoryPath '").append(browseCategoryPath).append("' has hierarchy.size(): ").append(hierarchy.size()).append(" and firstCategoryType: '").append(firstCategoryType).append("'");
            }
            // With one level, the first key alone decides, e.g. a lone __ALBUM__ entry gives
            // LIST_TYPE_ALBUM and so ArtistStreamFragment; both video keys give LIST_TYPE_VIDEOS
            // and both content keys give LIST_TYPE_CONTENT.
            if(hierarchy.size() == 1) {
                switch (firstCategoryType) {
                    case "__PLAYLIST__":
                        listType = ListType.LIST_TYPE_PLAYLIST;
                        break;
                    case "__ALBUM__":
                        listType = ListType.LIST_TYPE_ALBUM;
                        break;
                    case "__ARTIST_BY_AUDIO_CATEGORIES__":
                        listType = ListType.LIST_TYPE_ALBUMS_BY_CATEGORY_GRID;
                        break;
                    case "__ARTIST_BY_ALBUMS_TRACKS__":
                        listType = ListType.LIST_TYPE_ALBUMS_TRACKS;
                        break;
                    case "__ARTIST_BY_VIDEOCOLLECTIONS__":
                        listType = ListType.LIST_TYPE_VIDEOCOLLECTIONS;
                        break;
                    case "__VIDEOS__":
                    case "__VIDEOS_FOR_VIDEOCOLLECTION__":
                        listType = ListType.LIST_TYPE_VIDEOS;
                        break;
                    case "__VIDEO_CATEGORIES__":
                        listType = ListType.LIST_TYPE_VIDEOS_BY_CATEGORY_GRID;
                        break;
                    // A lone __ARTIST__ level is logged as unexpected but still resolves to the
                    // albums-and-tracks list instead of null.
                    case "__ARTIST__":
                        if(LOG2.isWarnEnabled()) {
                            LOG2.warn("determineListType()", "unexpected hierarchy: '" + browseCategoryPath + "', defaulting to no categories.", new Throwable());
                        }
                        listType = ListType.LIST_TYPE_ALBUMS_TRACKS;
                        break;
                    case "__CONTENT_CATEGORIES__":
                        listType = ListType.LIST_TYPE_CONTENT_CATEGORY;
                        break;
                    case "__CONTENT_COLLECTIONS__":
                        listType = ListType.LIST_TYPE_CONTENT_COLLECTIONS;
                        break;
                    case "__CONTENT__":
                    case "__CONTENT_FOR_COLLECTION__":
                        listType = ListType.LIST_TYPE_CONTENT;
                        break;
                    // An unknown key leaves listType null, which getFragmentClass turns into a
                    // null class with a second warning.
                    default:
                        if(LOG2.isWarnEnabled()) {
                            LOG2.warn("determineListType()", "Unrecognized firstCategoryType: '" + firstCategoryType + "' with value '" + firstCategoryValue + "'.", new Throwable());
                        }
                        break;
                }
            } else if(hierarchy.size() == 2) {
                // With two levels only the second key is examined; the first level's key and value
                // play no part in the choice.
                String secondCategoryType = categories[1].getKey();
                switch(secondCategoryType) {
                    case "__ALBUM__":
                        listType = ListType.LIST_TYPE_ALBUM;
                        break;
                    case "__CATEGORY_AUDIO__":
                        listType = ListType.LIST_TYPE_ALBUMS_TRACKS_FOR_CATEGORY;
                        break;
                    case "__VIDEOS__":
                    case "__VIDEOS_FOR_VIDEOCOLLECTION__":
                        listType = ListType.LIST_TYPE_VIDEOS;
                        break;
                    case "__CONTENT__":
                    case "__CONTENT_FOR_COLLECTION__":
                        listType = ListType.LIST_TYPE_CONTENT;
                        break;
                    // The lowercase key favourites gives the playlist list, the same type as a
                    // single __PLAYLIST__ level.
                    case "favourites":
                        listType = ListType.LIST_TYPE_PLAYLIST;
                        break;

                    default:
                        if(LOG2.isWarnEnabled()) {
                            LOG2.warn("determineListType()", "unexpected second browse category type '" + secondCategoryType + "'", new Throwable());
                        }
                        break;
                }
            } else
            {
                // log: no idea what to do here
                if(LOG2.isWarnEnabled()) {
                    // Depths of three or more reach here and keep listType null.
                    LOG2.warn("determineListType()", "unexpected navigation hierarchy depth encountered: " + hierarchy.size(), new Throwable());
                }
            }
        }
        if(LOG2.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("called with browseCategoryPath '").append(browseCategoryPath).append("', returning ListType: ").append(listType);
        }
        return listType;
    }

    /**
     * Several constants share a fragment class: ArtistCategoriesFragment serves both category
     * grids and the content category list, and ArtistStreamFragment2 serves both albums-and-tracks
     * types.
     */
    public enum ListType {
        LIST_TYPE_ARTISTS(MyArtistsFragment.class),
        LIST_TYPE_ALBUMS_BY_CATEGORY_GRID(ArtistCategoriesFragment.class),
        LIST_TYPE_ALBUMS_TRACKS(ArtistStreamFragment2.class),
        LIST_TYPE_ALBUMS_TRACKS_FOR_CATEGORY(ArtistStreamFragment2.class),
        LIST_TYPE_ALBUM(ArtistStreamFragment.class),
        LIST_TYPE_VIDEOCOLLECTIONS(VideoCollectionsFragment.class),
        LIST_TYPE_VIDEOS(VideosBrowserFragment.class),
        LIST_TYPE_VIDEOS_BY_CATEGORY_GRID(ArtistCategoriesFragment.class),
        LIST_TYPE_PLAYLIST(FavouritesBrowseFragment.class),
        LIST_TYPE_FREE_TRACKS(FreeDownloadsBrowseFragment.class),
        LIST_TYPE_CONTENT(BrowseContentFragment.class),
        LIST_TYPE_CONTENT_COLLECTIONS(ContentCollectionsBrowserFragment.class),
        LIST_TYPE_CONTENT_CATEGORY(ArtistCategoriesFragment.class);

        private final Class<? extends BrowseFragment> fragmentClass;
        private ListType(Class<? extends BrowseFragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }
    }

    /**
     * A null ListType gives a null class and a warning with a stack trace, instead of being
     * dereferenced.
     */
    private static Class<? extends BrowseFragment> getFragmentClass(ListType listType) {
        if(LOG2.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("called with listType: '").append(listType).append("'");
        }
        Class<? extends BrowseFragment> fragmentClass = null;
        if(listType == null) {
            if(LOG2.isWarnEnabled()) {
                LOG2.warn("determineFragmentClass()", "called with null listType", new Throwable());
            }
        } else {
            fragmentClass = listType.fragmentClass;
        }
        return fragmentClass;
    }

    /**
     * Check if user is currently subscribed to at least one of the provided bundles.
     */
    public final boolean isSubscribedToAnyBundle(Collection<String> bundleUniqueNames) {
        // A null or empty collection answers false without asking the application, since no bundle
        // could match.
        if(bundleUniqueNames == null || bundleUniqueNames.size() == 0) {
            return false;
        }
        // The check is scoped to this fragment's artist id, which is unboxed here, so
        // getArtistId() must not return null.
        return LanlaRixPlayerApplication.getLanlaRixPlayerApplication().isSubscribedToAnyBundle(getArtistId().intValue(), bundleUniqueNames);
    }

    @Override
    public final int getLayoutResId() {
        // Final, so no browse subclass can supply its own layout through this method.
        return 0;
    }

    @Override
    protected boolean hasCastMenuItem() {
        return false;
    }
}
