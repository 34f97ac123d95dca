/*
 * Binds album_view_top by collecting its icon, title and offline views through mapBindings and
 * handing them, in that order, to the parent constructor, then invalidating all bindings.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanlarix.android.player.R;

/**
 * Binding of layout/album_view_top.
 */
public final class AlbumViewTopBinding extends ArtistBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Slots 1 to 3 of the four-element array mapBindings fills; slot 0 is the view whose tag the
     * constructor clears before the root tag is set.
     */
    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        viewsWithIds.put(R.id.icon, 1);
        viewsWithIds.put(R.id.title, 2);
        viewsWithIds.put(R.id.offline, 3);
    }

    public AlbumViewTopBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, includes, viewsWithIds));
    }

    private AlbumViewTopBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, (android.widget.ImageView) bindings[1], (android.widget.TextView) bindings[2], (androidx.appcompat.widget.SwitchCompat) bindings[3]);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }
}
