package unnamed;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Views of the channel layout (fragment_channel): the tab bar, the pager and the search results
 * container. It declares no variables.
 */
public abstract class FragmentChannelBinding extends DirtyFlagsBinding {
    public final TabLayout tabs;
    public final ViewPager viewPager;
    public final FrameLayout fragmentSearchContainer;

    protected FragmentChannelBinding(DataBindingComponent bindingComponent, View root, TabLayout tabs, ViewPager viewPager, FrameLayout fragmentSearchContainer) {
        super(bindingComponent, root, 0);
        this.tabs = tabs;
        this.viewPager = viewPager;
        this.fragmentSearchContainer = fragmentSearchContainer;
    }
}
