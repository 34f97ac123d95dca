/*
 * Binds the album row layout by looking up its six views with ids once and handing them to
 * AlbumItemBinding's constructor. It then tags the root and calls invalidateAll so the first
 * binding pass fills every field.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanlarix.android.player.R;

/**
 * Binding of layout/media_list_item_album.
 */
public final class MediaListItemAlbumBinding extends AlbumItemBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        // Each id maps to a slot in the bindings array. Slot 0 is the root, so the numbers run
        // from 1 to 6 and the size passed to mapBindings is 7.
        viewsWithIds.put(R.id.icon, 1);
        viewsWithIds.put(R.id.title, 2);
        viewsWithIds.put(R.id.year, 3);
        viewsWithIds.put(R.id.number_of_tracks, 4);
        viewsWithIds.put(R.id.offline, 5);
        viewsWithIds.put(R.id.expandableIcon, 6);
    }

    public MediaListItemAlbumBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, includes, viewsWithIds));
    }

    private MediaListItemAlbumBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts must match the layout's views: slot 5 is a SwitchCompat, slots 1 and 6 are
        // ImageViews, and the rest are TextViews. A mismatch throws ClassCastException.
        super(bindingComponent, root, (android.widget.ImageView) bindings[1], (android.widget.TextView) bindings[2], (android.widget.TextView) bindings[3], (android.widget.TextView) bindings[4], (androidx.appcompat.widget.SwitchCompat) bindings[5], (android.widget.ImageView) bindings[6]);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }
}
