/*
 * Turns the protected hooks of PagedRxAdapter into public methods for subclasses. Each final
 * override forwards to exactly one of them: page fetch, item unwrapping, view-model mapping,
 * paging info, error handling and loading-row creation. Item rows are made into data bindings when
 * their holders are created. Each bind then writes the view model into the binding and executes it
 * at once.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observable;

/**
 * A PagedRxAdapter whose item rows are data-bound layouts. Subclasses fetch a page (fetchComments),
 * unwrap its items and paging, turn each item into a view model and bind it to its row.
 */
public abstract class DataBindingPagedRxAdapter<Response, SourceModel, VM extends Parcelable, ModelContext, VDB extends ViewDataBinding>
        extends PagedRxAdapter<Response, SourceModel, VM, ModelContext> {

    public DataBindingPagedRxAdapter(String retainStateKey, Map<Integer, Integer> viewTypeLayouts, Integer loadingIndicatorViewType,
                                     Integer loadingIndicatorLayoutId, Integer indicatorProgressId, Integer indicatorEmptyId,
                                     Integer indicatorErrorId, ModelContext modelContext, Bundle savedInstanceState) {
        super(retainStateKey, viewTypeLayouts, loadingIndicatorViewType, loadingIndicatorLayoutId, indicatorProgressId,
                indicatorEmptyId, indicatorErrorId, modelContext, savedInstanceState);
    }

    /** Emits the page that starts at offset. */
    public abstract Observable<Response> fetchComments(int offset);

    /**
     * Reached only through getSourceModels; gives the items of one fetched page.
     */
    public abstract List<SourceModel> toItems(Response response);

    /**
     * Reached only through sourceModelToViewModel; maps one source item to the view model kept in
     * the list.
     */
    public abstract VM toViewModel(SourceModel sourceModel);

    /**
     * Reached only through unwrapNextOffset; tells the base class where the next page starts.
     */
    public abstract PagedRxAdapter.PageInfo toPagedResult(Response response);

    public abstract void bindItem(VM item, VDB binding);

    /**
     * Does nothing by default; since handleLoadError only calls this, load errors have no effect
     * here unless a subclass overrides it.
     */
    public void onLoadError(Throwable throwable) {
    }

    public PagedRxAdapter.LoadingViewHolder createLoadingItem(View view, Integer progressIndicatorId, Integer emptyId, Integer errorId) {
        return new PagedRxAdapter.LoadingViewHolder(view, progressIndicatorId, emptyId, errorId);
    }

    /**
     * These overrides are final, so subclasses plug in only through the public abstract methods.
     */
    @Override
    protected final Observable<Response> getSourceObservable(int offset) {
        return fetchComments(offset);
    }

    @Override
    protected final List<SourceModel> getSourceModels(Response response) {
        return toItems(response);
    }

    @Override
    protected final VM sourceModelToViewModel(SourceModel sourceModel) {
        return toViewModel(sourceModel);
    }

    @Override
    protected final PagedRxAdapter.PageInfo unwrapNextOffset(Response response) {
        return toPagedResult(response);
    }

    @Override
    protected final void handleLoadError(Throwable e) {
        onLoadError(e);
    }

    @Override
    protected final PagedRxAdapter.LoadingViewHolder createLoadingIndicatorViewHolder(View loadingIndicatorView, Integer progressIndicatorId,
                                                                                  Integer emptyId, Integer indicatorErrorId) {
        return createLoadingItem(loadingIndicatorView, progressIndicatorId, emptyId, indicatorErrorId);
    }

    @Override
    protected PagedViewHolder<VM, ModelContext> createItemViewHolder(View itemView, int viewType) {
        ViewDataBinding binding = DataBindingUtil.bind(itemView);
        // Without a binding the row falls back to the base class holder, and onBindItem then
        // leaves it unbound.
        if (binding != null) {
            return new BindingViewHolder<>(binding, viewType);
        }
        return super.createItemViewHolder(itemView, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onBindItem(PagedViewHolder<VM, ModelContext> holder, int position) {
        // Rows whose item is null, or whose holder holds no binding, are skipped.
        VM item = getItem(position);
        if (item != null && holder instanceof BindingViewHolder) {
            VDB binding = (VDB) ((BindingViewHolder<VM, ModelContext>) holder).getBinding();
            bindItem(item, binding);
            // Applies the new values immediately instead of on the next frame, so a recycled row
            // does not briefly show the previous item.
            binding.executePendingBindings();
        }
    }

    /**
     * Replaces all items, as after a reload.
     */
    public void setItems(List<VM> newItems) {
        // Copies the list, so later changes to the caller's list do not reach the adapter; null
        // becomes an empty list.
        items = newItems != null ? new ArrayList<>(newItems) : new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * The footer row is the loading indicator row.
     */
    public final boolean hasFooterItem() {
        return shouldShowLoadingIndicator();
    }

    public final boolean isExtraLastItem(int position) {
        return isLoadingIndicatorPosition(position);
    }
}
