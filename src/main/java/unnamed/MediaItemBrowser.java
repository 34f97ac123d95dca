/*
 * Resolves a media browse id into a list of MediaBrowserCompat items by asking a MediaItemSource,
 * and builds the browse id an artist should open with. getMediaItems sends the root id to
 * getArtists and otherwise parses the id into a category hierarchy that loadMediaItems dispatches
 * on. The first category chooses a playlist, an artist listing or an artist's audio categories;
 * for plain artist entries, a second category narrows the listing to one album or one audio
 * category. buildArtistBrowseId works the other way, choosing the artist's entry type from whether
 * it has audio or video categories. Unrecognised hierarchies are logged as warnings and yield
 * null.
 */
package unnamed;

import android.support.v4.media.MediaBrowserCompat;

import com.lanlarix.kit.database.model.Artist;

import java.util.List;
import java.util.Map;

public class MediaItemBrowser {
    private static final Logger logger = new Logger(MediaItemBrowser.class);

    /**
     * allowLogging is passed only to getArtistItems; the root branch and the other sources ignore
     * it.
     */
    public static final List<MediaBrowserCompat.MediaItem> getMediaItems(String baseBrowseId, MediaItemSource dataSource, boolean allowLogging) {
        if(ArgumentUtils.isRootMediaId(baseBrowseId)) {
            // root level request for all artists

            if(logger.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder(256);
                sb.append("calling getArtists(), Thread: ").append(Thread.currentThread().getName());
            }

            return dataSource.getArtists();
        } else {
            // nested request, resolved from the browse id's category hierarchy

            Map<String, String> hierarchy = ArgumentUtils.parseMediaIdHierarchy(baseBrowseId);

            return loadMediaItems(baseBrowseId, hierarchy, dataSource, allowLogging);
        }
    }

    private static final List<MediaBrowserCompat.MediaItem> loadMediaItems(String baseBrowseId, Map<String, String> hierarchy, MediaItemSource dataSource, boolean allowLogging) {
        // entries[0] is the first category only if the parsed map iterates in the id's order; an
        // empty hierarchy makes it throw ArrayIndexOutOfBoundsException.
        Map.Entry<String, String>[] entries = hierarchy.entrySet().toArray(new Map.Entry[0]);

        Map.Entry<String, String> firstEntry =  entries[0];
        String firstCategoryType = firstEntry.getKey();
        String firstCategoryValue = firstEntry.getValue();

        List<MediaBrowserCompat.MediaItem> mediaItems = null;

        if(firstCategoryType.equals("__PLAYLIST__")) {
            // Integer.parseInt throws NumberFormatException for a non-numeric value, and the
            // exception propagates to the caller.
            int playlistType = Integer.parseInt(firstCategoryValue);

            // The playlist name is fixed; only the type parsed from the id varies.
            mediaItems = dataSource.getPlaylistItems("favourites", playlistType);
        } else if(firstCategoryType.equals("__ARTIST_BY_ALBUMS_TRACKS__")) {
            // Both null filters ask for the artist's listing without an album or category.
            mediaItems = dataSource.getArtistItems(baseBrowseId, firstCategoryValue, null, null, allowLogging);
        } else if(firstCategoryType.equals("__ARTIST_BY_AUDIO_CATEGORIES__")) {
            mediaItems = dataSource.getCategoryItems(firstCategoryValue, CategoryType.AUDIO);
        } else if(firstCategoryType.equals("__ARTIST__")) {
            // Parsing here rejects a non-numeric artist value with NumberFormatException before
            // any listing is made.
            Integer artistId = Integer.parseInt(firstCategoryValue);

            // depth of the hierarchy decides what to list

            if (hierarchy.size() == 1) {
                // no second category present, list without a category

                if (logger.isWarnEnabled()) {
                    logger.warn("determineListType()",
                            "unexpected hierarchy: '" + baseBrowseId + "', defaulting to no categories.",
                            new Throwable());
                }

                mediaItems = dataSource.getArtistItems(baseBrowseId, firstCategoryValue, null, null, allowLogging);
            } else if (hierarchy.size() == 2)
            {
                // sub-level of albums or categories

                Map.Entry<String, String> secondEntry = entries[1];

                String secondCategoryType = secondEntry.getKey();
                String secondCategoryValue = secondEntry.getValue();

                // Example: entries {__ARTIST__=12, __ALBUM__=5} call getArtistItems(baseBrowseId,
                // "12", 5, null, allowLogging).
                if(secondCategoryType.equals("__ALBUM__")) {
                    mediaItems = dataSource.getArtistItems(baseBrowseId, firstCategoryValue,
                            Integer.parseInt(secondCategoryValue), null, allowLogging);
                } else if (secondCategoryType.equals("__CATEGORY_AUDIO__")) {
                    int categoryId = Integer.parseInt(secondCategoryValue);

                    mediaItems = dataSource.getArtistItems(baseBrowseId, firstCategoryValue,
                            null, categoryId, allowLogging);
                } else {
                    // mediaItems stays null here, as it does for deeper hierarchies and unknown
                    // first types.
                    if (logger.isWarnEnabled()) {
                        logger.warn("getMediaItemsForBrowseCategory()", "unexpected second " +
                                "browse category type '" + secondCategoryType + "'", new Throwable());
                    }
                }
            } else {
                if (logger.isWarnEnabled()) {
                    logger.warn("getMediaItemsForBrowseCategory()", "unexpected navigation hierarchy " +
                            "depth encountered: " + hierarchy.size(), new Throwable());
                }
            }
        } else {
            if (logger.isWarnEnabled()) {
                logger.warn("getMediaItemsForBrowseCategory()", "Unrecognized firstCategoryType: '" +
                        firstCategoryType + "' with value '" + firstCategoryValue + "'.", new Throwable());
            }
        }

        return mediaItems;
    }

    public enum CategoryType {
        AUDIO,
        VIDEO
    }

    private static final Boolean artistHasCategories(Artist artist, CategoryType audioOrVideo) {
        if(logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(256);
            sb.append("audioOrVideo: ").append(audioOrVideo).append(", artist.hasAudioCategories: ").append(artist.hasAudioCategories).append(", artist.hasVideoCategories: ").append(artist.hasVideoCategories).append(", artist: ").append(artist);
        }

        // A null audioOrVideo throws NullPointerException at the switch; the null return below is
        // reached only by a constant the switch does not list.
        switch (audioOrVideo) {
            case AUDIO:
                return artist.hasAudioCategories;
            case VIDEO:
                return artist.hasVideoCategories;
        }

        return null;
    }

    public static String determineArtistRootBrowseCategory(String baseBrowseId, Integer artistId, Artist artist, CategoryType audioOrVideo) {
        Map<String, String> hierarchy = ArgumentUtils.parseMediaIdHierarchy(baseBrowseId);
        // Only the first category is checked; an empty hierarchy makes next() throw
        // NoSuchElementException.
        String firstCategoryType = hierarchy.keySet().iterator().next();

        if ("__ARTIST__".equals(firstCategoryType)) {
            // The incoming id is replaced entirely, so any deeper categories in it are discarded.
            return buildArtistBrowseId(artistId, artist, audioOrVideo);
        }

        if (logger.isWarnEnabled()) {
            logger.warn("determineArtistRootBrowseCategory()", "called when first browse " +
                    "category is not CONTEXTUAL_MEDIA_ID_CATEGORY_ARTIST: " + baseBrowseId);
        }

        // Ids that do not start with an artist category come back unchanged.
        return baseBrowseId;
    }

    /**
     * true maps to the by-categories type; false, or a null from artistHasCategories, maps to
     * albums/tracks.
     */
    public static String buildArtistBrowseId(Integer artistId, Artist artist, CategoryType audioOrVideo) {
        String typeOfBrowseId;
        Boolean useCategories = artistHasCategories(artist, audioOrVideo);
        if (useCategories != null) {
            if (useCategories) {
                typeOfBrowseId = "__ARTIST_BY_AUDIO_CATEGORIES__";
            } else {
                typeOfBrowseId = "__ARTIST_BY_ALBUMS_TRACKS__";
            }
        } else {
            if (logger.isWarnEnabled()) {
                logger.warn("determineArtistRootBrowseCategory()",
                        "artistHasCategories() returned null for artist: " +
                                artist, new Throwable());
            }
            typeOfBrowseId = "__ARTIST_BY_ALBUMS_TRACKS__";
        }

        // String.valueOf turns a null artistId into the text "null" in the id.
        return ArgumentUtils.createMediaId(null, new String[]{typeOfBrowseId, String.valueOf(artistId)});
    }
}
