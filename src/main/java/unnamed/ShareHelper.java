/*
 * Builds a plain-text share from a media item's description and opens the system chooser; a null
 * item does nothing.
 */
package unnamed;

import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.View;

/**
 * Shares a media item as text through the system share sheet.
 */
public final class ShareHelper {
    private ShareHelper() {
    }

    public static void share(View view, MediaBrowserCompat.MediaItem mediaItem) {
        if (mediaItem == null) {
            return;
        }
        MediaDescriptionCompat description = mediaItem.getDescription();
        StringBuilder text = new StringBuilder();
        // A title "T", subtitle "S" and URI "u" give "T - S" with "u" on a second line; with no
        // title the text starts with " - S".
        if (description.getTitle() != null) {
            text.append(description.getTitle());
        }
        if (description.getSubtitle() != null) {
            text.append(" - ").append(description.getSubtitle());
        }
        if (description.getMediaUri() != null) {
            text.append('\n').append(description.getMediaUri());
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, description.getTitle() != null ? description.getTitle().toString() : null);
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when the view's context is not an
        // activity.
        view.getContext().startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
