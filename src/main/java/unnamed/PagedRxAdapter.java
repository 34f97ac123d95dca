/*
 * Displays a list that grows page by page: a subclass supplies an Rx source for each offset, and
 * each page is unwrapped into models, converted to parcelable view models and appended to items on
 * the main thread. Attaching to a RecyclerView adds a scroll listener that requests the next page
 * once the last row is visible, and loads the first page if nothing was restored; detaching
 * cancels loads. Two subjects are shared state: loadingSubject blocks overlapping requests, and
 * moreItemsAvailableSubject (unset, true or false) stops paging and decides whether a trailing
 * indicator row is counted. Items, nextOffset and that flag can be saved to a Bundle.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * The type parameters are a page response, one raw model in it, the view model kept per row
 * (Parcelable so the list fits in a Bundle), and a context object kept for subclasses. The base
 * adapter is raw, so holders are cast to PagedViewHolder when bound.
 */
public abstract class PagedRxAdapter<SourceContainer, SourceModel, VM extends Parcelable, ModelContext> extends RecyclerView.Adapter {
    private final Logger log = new Logger("PagedRxAdapter(" + getClass().getSimpleName() + ")");

    /**
     * Holds each in-flight load and the loading observer; a load removes itself when it ends, and
     * detaching clears all of them.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Row data in display order; the indicator row, when counted, sits after its last element.
     */
    protected List<VM> items = new ArrayList<>();
    protected ModelContext modelContext;

    /**
     * View type to layout resource; the constructor may add the indicator's entry to this map
     * itself.
     */
    private final Map<Integer, Integer> viewTypeLayouts;
    protected Integer loadingIndicatorViewType = null;
    /**
     * Set once in the constructor; false keeps the indicator row out of the count regardless of
     * the more-items flag.
     */
    private final boolean showLoadingIndicator;
    /**
     * True when an error view id is given; the indicator row then stays counted after paging ends
     * so the error or empty view can show.
     */
    private final boolean hasExtraIndicatorView;
    /**
     * Resource ids looked up inside the indicator layout; each may be null, and the matching view
     * is then left alone.
     */
    private Integer indicatorProgressId;
    private Integer indicatorEmptyId;
    private Integer indicatorErrorId;

    /**
     * True from the moment a load is subscribed until it completes or fails; starts false so the
     * first request can proceed.
     */
    private final BehaviorSubject<Boolean> loadingSubject = BehaviorSubject.create(false);
    /**
     * Starts with no value, meaning not yet known; callers test Boolean.FALSE.equals, so an
     * unknown flag still allows loading, while the indicator needs an explicit true.
     */
    private BehaviorSubject<Boolean> moreItemsAvailableSubject = BehaviorSubject.create();
    private RecyclerView.OnScrollListener scrollListener;

    /**
     * Offset of the next page to request; null until the first request sets 0 or a PageInfo
     * supplies a value.
     */
    private Integer nextOffset = null;
    /**
     * Prefix of the Bundle key; null or empty turns saving and restoring off.
     */
    private final String stateKey;

    public PagedRxAdapter(String retainStateKey, Map<Integer, Integer> viewTypeLayouts, Integer loadingIndicatorViewType, Integer loadingIndicatorLayoutId, Integer indicatorProgressId, Integer indicatorEmptyId, Integer indicatorErrorId, ModelContext modelContext, Bundle savedInstanceState) {
        // Ids come from getItemId: the view model's hash code, or the progress view id for the
        // indicator row.
        setHasStableIds(true);

        this.stateKey = retainStateKey;

        this.viewTypeLayouts = viewTypeLayouts;

        this.modelContext = modelContext;
        // Must run after stateKey is assigned, since it builds the Bundle key from it; it can
        // replace items, nextOffset and the flag.
        restoreInstanceState(savedInstanceState);

        // A layout id parameter is added to the map or must agree with an existing entry; without
        // one, the map must already hold the type.
        if (loadingIndicatorViewType != null) {
            boolean viewTypeInMap = viewTypeLayouts.containsKey(loadingIndicatorViewType);

            if (loadingIndicatorLayoutId != null) {
                // There should not be an entry for this view type in the view type layouts map, or, if there is, the layout ids should match

                if (!viewTypeInMap) {
                    // Writes into the map the caller passed in, since the field holds that same
                    // reference.
                    viewTypeLayouts.put(loadingIndicatorViewType, loadingIndicatorLayoutId);
                } else if (!loadingIndicatorLayoutId.equals(viewTypeLayouts.get(loadingIndicatorViewType))) {
                    // Example: the map has 7 mapped to layout A and the parameter is layout B, so
                    // construction fails here.
                    throw new InputMismatchException("loadingIndicatorLayoutId Map entry value (" + viewTypeLayouts.get(loadingIndicatorViewType) + ") for loadingIndicatorViewType (" + loadingIndicatorViewType + ") does not match parameter loadingIndicatorLayoutId ("+ loadingIndicatorLayoutId + "). Map value will be used if loadingIndicatorLayoutId param is null.");
                }
            } else if (!viewTypeInMap) {
                // Reached when the type is set but neither the parameter nor the map gives a
                // layout.
                throw new NullPointerException("loadingIndicator constructor called (loadingIndicatorViewType: " + loadingIndicatorViewType + ") but layout id not specified in parameter loadingIndicatorViewType or Map viewTypeLayouts.");
            }
        }

        // Needs the layout id parameter itself, so a layout known only from the map passes the
        // checks above yet leaves the row hidden; at least one of the three view ids is also
        // required.
        this.showLoadingIndicator = (loadingIndicatorViewType != null && loadingIndicatorLayoutId != null && (indicatorProgressId != null || indicatorEmptyId != null || indicatorErrorId != null));
        hasExtraIndicatorView = indicatorErrorId != null;

        this.indicatorProgressId = indicatorProgressId;
        this.indicatorEmptyId = indicatorEmptyId;
        this.indicatorErrorId = indicatorErrorId;

        this.loadingIndicatorViewType = loadingIndicatorViewType;
    }

    /**
     * Call from the host's state-saving callback; it writes a nested Bundle only when there are
     * items and a non-empty stateKey, so an empty adapter leaves outState untouched.
     */
    public final void saveInstanceState(Bundle outState) {
        if (items.size() > 0) {
            if (stateKey != null && stateKey.length() > 0) {
                Bundle adapterSavedInstanceState = new Bundle();
                // The cast needs items to be an ArrayList; the field initializer,
                // restoreInstanceState and addItems all assign ArrayLists.
                adapterSavedInstanceState.putParcelableArrayList("PAGED_RX_ADAPTER_CONTENTS", (ArrayList<? extends Parcelable>) items);
                // A null offset is left out, and restore then resets the offset to null.
                if (nextOffset != null) {
                    adapterSavedInstanceState.putInt("PAGED_RX_ADAPTER_NEXT_OFFSET", nextOffset);
                }
                // An unknown flag is not stored, so it stays unknown after restore.
                if (moreItemsAvailableSubject != null && moreItemsAvailableSubject.hasValue()) {
                    adapterSavedInstanceState.putBoolean("PAGED_RX_ADAPTER_MORE_ITEMS_AVAILABLE", moreItemsAvailableSubject.getValue());
                }

                // For stateKey "feed" the key is "feed_PAGED_RX_ADAPTER_STATE";
                // restoreInstanceState builds the same key.
                String adapterSavedInstanceStateKey = stateKey + "_PAGED_RX_ADAPTER_STATE";

                if (log.isDebugEnabled()) new StringBuilder("saving PagedRxAdapter state with mItems.size() ").append(items.size()).append(" and nextOffset ").append(nextOffset).append(" under bundleKey '").append(adapterSavedInstanceStateKey).append("'...");

                outState.putBundle(adapterSavedInstanceStateKey, adapterSavedInstanceState);
            } else if (log.isDebugEnabled()) {
                // without a state key nothing is saved
            }
        } else {
            if (log.isDebugEnabled()) new StringBuilder("mItems is empty (").append(items).append("), PagedRxAdapter state not saved.");
        }
    }

    /**
     * Runs from the constructor; it restores only when the nested Bundle exists and holds the
     * contents entry, and otherwise leaves the defaults.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && stateKey != null && stateKey.length() > 0) {
            String adapterSavedInstanceStateKey = stateKey + "_PAGED_RX_ADAPTER_STATE";
            Bundle adapterSavedInstanceState = null;
            if (savedInstanceState != null && savedInstanceState.containsKey(adapterSavedInstanceStateKey)) {
                adapterSavedInstanceState = savedInstanceState.getBundle(adapterSavedInstanceStateKey);

                if (log.isDebugEnabled()) new StringBuilder("savedInstanceState bundle contains adapterSavedInstanceState under bundleKey '").append(adapterSavedInstanceStateKey).append("': ").append(adapterSavedInstanceState);

                if (adapterSavedInstanceState.containsKey("PAGED_RX_ADAPTER_CONTENTS")) {
                    // Replaces the initial list with the saved one; loadFirstPageIfEmpty then
                    // skips the first load when this list is non-empty.
                    items = adapterSavedInstanceState.getParcelableArrayList("PAGED_RX_ADAPTER_CONTENTS");
                    if (adapterSavedInstanceState.containsKey("PAGED_RX_ADAPTER_NEXT_OFFSET")) {
                        nextOffset = adapterSavedInstanceState.getInt("PAGED_RX_ADAPTER_NEXT_OFFSET");
                    } else {
                        nextOffset = null;
                    }
                    if (adapterSavedInstanceState.containsKey("PAGED_RX_ADAPTER_MORE_ITEMS_AVAILABLE")) {
                        // A saved false keeps scrolling and requestNextPage from loading any
                        // further page.
                        moreItemsAvailableSubject.onNext(adapterSavedInstanceState.getBoolean("PAGED_RX_ADAPTER_MORE_ITEMS_AVAILABLE"));
                    }
                    if (log.isDebugEnabled()) new StringBuilder("adapterSavedInstanceState contained PAGED_RX_ADAPTER_CONTENTS of size ").append(items.size()).append(", PAGED_RX_ADAPTER_NEXT_OFFSET of: ").append(nextOffset).append(", PAGED_RX_ADAPTER_MORE_ITEMS_AVAILABLE of: ").append(moreItemsAvailableSubject.getValue());
                } else {
                    // Without contents nothing is restored, not even an offset or flag stored
                    // beside them.
                    if (log.isWarnEnabled()) log.warn("restoreInstanceState()", "adapterSavedInstanceState does not contain entries for keys PAGED_RX_ADAPTER_CONTENTS ('PAGED_RX_ADAPTER_CONTENTS') or PAGED_RX_ADAPTER_NEXT_OFFSET ('PAGED_RX_ADAPTER_NEXT_OFFSET)'");
                }
            } else {
                if (log.isDebugEnabled()) new StringBuilder("savedInstanceState does not contain adapterSavedInstanceState entry under bundleKey '").append(adapterSavedInstanceStateKey).append("'.");
            }
        }
    }

    /**
     * Returns the source for one page starting at offset; it is subscribed on the io scheduler.
     */
    protected abstract Observable<SourceContainer> getSourceObservable(int offset);
    /**
     * A null result drops the whole page without an error.
     */
    protected abstract List<SourceModel> getSourceModels(SourceContainer sourceContainer);

    /**
     * Returning null drops that one model from the page.
     */
    protected abstract VM sourceModelToViewModel(SourceModel sourceModel);

    /**
     * Called for each emitted container before its models are read; null leaves nextOffset and the
     * flag unchanged.
     */
    protected abstract PageInfo unwrapNextOffset(SourceContainer sourceContainer);

    /**
     * Receives any load failure on the main thread; no items are added for that load.
     */
    protected abstract void handleLoadError(Throwable e);

    /**
     * Builds one page load: each container updates the paging info and is flattened to non-null
     * view models. The models are gathered into a single list, which is emitted only when the
     * source completes.
     */
    private Observable<List<VM>> getLoadItemsObservable(final int offset) {
        if (log.isDebugEnabled()) new StringBuilder("called with offset ").append(offset).append(", Thread: ").append(Thread.currentThread().getName());

        Observable<SourceContainer> source = getSourceObservable(offset);

        return source
            .subscribeOn(Schedulers.io())
            .doOnSubscribe(new Action0() {
                @Override
                public void call() {
                    if (log.isDebugEnabled()) new StringBuilder("subscribed to, setting loadingSubject to true. Thread: ").append(Thread.currentThread().getName());
                    // Runs on the subscribing thread, so the next requestNextPage already sees it.
                    // While true, requestNextPage ignores calls unless bypassLoadingCheck is set.
                    loadingSubject.onNext(true);
                }
            })
            .doOnNext(new Action1<SourceContainer>() {
                @Override
                public void call(SourceContainer sourceContainer) {
                    if (log.isDebugEnabled()) new StringBuilder("calling unwrapNextOffset()... Thread: ").append(Thread.currentThread().getName());

                    // Example: a page from offset 0 that returns nextOffset 20 and
                    // moreItemsAvailable true makes the next request use 20.
                    PageInfo pageInfo = unwrapNextOffset(sourceContainer);
                    if (log.isDebugEnabled()) new StringBuilder("unwrapNextOffset() returned: ").append(pageInfo);

                    if (pageInfo != null) {
                        nextOffset = pageInfo.nextOffset;
                        // A null moreItemsAvailable leaves the flag unchanged. The flag decides the
                        // row count, so it changes on the main thread, with a notification.
                        if (pageInfo.moreItemsAvailable != null) {
                            final Boolean moreItemsAvailable = pageInfo.moreItemsAvailable;
                            AndroidSchedulers.mainThread().createWorker().schedule(new Action0() {
                                @Override
                                public void call() {
                                    moreItemsAvailableSubject.onNext(moreItemsAvailable);
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            })
            .map(new Func1<SourceContainer, List<SourceModel>>() {
                @Override
                public List<SourceModel> call(SourceContainer sourceContainer) {
                    return getSourceModels(sourceContainer);
                }
            })
            .filter(new Func1<List<SourceModel>, Boolean>() {
                @Override
                public Boolean call(List<SourceModel> models) {
                    // A null list would fail flatMapIterable, so it is filtered out first.
                    return models != null;
                }
            })
            .flatMapIterable(new Func1<List<SourceModel>, Iterable<SourceModel>>() {
                @Override
                public Iterable<SourceModel> call(List<SourceModel> sourceModels) {
                    return sourceModels;
                }
            })
            .map(new Func1<SourceModel, VM>() {
                @Override
                public VM call(SourceModel sourceModel) {
                    if (log.isDebugEnabled()) new StringBuilder("calling sourceModelToViewModel(sourceModel: '").append(sourceModel).append("')...");
                    return sourceModelToViewModel(sourceModel);
                }
            })
            .filter(new Func1<VM, Boolean>() {
                @Override
                public Boolean call(VM vm) {
                    // Keeps null view models out of items; for example, 20 models with 2 converted
                    // to null give one list of 18 rows.
                    return vm != null;
                }
            })
            .toList()
            .doOnTerminate(new Action0() {
                @Override
                public void call() {
                    if (log.isDebugEnabled())
                        new StringBuilder("terminated, setting loadingSubject to false. Thread: ").append(Thread.currentThread().getName());
                    // Runs on completion or on error, so a failed load also releases the loading
                    // guard.
                    loadingSubject.onNext(false);
                }
            });
    }

    /**
     * Normal entry for paging; it honours the loading guard.
     */
    private void loadNextPage() {
        requestNextPage(false);
    }

    /**
     * Starts a load at nextOffset unless one is already running (or bypassLoadingCheck is set) or
     * the flag is known to be false; the result is appended on the main thread.
     */
    private void requestNextPage(final boolean bypassLoadingCheck) {
        if (log.isDebugEnabled()) new StringBuilder("called, nextOffset: ").append(nextOffset);

        if (bypassLoadingCheck || !loadingSubject.getValue()) {
            if (!Boolean.FALSE.equals(moreItemsAvailableSubject.getValue())) {
                if (nextOffset == null) {
                    // The first request of an adapter without a saved offset starts at 0.
                    nextOffset = 0;
                }

                if (log.isDebugEnabled()) new StringBuilder("calling getLoadItemsObservable()... Thread: ").append(Thread.currentThread().getName());
                // nextOffset is read here, when the load is built; a change made later by doOnNext
                // affects only the next request.
                Subscription loadSubscription = getLoadItemsObservable(nextOffset)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<VM>>() {
                        @Override
                        public void onCompleted() {
                            if (log.isDebugEnabled()) new StringBuilder("called. Thread: ").append(Thread.currentThread().getName());
                            // remove also unsubscribes this subscriber, so finished loads do not
                            // pile up in the composite.
                            subscriptions.remove(this);
                        }

                        @Override
                        public void onError(Throwable e) {
                            handleLoadError(e);
                            subscriptions.remove(this);
                        }

                        @Override
                        public void onNext(List<VM> vms) {
                            if (log.isDebugEnabled()) new StringBuilder("called with vms size ").append(vms != null ? (Object) vms.size() : "null").append(": ").append(vms).append(". Calling addItems()... Thread: ").append(Thread.currentThread().getName());

                            addItems(vms);

                            // An empty page, for example one where every model converted to null,
                            // leaves nothing to scroll to. So once the flag has any value, the
                            // next page is requested at once, and requestNextPage still stops if
                            // the flag is false. Passing true keeps the loading guard of the load
                            // that just delivered from blocking this call.
                            if (vms.size() == 0 && Boolean.TRUE.equals(moreItemsAvailableSubject.hasValue()) && !subscriptions.isUnsubscribed()) {
                                requestNextPage(true);
                            }
                        }
                    });
                if (log.isDebugEnabled()) new StringBuilder("subscribed to getLoadItemsObservable(nextOffset: ").append(nextOffset).append("): ").append(loadSubscription);

                // Tracked so that detaching cancels the load.
                subscriptions.add(loadSubscription);
            } else if (log.isDebugEnabled()) {
                new StringBuilder("moreItemsAvailableSubject is false, returning.  mItems.size(): ").append(items != null ? (Object) items.size() : "null").append(", getItemCount(): ").append(getItemCount());
            }
        }
    }

    /**
     * Resolves a view type through viewTypeLayouts; an unmapped type fails here, when its holder
     * is created.
     */
    private int getLayoutForViewType(int viewType) {
        if (viewTypeLayouts != null) {
            if (viewTypeLayouts.containsKey(viewType)) {
                return viewTypeLayouts.get(viewType);
            } else {
                throw new NullPointerException("viewTypeLayouts does not contain entry for viewType " + viewType);
            }
        } else {
            throw new NullPointerException("viewTypeLayouts is null - it must be set or getLayoutForViewType() must be overridden");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPagedViewHolder(parent, viewType);
    }

    /**
     * Inflates the mapped layout, then makes a LoadingViewHolder for the indicator type and passes
     * every other type to createItemViewHolder.
     */
    public PagedViewHolder<VM, ModelContext> createPagedViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflateItemView(parent, viewType);
        if (loadingIndicatorViewType != null && loadingIndicatorViewType == viewType) {
            return createLoadingIndicatorViewHolder(itemView, indicatorProgressId, indicatorEmptyId, indicatorErrorId);
        } else {
            return createItemViewHolder(itemView, viewType);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds for holders made by createPagedViewHolder; an override of
        // onCreateViewHolder must also return PagedViewHolder instances.
        bindViewHolder((PagedViewHolder<VM, ModelContext>) holder, position);
    }

    private void bindViewHolder(PagedViewHolder<VM, ModelContext> holder, final int position) {
        // The instanceof check sends a holder of another class to onBindItem, even at the
        // indicator position.
        if (loadingIndicatorViewType != null && loadingIndicatorViewType == getItemViewType(position) && holder instanceof PagedRxAdapter.LoadingViewHolder) {
            bindLoadingIndicator((PagedRxAdapter.LoadingViewHolder) holder);
        } else {
            onBindItem(holder, position);
        }
    }

    /**
     * Binds the indeterminate progress bar.
     *
     * @param holder holder
     */
    private void bindLoadingIndicator(LoadingViewHolder holder) {
        holder.updateVisibility(this);
    }

    protected PagedViewHolder<VM, ModelContext> createItemViewHolder(View itemView, int viewType) {
        return new PagedViewHolder<>(itemView, viewType);
    }

    /**
     * Override to return another LoadingViewHolder subclass, such as
     * IndeterminateLoadingViewHolder.
     */
    protected LoadingViewHolder createLoadingIndicatorViewHolder(View loadingIndicatorView, Integer progressIndicatorId, Integer emptyId, Integer indicatorErrorId) {
        return new LoadingViewHolder(loadingIndicatorView, progressIndicatorId, emptyId, indicatorErrorId);
    }

    /**
     * Empty by default; subclasses fill a data row here, with position indexing items.
     */
    protected void onBindItem(PagedViewHolder<VM, ModelContext> holder, int position) {

    }

    private View inflateItemView(ViewGroup parent, int viewType) {
        int layoutId = getLayoutForViewType(viewType);

        // attachToRoot is false because RecyclerView adds the view itself; parent still supplies
        // the layout params.
        return LayoutInflater.from(parent.getContext())
            .inflate(layoutId, parent, false);
    }

    /**
     * Example: with the indicator configured and no error view, the row is counted only while the
     * flag is true, and an unknown or false flag hides it. With an error view it is always
     * counted.
     */
    protected final boolean shouldShowLoadingIndicator() {
        return showLoadingIndicator && (hasExtraIndicatorView || Boolean.TRUE.equals(moreItemsAvailableSubject.getValue()));
    }

    /**
     * The indicator, when counted, is always the last position.
     */
    protected final boolean isLoadingIndicatorPosition(int position) {
        return shouldShowLoadingIndicator() && (position == getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        if (shouldShowLoadingIndicator()) {
            // One extra row for the indicator after the data rows.
            return items.size() + 1;
        } else {
            return items.size();
        }
    }

    /**
     * Lets LoadingViewHolder count data rows without the indicator row.
     */
    protected final int getItemsSize() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        if (isLoadingIndicatorPosition(position)) {
            // The indicator row's id is the progress view's resource id, if there is one.
            return indicatorProgressId != null ? indicatorProgressId : RecyclerView.NO_ID;
        } else {
            final VM item = getItem(position);
            if (item != null) {
                // Two equal view models share an id, as do different ones whose hash codes match.
                return item.hashCode();
            } else {
                if (log.isWarnEnabled()) log.warn("getItemId()", "called for position " + position + ", mShowLoadingIndicator: " + showLoadingIndicator + ", getItemCount(): " + getItemCount() + ", mItems.size(): " + items.size() + ", getItem(" + position + "): '" + item + "', returning NO_ID: " + RecyclerView.NO_ID, new Throwable());

                return RecyclerView.NO_ID;
            }
        }
    }

    /**
     * Returns null for the indicator row and for any position outside items, so callers need no
     * range check.
     */
    protected VM getItem(int position) {
        if (isLoadingIndicatorPosition(position)) {
            return null;
        } else if (position < items.size() && position >= 0) {
            return items.get(position);
        } else {
            return null;
        }
    }

    /**
     * Final so that the scroll listener, the loading observer and the first load are always set up
     * on attach.
     */
    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Each scroll re-checks for the end of the list while the flag is not known to be false;
        // it needs a LinearLayoutManager, since the cast below fails for any other manager.
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!Boolean.FALSE.equals(moreItemsAvailableSubject.getValue())) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                    int totalItemCount = layoutManager.getItemCount();
                    int visibleItemCount = layoutManager.getChildCount();
                    // Example: 20 items plus the indicator give a total of 21; with first visible
                    // 15 and 6 visible, 15 + 6 >= 21 and the next page is requested. The loading
                    // guard in requestNextPage absorbs repeated calls while scrolling.
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    // the end of the list has been reached
                    if (visibleItemCount + firstVisibleItem >= totalItemCount) {
                        if (log.isDebugEnabled()) new StringBuilder("visibleItemCount: ").append(visibleItemCount).append(", firstVisibleItem(): ").append(firstVisibleItem).append(", totalItemCount: ").append(totalItemCount).append(", calling loadNextPage()...");

                        loadNextPage();
                    }
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // BehaviorSubject hands its current value to a new observer at once, so the indicator is
        // refreshed on attach as well as on each change of the loading state.
        subscriptions.add(
            loadingSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isLoading) {
                        if (log.isDebugEnabled())
                            new StringBuilder("called with isLoading: ").append(isLoading).append(", getItemCount(): ").append(getItemCount()).append(" - Thread: ").append(Thread.currentThread().getName());

                        if (shouldShowLoadingIndicator()) {
                            // Rebinding the last row lets updateVisibility show or hide the
                            // progress bar.
                            notifyItemChanged(getItemCount() - 1);
                        } else if (showLoadingIndicator && !hasExtraIndicatorView && Boolean.FALSE.equals(moreItemsAvailableSubject.getValue())) {
                            // The dropped row sat at items.size(), which now equals
                            // getItemCount(); for example, with 30 items and the flag turned
                            // false, position 30 is removed.
                            notifyItemRemoved(getItemCount());
                        }
                    }
                })
        );

        if (log.isDebugEnabled()) new StringBuilder("mItems: ").append(items).append(", getItemCount(): ").append(getItemCount());
        // Restored items are shown without a reload; only an empty adapter loads the first page.
        loadFirstPageIfEmpty();
    }

    private void loadFirstPageIfEmpty() {
        if (items == null || items.size() == 0) {
            loadNextPage();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Cancels running loads and the loading observer, and drops the scroll listener. The
        // composite stays usable, so the adapter loads again when it is attached again.
        recyclerView.removeOnScrollListener(scrollListener);
        subscriptions.clear();
    }

    /**
     * Appends the rows and redraws the whole list; a call from another thread only logs a warning
     * and still proceeds. A null or empty list changes nothing.
     */
    public void addItems(List<VM> vms) {
        if (!ColourUtils.isMainThread()) {
            if (log.isWarnEnabled()) log.warn("addItems()", "called on non-main Thread: " + Thread.currentThread().getName(), new Throwable());
        }

        if (vms != null && vms.size() > 0) {
            if (this.items != null) {
                this.items.addAll(vms);
            } else {
                this.items = new ArrayList<>(vms);
            }
            if (log.isDebugEnabled()) new StringBuilder("calling notifyDataSetChanged()... Thread: ").append(Thread.currentThread().getName());
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Same condition as shouldShowLoadingIndicator, minus showLoadingIndicator; position
        // items.size() exists only when the indicator row is counted.
        if ((hasExtraIndicatorView || Boolean.TRUE.equals(moreItemsAvailableSubject.getValue())) && position == items.size()) {
            return loadingIndicatorViewType;
        } else {
            // The base adapter returns 0 here, so data rows need a layout for type 0 in
            // viewTypeLayouts.
            return super.getItemViewType(position);
        }
    }

    /**
     * Inner class, so it reads this adapter's loading and more-items subjects directly; its view
     * type is the adapter's indicator type.
     */
    public class LoadingViewHolder extends PagedViewHolder<VM, ModelContext> {
        protected View itemView;
        protected ProgressBar progressBar;
        protected View emptyView;
        protected View errorView;

        public LoadingViewHolder(View itemView, Integer progressIndicatorId, Integer emptyId, Integer indicatorErrorId) {
            super(itemView, loadingIndicatorViewType);

            this.itemView = itemView;
            if (progressIndicatorId != null) {
                // findViewById can return null when the id is not in the layout; updateVisibility
                // skips null views.
                progressBar = (ProgressBar) itemView.findViewById(progressIndicatorId);
            }
            if (emptyId != null) {
                emptyView = itemView.findViewById(emptyId);
            }
            if (indicatorErrorId != null) {
                errorView = itemView.findViewById((indicatorErrorId));
            }
        }

        /**
         * Updates the visibility of the indeterminate progress bar, empty view and error view.
         * While more items may be available, the progress bar is shown only during loading and the error view is hidden.
         * Once no more items are available, the progress bar is hidden and the error view is shown if the adapter
         * has items, the empty view if it has none.
         *
         * @param adapter adapter
         */
        final void updateVisibility(PagedRxAdapter adapter) {
            Boolean value = moreItemsAvailableSubject.getValue();
            Boolean isLoading = loadingSubject.getValue();

            // While paging may continue, emptyView keeps whatever visibility it already had.
            if (!Boolean.FALSE.equals(value)) {
                if (progressBar != null) {
                    progressBar.setVisibility(Boolean.TRUE.equals(isLoading) ? View.VISIBLE : View.GONE);
                }

                if (errorView != null) {
                    errorView.setVisibility(View.GONE);
                }
            } else { // no more to show
                // Counts data rows only, without the indicator row.
                final boolean hasItems = adapter.getItemsSize() > 0;

                if (errorView != null) {
                    errorView.setVisibility(hasItems ? View.VISIBLE : View.GONE);
                }
                if (emptyView != null) {
                    emptyView.setVisibility(hasItems ? View.GONE : View.VISIBLE);
                }

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Same as LoadingViewHolder but can tint the progress drawable; the default
     * createLoadingIndicatorViewHolder does not create it.
     */
    public final class IndeterminateLoadingViewHolder extends LoadingViewHolder {
        public IndeterminateLoadingViewHolder(View itemView, Integer progressIndicatorId, Integer emptyId, Integer indicatorErrorId, Integer tintColor) {
            super(itemView, progressIndicatorId, emptyId, indicatorErrorId);

            // The tint is applied only when tintColor and a progress bar are given.
            if (tintColor != null && progressBar != null) {
                ColourUtils.tint(progressBar.getIndeterminateDrawable(), tintColor);
            }
        }
    }

    /**
     * Paging info that a subclass returns from unwrapNextOffset. nextOffset is an int, so a
     * PageInfo built without setting it moves the offset to 0.
     */
    public static final class PageInfo {
        public int nextOffset;
        public Boolean moreItemsAvailable;
    }
}
