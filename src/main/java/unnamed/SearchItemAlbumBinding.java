/*
 * Binds one album row of the search results. mapBindings finds the cover, title and padlock views
 * by id, and every setter marks the same dirty bit. The next executeBindings therefore redraws the
 * title and the padlock together.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanlarix.android.player.R;
import com.lanlarix.kit.database.model.ContentCollection;

/**
 * Binding of layout/search_item_album: the album title, and the padlock that follows
 * fragment.albumPadlockVisibility(album).
 */
public final class SearchItemAlbumBinding extends AlbumBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Maps each view id to its slot in the array mapBindings returns; slot 0 is the root, so the
     * array needs 4 slots for 3 ids.
     */
    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        viewsWithIds.put(R.id.cover_image, 1);
        viewsWithIds.put(R.id.title, 2);
        viewsWithIds.put(R.id.padlock, 3);
    }

    public SearchItemAlbumBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, includes, viewsWithIds));
    }

    private SearchItemAlbumBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, (ImageView) bindings[1], (TextView) bindings[2], (ImageView) bindings[3]);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public final void setAlbum(ContentCollection album) {
        this.album = album;
        markDirty(0x1L);
    }

    @Override
    public final void setFragment(SearchResultsFragment fragment) {
        this.fragment = fragment;
        markDirty(0x1L);
    }

    @Override
    public final void setArtistProvider(ArtistProvider artistProvider) {
        this.artistProvider = artistProvider;
        markDirty(0x1L);
    }

    @Override
    protected final void executeBindings() {
        // The flags are cleared but not tested: every setter sets the same bit, so each pass
        // rebinds everything. The cover image goes to the base class and is not bound here.
        takeDirtyFlags();
        ContentCollection album = this.album;
        title.setText(album != null ? album.getTitle() : null);
        // The padlock needs both the album and the fragment; if either is missing, its visibility
        // stays as it was, which on a recycled row is the previous item's.
        if (album != null && fragment != null) {
            padlock.setVisibility(fragment.albumPadlockVisibility(album));
        }
    }
}
