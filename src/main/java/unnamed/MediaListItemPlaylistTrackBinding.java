/*
 * Binds the playlist-track row without looking up views by id. mapBindings with size 1 maps only
 * the root, at slot 0, which is then tagged, and invalidateAll is called so the parent binding's
 * first pass runs.
 */
package unnamed;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout/media_list_item_playlist_track.
 */
public final class MediaListItemPlaylistTrackBinding extends PlaylistItemBinding {
    public MediaListItemPlaylistTrackBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, null, null));
    }

    private MediaListItemPlaylistTrackBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }
}
