/*
 * Binds a bundle's detail view. The two setters store the bundle view model and the subscribe
 * fragment and mark flag 1 dirty. executeBindings then fills the artist name, title and
 * description, and rebuilds the plans container with one inflated payment-plan row per plan.
 * Nothing is drawn until both values are set.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import com.lanlarix.android.player.R;

/**
 * Binding of bundle_detail: the bundle's name and description, the artist, and one row per
 * payment plan.
 */
public final class BundleDetailBinding extends DirtyFlagsBinding {
    public final TextView artistName;
    public final TextView name;
    public final TextView description;
    public final ViewGroup plans;

    private InAppPurchaseUtils.InAppBundleVM bundleViewModel;
    private SubscribeFragment layoutContext;

    public BundleDetailBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        artistName = root.findViewById(R.id.bundle_detail_artist_name);
        name = root.findViewById(R.id.bundle_detail_name);
        description = root.findViewById(R.id.bundle_detail_description);
        plans = root.findViewById(R.id.bundle_detail_plans);
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public static BundleDetailBinding inflate(LayoutInflater inflater) {
        return DataBindingUtil.inflate(inflater, R.layout.bundle_detail, null, false);
    }

    public void setBundleViewModel(InAppPurchaseUtils.InAppBundleVM bundleViewModel) {
        this.bundleViewModel = bundleViewModel;
        markDirty(1);
    }

    public void setLayoutContext(SubscribeFragment layoutContext) {
        this.layoutContext = layoutContext;
        markDirty(1);
    }

    @Override
    protected void executeBindings() {
        // Reads and clears the pending flags. If flag 1 is not set, or either value is still null,
        // the views are left as they were, so setting only one of the two shows nothing.
        long flags = takeDirtyFlags();
        if ((flags & 1) == 0 || bundleViewModel == null || layoutContext == null) {
            return;
        }
        artistName.setText(layoutContext.getArtistName2());
        name.setText(bundleViewModel.getName());
        description.setText(bundleViewModel.getDescription());
        // The container is emptied first, so each rebind replaces the plan rows instead of
        // appending a second set after the old ones.
        plans.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getRoot().getContext());
        // A null plan list leaves the container empty.
        if (bundleViewModel.getPlans() != null) {
            for (InAppPurchaseUtils.InAppProductVM plan : bundleViewModel.getPlans()) {
                // Each plan row is inflated against plans for its layout params but not attached.
                // It is bound at once with executePendingBindings before being added, so it shows
                // its values without waiting for a later pass.
                ItemBundlePaymentPlanBinding planBinding = ItemBundlePaymentPlanBinding.inflate(inflater, plans, false);
                planBinding.setPlan(plan);
                planBinding.setLayoutContext(layoutContext);
                planBinding.executePendingBindings();
                plans.addView(planBinding.getRoot());
            }
        }
    }
}
