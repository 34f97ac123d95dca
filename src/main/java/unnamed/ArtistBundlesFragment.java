/*
 * Shows an artist's bundle list and reacts to taps on bundles and to pull-to-refresh. onCreateView
 * asks BundleListController to build the list, registers this fragment as its click listener, and
 * attaches a RefreshListener to the binding's swipe container. That listener and its
 * BundlesLoadedCallback log through getLog. A tap on a bundle the user is not eligible for opens
 * the subscribe screen, while a tap on an eligible one opens the store's subscription management
 * page for its plan.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanlarix.android.player.R;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class ArtistBundlesFragment extends BasePlayerFragment implements BundleListController.BundleClickListener {
  private HashMap cachedViews;

  private final Logger log = new Logger(this);

  /**
   * Static accessor so RefreshListener and BundlesLoadedCallback, which hold this fragment, can
   * log through its logger.
   */
  public static final Logger getLog(ArtistBundlesFragment fragment) {
    return fragment.log;
  }

  /**
   * The list's view, observers and click handling all come from createBundlesView. This method
   * only adds refresh handling, then returns the binding's root, or null when no binding was
   * built.
   */
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Intrinsics.checkNotNullParameter(inflater, "inflater");
    super.onCreateView(inflater, container, savedInstanceState);

    if (log.isDebugEnabled()) {
      StringBuilder append = new StringBuilder("calling createBundlesListView(artistId: ").append(
          getArtistId()).append(")...");
    }

    BundleListController controller = BundleListController.INSTANCE;
    LayoutInflater layoutInflater = this.getLayoutInflater();
    Intrinsics.checkNotNullExpressionValue(layoutInflater, "layoutInflater");
    EventBinder eventBinder = (EventBinder) this;
    LifecycleOwner lifecycleOwner = (LifecycleOwner) this;
    ColourUtils.ActivitySource activitySource = new ColourUtils.ActivitySource<>((Fragment) this);
    Integer artistId = this.getArtistId();
    // The artist id comes from the fragment arguments, and a missing id throws here before the
    // controller is called.
    Intrinsics.checkNotNullExpressionValue(artistId, "argumentArtistId");
    final HomeTabsBinding binding = controller.createBundlesView(layoutInflater, eventBinder, lifecycleOwner,
        activitySource, artistId.intValue(), null, true,
        (BundleListController.BundleClickListener) this, false);
    if (binding != null) {
      if (binding.bundlesSwipeContainer != null) {
        // The listener keeps both the fragment and the binding so it can later stop the spinner on
        // this same container.
        binding.bundlesSwipeContainer.setOnRefreshListener(
            (SwipeRefreshLayout.OnRefreshListener) (new RefreshListener(this, binding)));
        binding.bundlesSwipeContainer.setColorSchemeResources(R.color.bundles_refresh_colour);
      }
    }

    if (binding != null) {
      return binding.getRoot();
    }
    return null;
  }

  /**
   * Eligibility is the only switch: anyone not eligible gets the subscribe flow, and those who are
   * eligible get the store's subscription page. For example, a bundle whose plan has sku s in
   * package p opens the account subscriptions URL with sku=s&package=p.
   */
  @Override
  public final void onBundleClick(View view, InAppPurchaseUtils.InAppBundleVM bundleVM) {
    Intrinsics.checkNotNullParameter(view, "view");
    Intrinsics.checkNotNullParameter(bundleVM, "bundleVM");
    if (this.log.isDebugEnabled()) {
      StringBuilder append = (new StringBuilder("called with bundleUniqueName ")).append(bundleVM.getUniqueName()).append(" with subscribed: ").append(bundleVM.getEligible());
    }

    // Comparing with Boolean.TRUE treats a null eligibility like false, so an unknown status leads
    // to the subscribe screen.
    if (!Intrinsics.areEqual(bundleVM.getEligible(), Boolean.TRUE)) {
      Activity activity = (Activity) this.getActivity();
      Integer artistId = this.getArtistId();
      Intrinsics.checkNotNullExpressionValue(artistId, "argumentArtistId");
      SubscribeFragment.launchWithDetails(activity, bundleVM, artistId.intValue());
    } else {
      InAppPurchaseUtils.InAppProductVM plan = bundleVM.getPlayStorePlan();
      // An eligible bundle without a store plan makes the tap do nothing.
      if (plan != null) {
        Context context = view.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "view.context");
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "view.context.applicationContext");
        String packageName = applicationContext.getPackageName();
        String url = "https://play.google.com/store/account/subscriptions?sku=" + plan.getSku() + "&package=" + packageName;
        FragmentActivity activity = this.getActivity();
        // getActivity returns null once the fragment is detached, and then no intent is sent.
        if (activity != null) {
          activity.startActivity((new Intent("android.intent.action.VIEW", Uri.parse(url))));
        }
      }

    }
  }

  private void clearCachedViews() {
    if (this.cachedViews != null) {
      this.cachedViews.clear();
    }

  }

  @Override
  public final void onDestroyView() {
    super.onDestroyView();
    clearCachedViews();
  }

}
