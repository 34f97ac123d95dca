/*
 * Binds the bundles tab without the data-binding variable machinery. setVariable, executeBindings
 * and the related overrides do nothing, and views change directly from LiveData observers. Bundles
 * for sale fill the inherited searchList and current subscriptions fill trendingList, each through
 * its own BundleAdapter. Observers need a lifecycle owner, so setLifecycleOwner observes any lists
 * already set and also watches BundleListController's shared loading flag and error. Every change
 * ends in updateStates, which derives all the visibilities from those values together.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanlarix.android.player.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Binding of fragment_tab_bundles: the bundles for sale, the user's current subscriptions, and the
 * loading, empty and error states of the shared bundle list.
 */
public final class FragmentTabBundlesBinding extends HomeTabsBinding {
    private final View loading;
    private final View subscribedHeader;
    private final BundleAdapter availableAdapter = new BundleAdapter();
    private final BundleAdapter subscribedAdapter = new BundleAdapter();

    public FragmentTabBundlesBinding(DataBindingComponent bindingComponent, View root) {
        // The root is itself the SwipeRefreshLayout; the other views are found by id and handed to
        // HomeTabsBinding.
        super(bindingComponent, root, (SwipeRefreshLayout) root, root.findViewById(R.id.bundles_content),
                root.findViewById(R.id.bundles_available_list), root.findViewById(R.id.bundles_subscribed_list),
                root.findViewById(R.id.bundles_empty_text), root.findViewById(R.id.bundles_error_text));
        loading = root.findViewById(R.id.bundles_loading);
        subscribedHeader = root.findViewById(R.id.bundles_subscribed_header);
        // searchList holds the bundles for sale and trendingList the current subscriptions; these
        // field names come from HomeTabsBinding.
        searchList.setLayoutManager(new LinearLayoutManager(root.getContext()));
        searchList.setAdapter(availableAdapter);
        trendingList.setLayoutManager(new LinearLayoutManager(root.getContext()));
        trendingList.setAdapter(subscribedAdapter);
        root.setTag(null);
        setRootTag(root);
    }

    @Override
    public void setAvailableBundles(LiveData<List<InAppPurchaseUtils.InAppBundleVM>> availableBundles) {
        this.availableBundles = availableBundles;
        observe(availableBundles, availableAdapter);
    }

    @Override
    public void setSubscribedBundles(LiveData<List<InAppPurchaseUtils.InAppBundleVM>> subscribedBundles) {
        this.subscribedBundles = subscribedBundles;
        observe(subscribedBundles, subscribedAdapter);
    }

    private void observe(LiveData<List<InAppPurchaseUtils.InAppBundleVM>> bundles, BundleAdapter adapter) {
        // Without a lifecycle owner nothing is observed yet. setLifecycleOwner calls this again
        // for both lists once an owner is set.
        if (bundles != null && getLifecycleOwner() != null) {
            bundles.observe(getLifecycleOwner(), list -> {
                // Fills the adapter first, so updateStates sees the subscribed row count this
                // change produced.
                adapter.setBundles(list);
                updateStates();
            });
        }
    }

    @Override
    public void setBundleClickListener(BundleListController.BundleClickListener bundleClickListener) {
        this.bundleClickListener = bundleClickListener;
        // Adapters pass the listener to a row when it is bound, so rows bound earlier take the new
        // one on their next bind.
        availableAdapter.clickListener = bundleClickListener;
        subscribedAdapter.clickListener = bundleClickListener;
    }

    @Override
    public void setController(BundleListController controller) {
        this.controller = controller;
    }

    @Override
    public void setShowCurrentSubscriptions(boolean showCurrentSubscriptions) {
        this.showCurrentSubscriptions = showCurrentSubscriptions;
        // Reruns at once, so the subscribed section follows the flag without waiting for a data
        // change.
        updateStates();
    }

    /** The shared loading flag, error message and any bundle lists already set are observed for this owner. */
    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        if (lifecycleOwner != null) {
            BundleListController.getLoadingLiveData().observe(lifecycleOwner, isLoading -> updateStates());
            BundleListController.getErrorLiveData().observe(lifecycleOwner, message -> updateStates());
            observe(availableBundles, availableAdapter);
            observe(subscribedBundles, subscribedAdapter);
        }
    }

    private void updateStates() {
        boolean isLoading = Boolean.TRUE.equals(BundleListController.getLoadingLiveData().getValue());
        String error = BundleListController.getErrorLiveData().getValue();
        boolean hasBundles = BundleListController.hasBundles(availableBundles, subscribedBundles, showCurrentSubscriptions);
        loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        errorText.setText(error);
        errorText.setVisibility(error != null ? View.VISIBLE : View.GONE);
        // Example: loading false, no error and no bundles makes the empty text VISIBLE. Loading
        // true with no bundles keeps it GONE and shows the loading view instead.
        emptyText.setVisibility(!isLoading && error == null && !hasBundles ? View.VISIBLE : View.GONE);
        // The subscribed header and list show together, and only when the flag is on and the
        // subscribed adapter has at least one row.
        boolean showSubscribed = showCurrentSubscriptions && subscribedAdapter.getItemCount() > 0;
        subscribedHeader.setVisibility(showSubscribed ? View.VISIBLE : View.GONE);
        trendingList.setVisibility(showSubscribed ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for every id, because values arrive only through the typed setters above.
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    /**
     * Row adapter with its own list, refilled from each delivered list, so its size changes only
     * through setBundles.
     */
    private static final class BundleAdapter extends RecyclerView.Adapter<BundleAdapter.Holder> {
        private final List<InAppPurchaseUtils.InAppBundleVM> bundles = new ArrayList<>();
        BundleListController.BundleClickListener clickListener;

        void setBundles(List<InAppPurchaseUtils.InAppBundleVM> newBundles) {
            bundles.clear();
            // A null list leaves the adapter empty.
            if (newBundles != null) {
                bundles.addAll(newBundles);
            }
            notifyDataSetChanged();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(ItemBundleBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            holder.binding.setBundle(bundles.get(position));
            holder.binding.setClickListener(clickListener);
            // Applies the bundle and listener now, so a recycled row is not drawn with the
            // previous bundle's values.
            holder.binding.executePendingBindings();
        }

        @Override
        public int getItemCount() {
            return bundles.size();
        }

        static final class Holder extends RecyclerView.ViewHolder {
            final ItemBundleBinding binding;

            Holder(ItemBundleBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }
    }
}
