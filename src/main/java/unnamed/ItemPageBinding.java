/*
 * Binds one Pages row: setItem and setHandler set dirty bits 1 and 2, executeBindings redraws the
 * title and lock icon for those bits, and a tap goes through a ClickListenerImpl back to onClick,
 * which forwards the item to the fragment.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.lanlarix.android.player.config.model.ListItem;

/** Binding of item_page: one row of the Pages tab, with its title and lock icon. */
public final class ItemPageBinding extends DirtyFlagsBinding implements ClickListenerImpl.ClickCallback {
    public final TextView title;
    public final ImageView lockIcon;
    private ListItem item;
    private ArtistWebListFragment handler;
    private final View.OnClickListener callback1;

    public ItemPageBinding(DataBindingComponent bindingComponent, View root) {
        // The mapped array holds the root at index 0, the title at 1 and the lock icon at 2.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, null));
    }

    private ItemPageBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.title = (TextView) bindings[1];
        this.lockIcon = (ImageView) bindings[2];
        ((View) bindings[0]).setTag(null);
        this.title.setTag(null);
        this.lockIcon.setTag(null);
        setRootTag(root);
        // Passes this binding as the click callback with source id 1.
        this.callback1 = new ClickListenerImpl(this, 1);
        invalidateAll();
    }

    public void setItem(ListItem item) {
        this.item = item;
        markDirty(1);
    }

    public void setHandler(ArtistWebListFragment handler) {
        this.handler = handler;
        markDirty(2);
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = takeDirtyFlags();
        // Neither setter sets bit 4, so only a rebind that carries it attaches the row's click
        // listener.
        if ((dirtyFlags & 4) != 0) {
            getRoot().setOnClickListener(callback1);
        }
        // Mask 5 is bits 1 and 4: the title is redrawn when the item changes or on a bind with bit
        // 4.
        if ((dirtyFlags & 5) != 0) {
            title.setText(item != null ? item.getTitle() : null);
        }
        // Mask 7 covers all bits because the lock state depends on both the item and the handler;
        // if either is missing the icon is hidden.
        if ((dirtyFlags & 7) != 0) {
            lockIcon.setVisibility(handler != null && item != null ? handler.getItemVisibility(item) : View.GONE);
        }
    }

    @Override
    public void onClick(int sourceId, View view) {
        if (handler != null && item != null) {
            handler.onItemClick(view, item);
        }
    }
}
