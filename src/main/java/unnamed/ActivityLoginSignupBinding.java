/*
 * Binds activity_login_signup by letting mapBindings collect its views into an array, then casting
 * the toolbar and container slots into final fields.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;

import com.lanlarix.android.player.R;

/** Binding of activity_login_signup: the toolbar and the container of the login fragment. */
public final class ActivityLoginSignupBinding extends DirtyFlagsBinding {
    /**
     * Maps each view id to its slot in the array mapBindings fills; the array is sized 3 so slots
     * 1 and 2 exist, and slot 0 is not read here.
     */
    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        viewsWithIds.put(R.id.login_toolbar, 1);
        viewsWithIds.put(R.id.login_container, 2);
    }

    public final Toolbar toolbar;
    public final FrameLayout container;

    public ActivityLoginSignupBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, viewsWithIds));
    }

    private ActivityLoginSignupBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.toolbar = (Toolbar) bindings[1];
        this.container = (FrameLayout) bindings[2];
        root.setTag(null);
        setRootTag(root);
    }
}
