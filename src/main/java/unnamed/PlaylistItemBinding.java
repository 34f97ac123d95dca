package unnamed;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * A favourites track row (media_list_item_playlist_track); AlbumHolder fills its views.
 */
public abstract class PlaylistItemBinding extends DirtyFlagsBinding {
    protected PlaylistItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }
}
