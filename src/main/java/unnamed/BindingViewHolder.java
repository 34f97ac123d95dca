package unnamed;

import androidx.databinding.ViewDataBinding;

/**
 * A paged row whose views are bound through a data binding.
 */
public class BindingViewHolder<VM, ModelContext> extends PagedViewHolder<VM, ModelContext> {
    private final ViewDataBinding binding;

    public BindingViewHolder(ViewDataBinding binding, int viewType) {
        super(binding.getRoot(), viewType);
        this.binding = binding;
    }

    public ViewDataBinding getBinding() {
        return binding;
    }
}
