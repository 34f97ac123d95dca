package unnamed;

import android.support.v4.media.MediaMetadataCompat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds and reads media ids. A media id is a browse path of categories, each a type marker
 * (like "__ARTIST__") and its value, separated by '/', optionally followed by '|' and the id of
 * one track: "__ARTIST__/7/__ALBUM__/3|42". The root of the browse tree is "__ROOT__".
 */
public final class ArgumentUtils {
    public static final String MEDIA_ID_ROOT = "__ROOT__";
    private static final char CATEGORY_SEPARATOR = '/';
    private static final char LEAF_SEPARATOR = '|';

    /** Metadata key (long, 1 or 0) by which the music service marks a streamed track. */
    public static final String METADATA_KEY_IS_ONLINE = "com.lanlarix.android.player.METADATA_KEY_IS_ONLINE";

    private ArgumentUtils() {
    }

    public static boolean isRootMediaId(String mediaId) {
        return MEDIA_ID_ROOT.equals(mediaId);
    }

    /** The first level of the browse tree lists the artists. */
    public static boolean isFirstIndexBrowseStringAnArtist(String browsePath) {
        return isRootMediaId(browsePath);
    }

    public static String mediaIdSeparator() {
        return String.valueOf(LEAF_SEPARATOR);
    }

    /** The categories joined into a browse path, with musicId as its leaf if not null. */
    public static String createMediaId(String musicId, String[] categories) {
        StringBuilder sb = new StringBuilder();
        if (categories != null) {
            for (String category : categories) {
                if (category == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(CATEGORY_SEPARATOR);
                }
                sb.append(category);
            }
        }
        if (musicId != null) {
            sb.append(LEAF_SEPARATOR).append(musicId);
        }
        return sb.toString();
    }

    public static String buildMediaId(String musicId, String[] categories) {
        return createMediaId(musicId, categories);
    }

    /** The parts (null ones skipped) joined into a browse path. */
    public static String buildMediaId(String... parts) {
        return createMediaId(null, parts);
    }

    /** The media id with one more category. */
    public static String addContext(String mediaId, String type, String value) {
        String categories = categoriesOf(mediaId);
        String leaf = leafOf(mediaId);
        return createMediaId(leaf, new String[]{categories.isEmpty() ? null : categories, type, value});
    }

    public static String appendPathSegment(String mediaId, String type, String value) {
        return addContext(mediaId, type, value);
    }

    public static String appendToPath(String mediaId, String type, String value) {
        return addContext(mediaId, type, value);
    }

    private static String categoriesOf(String mediaId) {
        if (mediaId == null) {
            return "";
        }
        int leaf = mediaId.indexOf(LEAF_SEPARATOR);
        return leaf < 0 ? mediaId : mediaId.substring(0, leaf);
    }

    private static String leafOf(String mediaId) {
        if (mediaId == null) {
            return null;
        }
        int leaf = mediaId.indexOf(LEAF_SEPARATOR);
        return leaf < 0 ? null : mediaId.substring(leaf + 1);
    }

    private static boolean isTypeMarker(String segment) {
        return segment.length() > 4 && segment.startsWith("__") && segment.endsWith("__");
    }

    /**
     * The categories of the media id in path order, each type with its value. A name between a
     * type and its value ("__PLAYLIST__/favourites/7") is passed over: the value is the last
     * segment before the next type. A type without a value maps to null.
     */
    public static Map<String, String> parseMediaIdHierarchy(String mediaId) {
        Map<String, String> hierarchy = new LinkedHashMap<>();
        String categories = categoriesOf(mediaId);
        if (categories.isEmpty()) {
            return hierarchy;
        }
        String type = null;
        for (String segment : categories.split(String.valueOf(CATEGORY_SEPARATOR))) {
            if (type == null || isTypeMarker(segment)) {
                type = segment;
                hierarchy.put(type, null);
            } else {
                hierarchy.put(type, segment);
            }
        }
        return hierarchy;
    }

    public static Map<String, String> getBrowseCategoryHierarchy(String browsePath) {
        return parseMediaIdHierarchy(browsePath);
    }

    /** The type of the media id's first category. */
    public static String getMediaIdType(String mediaId) {
        Map<String, String> hierarchy = parseMediaIdHierarchy(mediaId);
        return hierarchy.isEmpty() ? null : hierarchy.keySet().iterator().next();
    }

    /** The value of the media id's first category: the channel (artist) id. */
    public static String getChannelId(String mediaId) {
        Map<String, String> hierarchy = parseMediaIdHierarchy(mediaId);
        return hierarchy.isEmpty() ? null : hierarchy.values().iterator().next();
    }

    public static Integer parseArtistId(String mediaId) {
        return toInteger(getChannelId(mediaId));
    }

    public static String getPathValue(String mediaId, String type) {
        return parseMediaIdHierarchy(mediaId).get(type);
    }

    public static String getPathSegmentValue(String mediaId, String type) {
        return getPathValue(mediaId, type);
    }

    public static String findValue(String mediaId, String type) {
        return getPathValue(mediaId, type);
    }

    public static Integer albumIdFrom(String mediaId) {
        return toInteger(getPathValue(mediaId, "__ALBUM__"));
    }

    public static Integer trackIdFrom(String mediaId) {
        return toInteger(leafOf(mediaId));
    }

    /** The search and view menu belongs to the top-level lists: the root and a channel's tabs. */
    public static boolean showsOptionsMenu(String mediaId) {
        return isRootMediaId(mediaId) || parseMediaIdHierarchy(mediaId).size() <= 1;
    }

    /** True for a streamed track, false for an offline one, null when the metadata doesn't say. */
    public static Boolean isOnlineTrack(MediaMetadataCompat metadata) {
        if (metadata == null || !metadata.containsKey(METADATA_KEY_IS_ONLINE)) {
            return null;
        }
        return metadata.getLong(METADATA_KEY_IS_ONLINE) == 1L;
    }

    private static Integer toInteger(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
