/*
 * Binds a vertical list of category rows, each holding a horizontal list of child cells.
 * setCategories moves a forever observer from the old live value to the new one, and every change
 * is pushed into CategoriesAdapter. setFragment hands the fragment to that adapter as the grid
 * context. Each row passes the context on to its ChildrenAdapter, which uses it for cell width and
 * click handling. Rows reset their children on every bind, so a recycled row shows the new
 * category's children.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlarix.android.player.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Binding of categories_list: one row per category (categories_list_row), each with its children
 * side by side (categories_list_item_vertical). The rows follow the categories live value.
 */
public final class CategoriesListBinding extends DirtyFlagsBinding {
    public final RecyclerView rvCategories;
    private ArtistCategoriesFragment mFragment;
    private MutableLiveData<List<CategoryViewModel>> mCategories;
    /**
     * Created with the binding, so the list has its adapter before any data arrives; it starts
     * with an empty list.
     */
    private final CategoriesAdapter adapter = new CategoriesAdapter();
    /**
     * Kept in a field so that setCategories can remove this same instance from the previous live
     * value.
     */
    private final Observer<List<CategoryViewModel>> categoriesObserver = new Observer<List<CategoryViewModel>>() {
        @Override
        public void onChanged(List<CategoryViewModel> categories) {
            adapter.setCategories(categories);
        }
    };

    public CategoriesListBinding(DataBindingComponent bindingComponent, View root) {
        // Maps one view with no id table; the private constructor casts slot 0 to the
        // RecyclerView.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, null, null));
    }

    private CategoriesListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.rvCategories = (RecyclerView) bindings[0];
        this.rvCategories.setTag(null);
        // The layout manager and adapter are set once here, not on each bind.
        this.rvCategories.setLayoutManager(new LinearLayoutManager(root.getContext()));
        this.rvCategories.setAdapter(adapter);
        setRootTag(root);
    }

    public static CategoriesListBinding inflate(LayoutInflater inflater) {
        return DataBindingUtil.inflate(inflater, R.layout.categories_list, null, false);
    }

    public ArtistCategoriesFragment getFragment() {
        return mFragment;
    }

    public void setFragment(ArtistCategoriesFragment fragment) {
        this.mFragment = fragment;
        // Existing rows are rebound so their children adapters pick up the new grid context. Cells
        // that were already created keep the width they were sized with.
        adapter.gridContext = fragment;
        adapter.notifyDataSetChanged();
    }

    public MutableLiveData<List<CategoryViewModel>> getCategories() {
        return mCategories;
    }

    public void setCategories(MutableLiveData<List<CategoryViewModel>> categories) {
        // The observer leaves the previous value first. observeForever has no lifecycle, so a
        // leftover observer would keep feeding this adapter after the value is swapped.
        if (mCategories != null) {
            mCategories.removeObserver(categoriesObserver);
        }
        mCategories = categories;
        if (categories != null) {
            // observeForever must run on the main thread. If the value is already set, it is
            // delivered at once, so the list fills immediately.
            categories.observeForever(categoriesObserver);
        }
    }

    /** One row per category. */
    static final class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.RowHolder> {
        private List<CategoryViewModel> categories = Collections.emptyList();
        CollectionItemView gridContext;

        void setCategories(List<CategoryViewModel> categories) {
            // A null list becomes the empty list, so getItemCount never sees null.
            this.categories = categories != null ? categories : Collections.<CategoryViewModel>emptyList();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CategoriesListRowBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.categories_list_row, parent, false);
            // Each row's child list scrolls horizontally. The manager is set once per created row,
            // not on each bind.
            binding.rvChildren.setLayoutManager(new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, false));
            return new RowHolder(binding);
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            CategoryViewModel category = categories.get(position);
            holder.binding.setCategory(category);
            // The context is set before setChildren, so the notify that follows binds cells with
            // the current context.
            holder.children.gridContext = gridContext;
            holder.children.setChildren(category.getChildren());
            // Runs the row binding now, so the title is right before the row is laid out.
            holder.binding.executePendingBindings();
        }

        static final class RowHolder extends RecyclerView.ViewHolder {
            final CategoriesListRowBinding binding;
            final ChildrenAdapter children = new ChildrenAdapter();

            RowHolder(CategoriesListRowBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
                // Each row owns one children adapter for its whole lifetime; rebinding only swaps
                // that adapter's list.
                binding.rvChildren.setAdapter(children);
            }
        }
    }

    /** The children of one category, as grid cells of the grid context's item width. */
    static final class ChildrenAdapter extends RecyclerView.Adapter<ChildrenAdapter.ChildHolder> {
        private List<CategoryChildViewModel> children = new ArrayList<>();
        CollectionItemView gridContext;

        void setChildren(List<CategoryChildViewModel> children) {
            // The list is stored as given, without a copy, so later changes to it show on the next
            // notify.
            this.children = children;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return children.size();
        }

        @Override
        public ChildHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ChildBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.categories_list_item_vertical, parent, false);
            if (gridContext != null) {
                // Width comes from the grid context's dimension resource, set once when the cell
                // is created. Without a context, the layout's own width stays.
                binding.getRoot().getLayoutParams().width = (int) parent.getResources().getDimension(gridContext.getDimensionRes());
            }
            return new ChildHolder(binding);
        }

        @Override
        public void onBindViewHolder(ChildHolder holder, int position) {
            holder.binding.setVm(children.get(position));
            // Both values are set before executePendingBindings, since CategoryBinding draws
            // nothing while either one is null.
            holder.binding.setGridContext(gridContext);
            holder.binding.executePendingBindings();
        }

        static final class ChildHolder extends RecyclerView.ViewHolder {
            final ChildBinding binding;

            ChildHolder(ChildBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }
    }
}
