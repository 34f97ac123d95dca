/*
 * Binds one payment plan with two dirty bits: bit 1 for the plan, which draws title, price per
 * period and free trial, and bit 2 for the SubscribeFragment, which may tint the subscribe button.
 * The button calls the fragment's startPurchase with the current plan.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import com.lanlarix.android.player.R;

/**
 * Binding of a payment plan of the bundle details: title, price per period, free trial, and the
 * button that starts the purchase.
 */
public final class ItemBundlePaymentPlanBinding extends DirtyFlagsBinding {
    public final TextView title;
    public final TextView price;
    public final TextView trial;
    public final Button subscribeButton;

    private InAppPurchaseUtils.InAppProductVM plan;
    private SubscribeFragment layoutContext;

    public ItemBundlePaymentPlanBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        title = root.findViewById(R.id.plan_title);
        price = root.findViewById(R.id.plan_price);
        trial = root.findViewById(R.id.plan_trial);
        subscribeButton = root.findViewById(R.id.plan_subscribe_button);
        root.setTag(null);
        setRootTag(root);
        // Reads the fields at tap time; a click before both the fragment and plan are set is
        // ignored.
        subscribeButton.setOnClickListener(view -> {
            if (layoutContext != null && plan != null) {
                layoutContext.startPurchase(plan);
            }
        });
        invalidateAll();
    }

    public static ItemBundlePaymentPlanBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.item_bundle_payment_plan, parent, attachToParent);
    }

    public void setPlan(InAppPurchaseUtils.InAppProductVM plan) {
        this.plan = plan;
        markDirty(1);
    }

    public void setLayoutContext(SubscribeFragment layoutContext) {
        this.layoutContext = layoutContext;
        markDirty(2);
    }

    @Override
    protected void executeBindings() {
        long flags = takeDirtyFlags();
        if (plan != null && (flags & 1) != 0) {
            // Falls back to the bundle name when the plan has no title of its own.
            title.setText(plan.getTitle() != null ? plan.getTitle() : plan.getBundleName());
            String priceText = plan.getPrice();
            // The period is appended only when there is a price; example: a price with period P1Y
            // gives that price, " / " and the formatted year.
            if (priceText != null && plan.getSubscriptionPeriod() != null) {
                priceText = priceText + " / " + SubscribeFragment.formatPeriod(getRoot().getContext(), plan.getSubscriptionPeriod());
            }
            price.setText(priceText);
            price.setVisibility(priceText != null ? View.VISIBLE : View.GONE);
            // Trial text is set only when there is a trial, but visibility is set either way, so a
            // row reused without a trial hides its old text.
            if (plan.hasFreeTrial()) {
                trial.setText(getRoot().getContext().getString(R.string.iap_product_field__free_trial,
                        SubscribeFragment.formatInterval(plan.getFreeTrialPeriod())));
            }
            trial.setVisibility(plan.hasFreeTrial() ? View.VISIBLE : View.GONE);
        }
        // Tints only when bit 2 is set and the fragment arguments carry the artist colour string;
        // otherwise the button keeps the layout's tint. Setting a new plan alone does not re-tint.
        if (layoutContext != null && (flags & 2) != 0 && layoutContext.getArguments() != null
                && layoutContext.getArguments().getString("ARG_ARTIST_PRIMARY_COLOUR_STRING") != null) {
            subscribeButton.setBackgroundTintList(ColorStateList.valueOf(layoutContext.getPrimaryColour()));
        }
    }
}
