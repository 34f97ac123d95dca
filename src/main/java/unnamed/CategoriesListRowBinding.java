/*
 * Binds one category row. The title and children list ids go to slots 1 and 2. setCategory stores
 * the category and marks it dirty, and executeBindings writes only the title. The children list is
 * left to the adapter that creates the row, which sets its layout manager and adapter.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlarix.android.player.R;

/**
 * Binding of categories_list_row: a category title above its children.
 */
public final class CategoriesListRowBinding extends DirtyFlagsBinding {
    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        viewsWithIds.put(R.id.tvCategoryTitle, 1);
        viewsWithIds.put(R.id.rvChildren, 2);
    }

    public final TextView tvCategoryTitle;
    public final RecyclerView rvChildren;
    private CategoryViewModel mCategory;

    public CategoriesListRowBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, viewsWithIds));
    }

    private CategoriesListRowBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.tvCategoryTitle = (TextView) bindings[1];
        this.rvChildren = (RecyclerView) bindings[2];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void setCategory(CategoryViewModel category) {
        this.mCategory = category;
        markDirty(0x1L);
    }

    public CategoryViewModel getCategory() {
        return mCategory;
    }

    @Override
    protected void executeBindings() {
        // The flags are taken but not tested, so any bind rewrites the title; a null category
        // clears it.
        takeDirtyFlags();
        tvCategoryTitle.setText(mCategory != null ? mCategory.getTitle() : null);
    }
}
