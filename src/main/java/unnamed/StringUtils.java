package unnamed;

import android.content.res.Resources;
import android.support.v4.media.MediaBrowserCompat;

import com.lanlarix.android.player.LanlaRixPlayerApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * String helpers for lists of names and for log lines.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static String join(Iterable<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = parts.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /** The text split at any of the separators, each part trimmed; empty parts are dropped. */
    public static List<String> split(CharSequence text, char[] separators) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        for (int i = 0; i <= text.length(); i++) {
            boolean end = i == text.length();
            char c = end ? 0 : text.charAt(i);
            boolean separator = false;
            for (char s : separators) {
                separator |= !end && c == s;
            }
            if (end || separator) {
                String p = part.toString().trim();
                if (!p.isEmpty()) {
                    parts.add(p);
                }
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        return parts;
    }

    /** For log lines: the item's media id, title and flags. */
    public static String describe(MediaBrowserCompat.MediaItem item) {
        if (item == null) {
            return "null";
        }
        return "MediaItem{mediaId='" + item.getMediaId() + "', title='" + item.getDescription().getTitle()
                + "', browsable=" + item.isBrowsable() + ", playable=" + item.isPlayable() + "}";
    }

    /** For log lines: the resource's name, or its number when it has none. */
    public static String toResourceName(Integer resId) {
        LanlaRixPlayerApplication app = LanlaRixPlayerApplication.getInstance();
        if (resId == null || app == null) {
            return String.valueOf(resId);
        }
        try {
            return app.getResources().getResourceEntryName(resId);
        } catch (Resources.NotFoundException e) {
            return String.valueOf(resId);
        }
    }
}
