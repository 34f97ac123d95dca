/*
 * Concrete binding for a feed list layout with a recycler view and a subscribe container. It maps
 * three views and accepts two variables: a fragment as UI state and an artist. Its setters only
 * store those values and executeBindings only clears the dirty mask, so no view is updated from
 * either variable here.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlarix.android.player.R;
import com.lanlarix.kit.database.model.Artist;

public final class ArtistListBinding extends BaseListBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Views 1 and 2 have ids but no binding expressions; index 0 is the root.
     */
    private static final SparseIntArray viewsWithIds = new SparseIntArray();
    private final FrameLayout root;
    /**
     * The constructor's invalidateAll call sets this to 4, and no setter adds bits.
     * hasPendingBindings therefore turns false after the first executeBindings.
     */
    private long dirtyFlags = -1;

    static {
        viewsWithIds.put(R.id.feed_recycler_view, 1);
        viewsWithIds.put(R.id.feed_subscribe_layout, 2);
    }

    public ArtistListBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, includes, viewsWithIds));
    }
    private ArtistListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // bindings[2] is the subscribe layout and bindings[1] the recycler, in the order the base
        // constructor expects.
        super(bindingComponent, root, (FrameLayout) bindings[2], (RecyclerView) bindings[1]);
        this.root = (FrameLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    @Override
    public final void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 4;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, Object variable)  {
        // Ids 72 and 46 select the two setters; any other id returns false.
        switch(variableId) {
            default:
                return false;
            case 72: {
                setUiState((BaseFeedFragment) variable);

                return true;
            }
            case 46: {
                setArtist((Artist) variable);

                return true;
            }
        }
    }

    @Override
    public final void setUiState(BaseFeedFragment uiState) {
        // Stores the value only: no dirty bit is set and no rebind is requested.
        this.uiState = uiState;
    }
    @Override
    public final void setArtist(Artist artist) {
        this.artist = artist;
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        // No local field is observed, so every id reports no change.
        switch (localFieldId) {
            default:
                return false;
        }
    }

    @Override
    public final void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }
}
