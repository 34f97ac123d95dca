/*
 * Turns media metadata and descriptions into single readable strings for logging. formatMetadata
 * puts the media id and duration ahead of formatDescription's title, subtitle and icon URI. A null
 * argument yields the text "null" instead of throwing.
 */
package unnamed;

import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

/**
 * One-line descriptions of media metadata, for log lines.
 */
public final class MediaFormatter {

    private MediaFormatter() {
    }

    public static String formatMetadata(final MediaMetadataCompat metadata) {
        if (metadata == null) {
            return "null";
        }
        return "mediaId: '" + metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                + "', duration: " + metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
                + ", " + formatDescription(metadata.getDescription());
    }

    public static String formatDescription(final MediaDescriptionCompat description) {
        if (description == null) {
            return "null";
        }
        // A missing title, subtitle or icon URI prints as the word null inside its quotes, through
        // string concatenation.
        return "title: '" + description.getTitle() + "', subtitle: '" + description.getSubtitle()
                + "', iconUri: '" + description.getIconUri() + "'";
    }
}
