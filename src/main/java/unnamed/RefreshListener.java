/*
 * Handles pull-to-refresh on the bundles list of an ArtistBundlesFragment. It acts only when the
 * fragment is attached and the binding has a BundleListController, and then checks the
 * application's API handler state. When online, it reloads the artist's bundle view models and
 * adds a BundlesLoadedCallback that stops the spinner once loading ends. When offline, it stops
 * the spinner at once and shows a short toast.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;

import kotlin.jvm.internal.Intrinsics;

final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    @Override
    public final void onRefresh() {
        // A detached fragment has no context, so nothing is done.
        if (fragment.getContext() != null) {
            BundleListController controller = binding.getViewModel();
            // Without a controller bound to the view there is nothing to reload.
            if (controller != null) {
                LanlaRixPlayerApplication application = LanlaRixPlayerApplication.getLanlaRixPlayerApplication();
                Intrinsics.checkNotNullExpressionValue(application, "LanlaRixPlayerApplicatio\u2026paPassPlayerApplication()");
                InternetChecker.ApiHandlerState internetAvailabilityChecker = application.getApiHandlerState();
                Intrinsics.checkNotNullExpressionValue(internetAvailabilityChecker, "internetAvailabilityChecker");
                if (internetAvailabilityChecker.isAvailable()) {
                    BundleListController.setChannelId(this.fragment.getArtistId());
                    if (ArtistBundlesFragment.getLog(this.fragment).isDebugEnabled()) {
                        ArtistBundlesFragment.getLog(this.fragment);
                    }

                    Context context = fragment.requireContext();
                    Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
                    Context applicationContext = context.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "requireContext().applicationContext");
                    ColourUtils.ActivitySource activitySource = new ColourUtils.ActivitySource<>((Fragment) fragment);
                    Integer artistId = fragment.getArtistId();
                    Intrinsics.checkNotNullExpressionValue(artistId, "argumentArtistId");
                    BundleListController.loadBundleViewModels(applicationContext, activitySource, artistId.intValue(), false);
                    // A new one-shot observer is added on each refresh and removes itself when the
                    // reload ends (the loading flag falls, whether the load worked or not). It is
                    // bound to the view lifecycle, so it is also dropped when the view is destroyed.
                    BundleListController.getLoadingLiveData().observe(fragment.getViewLifecycleOwner(), (Observer) new BundlesLoadedCallback(controller, this));
                } else {
                    if (ArtistBundlesFragment.getLog(fragment).isDebugEnabled()) {
                        ArtistBundlesFragment.getLog(fragment);
                    }

                    // No load was started, so the spinner is stopped here; otherwise no callback
                    // would clear it.
                    SwipeRefreshLayout swipeContainer = this.binding.bundlesSwipeContainer;
                    Intrinsics.checkNotNullExpressionValue(swipeContainer, "binding.bundlesSwipeContainer");
                    swipeContainer.setRefreshing(false);
                    Context context = this.fragment.requireContext();
                    Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
                    Toast.makeText(context.getApplicationContext(), R.string.bundles_no_internet, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    RefreshListener(final ArtistBundlesFragment fragment, final HomeTabsBinding binding) {
        this.fragment = fragment;
        this.binding = binding;
    }

    /**
     * fragment and binding are package-visible so BundlesLoadedCallback can use them: the fragment
     * for logging, and the binding to stop this same swipe container's spinner.
     */
    final ArtistBundlesFragment fragment;

    final HomeTabsBinding binding;
}
