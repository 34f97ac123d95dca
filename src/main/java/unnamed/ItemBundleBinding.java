/*
 * Binds one bundle row from an InAppBundleVM: the constructor looks up the views, setBundle marks
 * dirty bit 1, and executeBindings writes name, description, price and the held-status marker. A
 * tap on the whole row hands the current bundle to the click listener.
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
 * Binding of a bundle row: name, description, the Play plan's price and whether the user holds it.
 * A tap goes to the click listener.
 */
public final class ItemBundleBinding extends DirtyFlagsBinding {
    public final TextView name;
    public final TextView description;
    public final TextView price;
    public final TextView status;

    private InAppPurchaseUtils.InAppBundleVM bundle;
    private BundleListController.BundleClickListener clickListener;

    public ItemBundleBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        name = root.findViewById(R.id.bundle_name);
        description = root.findViewById(R.id.bundle_description);
        price = root.findViewById(R.id.bundle_price);
        status = root.findViewById(R.id.bundle_status);
        root.setTag(null);
        setRootTag(root);
        // Fields are read at tap time, so later setBundle or setClickListener calls apply without
        // re-registering; taps do nothing until both are set.
        root.setOnClickListener(view -> {
            if (clickListener != null && bundle != null) {
                clickListener.onBundleClick(view, bundle);
            }
        });
        invalidateAll();
    }

    public static ItemBundleBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.item_bundle, parent, attachToParent);
    }

    public void setBundle(InAppPurchaseUtils.InAppBundleVM bundle) {
        this.bundle = bundle;
        markDirty(1);
    }

    /**
     * Does not mark anything dirty because no drawn view depends on the listener.
     */
    public void setClickListener(BundleListController.BundleClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    protected void executeBindings() {
        long flags = takeDirtyFlags();
        // Only bit 1 triggers drawing; with a null bundle the views keep whatever was bound
        // before.
        if ((flags & 1) == 0 || bundle == null) {
            return;
        }
        name.setText(bundle.getName());
        description.setText(bundle.getDescription());
        description.setVisibility(bundle.getDescription() != null ? View.VISIBLE : View.GONE);
        InAppPurchaseUtils.InAppProductVM plan = bundle.getPlayStorePlan();
        String priceText = null;
        if (plan != null && plan.getPrice() != null) {
            // Example: a price with a monthly period shows the price, " / " and the formatted
            // period; without a period only the price shows; with no plan or no price the price
            // view is hidden.
            priceText = plan.getSubscriptionPeriod() != null
                    ? plan.getPrice() + " / " + SubscribeFragment.formatPeriod(getRoot().getContext(), plan.getSubscriptionPeriod())
                    : plan.getPrice();
        }
        price.setText(priceText);
        price.setVisibility(priceText != null ? View.VISIBLE : View.GONE);
        // Only an explicit TRUE shows the status, so unknown (null) eligibility reads as not held.
        status.setVisibility(Boolean.TRUE.equals(bundle.getEligible()) ? View.VISIBLE : View.GONE);
    }
}
