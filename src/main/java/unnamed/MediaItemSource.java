/*
 * Interface with four lookups, each returning MediaBrowserCompat media items: artists, a
 * playlist's items, an artist's items narrowed by optional album and category ids, and a
 * category's items.
 */
package unnamed;

import android.support.v4.media.MediaBrowserCompat;

import java.util.List;

/**
 * Supplies the media items of the browse tree that MediaItemBrowser walks.
 */
public interface MediaItemSource {
    List<MediaBrowserCompat.MediaItem> getArtists();

    List<MediaBrowserCompat.MediaItem> getPlaylistItems(String playlistName, int artistId);

    List<MediaBrowserCompat.MediaItem> getArtistItems(String baseBrowseId, String artistId, Integer albumId, Integer categoryId, boolean allowLogging);

    List<MediaBrowserCompat.MediaItem> getCategoryItems(String artistId, MediaItemBrowser.CategoryType categoryType);
}
