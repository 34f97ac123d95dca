/*
 * Builds the horizontal category-child binding from its layout. A static table maps the four view
 * ids to slots 1 to 4, and mapBindings fills a five-slot array. The private constructor hands the
 * four views to CategoryBinding, which does all the drawing.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.lanlarix.android.player.R;

public final class CategoriesListItemHorizontalBinding extends CategoryBinding {
    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        viewsWithIds.put(R.id.ivImage, 1);
        viewsWithIds.put(R.id.ivPadlock, 2);
        viewsWithIds.put(R.id.tvTitle, 3);
        viewsWithIds.put(R.id.tvSubtitle, 4);
    }

    public CategoriesListItemHorizontalBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, viewsWithIds));
    }

    private CategoriesListItemHorizontalBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, (ImageView) bindings[1], (ImageView) bindings[2], (TextView) bindings[3], (TextView) bindings[4]);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        // Marks everything dirty, so the first bind after vm and grid context are set draws every
        // field.
        invalidateAll();
    }
}
