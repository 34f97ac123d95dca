/*
 * Declares the binding contract for the bundles tab. Subclasses keep the two bundle lists, the
 * controller, a click listener and a subscriptions flag in the protected fields and apply them to
 * the views. The bundle lists arrive as LiveData of lists. inflate builds the binding with no
 * parent, so the caller must attach the returned root view itself.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanlarix.android.player.R;

import java.util.List;

/**
 * Base for the bundles tab layout (fragment_tab_bundles): the available and the subscribed
 * bundle lists, a refresh control and two status texts.
 */
public abstract class HomeTabsBinding extends ViewDataBinding {
    public final SwipeRefreshLayout bundlesSwipeContainer;
    public final ConstraintLayout root;
    public final RecyclerView searchList;
    public final RecyclerView trendingList;
    public final TextView emptyText;
    public final TextView errorText;

    protected LiveData<List<InAppPurchaseUtils.InAppBundleVM>> availableBundles;
    protected LiveData<List<InAppPurchaseUtils.InAppBundleVM>> subscribedBundles;
    protected BundleListController controller;
    protected BundleListController.BundleClickListener bundleClickListener;
    protected boolean showCurrentSubscriptions;

    /**
     * refresh is stored as bundlesSwipeContainer and constraintLayout as the root field; the
     * binding's own root view is passed separately. The 4 is the number of local fields the base
     * class may observe.
     */
    protected HomeTabsBinding(DataBindingComponent bindingComponent, View root, SwipeRefreshLayout refresh, ConstraintLayout constraintLayout, RecyclerView searchList, RecyclerView trendingList, TextView emptyText, TextView errorText) {
        super(bindingComponent, root, 4);
        this.bundlesSwipeContainer = refresh;
        this.root = constraintLayout;
        this.searchList = searchList;
        this.trendingList = trendingList;
        this.emptyText = emptyText;
        this.errorText = errorText;
    }

    /**
     * Returns what setController stored, which is null before the first call.
     */
    public final BundleListController getViewModel() {
        return controller;
    }

    /**
     * Parentless inflation: the root element's layout parameters from a parent are not applied,
     * and nothing is attached.
     */
    public static HomeTabsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    private static HomeTabsBinding inflate(LayoutInflater inflater,
                                           DataBindingComponent bindingComponent) {
        // The cast holds only while fragment_tab_bundles generates a HomeTabsBinding subclass.
        return (HomeTabsBinding) DataBindingUtil
                .inflate(inflater, R.layout.fragment_tab_bundles, null, false, bindingComponent);
    }

    public abstract void setAvailableBundles(LiveData<List<InAppPurchaseUtils.InAppBundleVM>> availableBundles);

    public abstract void setBundleClickListener(BundleListController.BundleClickListener bundleClickListener);

    public abstract void setController(BundleListController controller);

    public abstract void setSubscribedBundles(LiveData<List<InAppPurchaseUtils.InAppBundleVM>> subscribedBundles);

    public abstract void setShowCurrentSubscriptions(boolean showCurrentSubscriptions);
}
