/*
 * Creates the channel layout's binding by mapping the root into four slots and passing the three
 * id-mapped views to FragmentChannelBinding. The layout has no variables, so the binding holds
 * views only.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanlarix.android.player.R;

/**
 * Binding of layout/fragment_channel: slot 0 root, 1 tabs, 2 viewPager, 3 search container.
 */
public final class FragmentChannelBinding2 extends FragmentChannelBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Maps each view id to the slot mapBindings stores it in. Slot 0 is the root, which has no
     * entry.
     */
    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        viewsWithIds.put(R.id.tabs, 1);
        viewsWithIds.put(R.id.viewPager, 2);
        viewsWithIds.put(R.id.fragment_search_container, 3);
    }

    public FragmentChannelBinding2(DataBindingComponent bindingComponent, View root) {
        // Four slots: the root plus the three ids above. includes is null because the layout has
        // no included layouts.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, includes, viewsWithIds));
    }

    private FragmentChannelBinding2(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, (TabLayout) bindings[1], (ViewPager) bindings[2], (FrameLayout) bindings[3]);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        // With no variables to apply, this only schedules an empty binding pass.
        invalidateAll();
    }
}
