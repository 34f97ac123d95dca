/*
 * Binds a content collection's header card. The constructor maps the layout's views into the
 * card's image, padlock and title fields. Setting a collection marks the binding dirty, so the
 * next executeBindings writes its title.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;

import com.lanlarix.android.player.R;
import com.lanlarix.kit.database.model.ContentCollection;

public final class ContentCollectionHeaderBinding extends CollectionCardBinding {
    /**
     * Maps each view id to its slot in the bindings array; slot 0 is the root, so four slots in
     * all.
     */
    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        viewsWithIds.put(R.id.ivCollectionImage, 1);
        viewsWithIds.put(R.id.ivPadlock, 2);
        viewsWithIds.put(R.id.tvCollectionTitle, 3);
    }

    public ContentCollectionHeaderBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, viewsWithIds));
    }

    private ContentCollectionHeaderBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts follow the slot numbers set in the static block, so the two must change
        // together.
        super(bindingComponent, root, (AppCompatImageView) bindings[1], (ImageView) bindings[2], (TextView) bindings[3]);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        // Raises every dirty flag so the first executeBindings runs fully.
        invalidateAll();
    }

    @Override
    public void setContentCollection(ContentCollection contentCollection) {
        this.mContentCollection = contentCollection;
        markDirty(0x1L);
    }

    @Override
    public void setGridContext(CollectionItemView gridContext) {
        // Stored without marking dirty, so changing only the grid context schedules no rebind.
        this.mGridContext = gridContext;
    }

    @Override
    protected void executeBindings() {
        takeDirtyFlags();
        ContentCollection collection = mContentCollection;
        // A null collection clears the title rather than leaving the previous one.
        tvCollectionTitle.setText(collection != null ? collection.getTitle() : null);
    }
}
