package unnamed;

import androidx.lifecycle.Observer;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * One-shot observer for a single refresh. It stops the spinner and unregisters itself on its
 * second delivery.
 */
public final class BundlesLoadedCallback implements Observer {
    private int updateCount;

    @Override
    public final void onChanged(Object value) {
        this.handleBundles(value);
    }

    private void handleBundles(Object bundles) {
        // The first call is ignored as the loading flag already held (true) when observing began.
        // The second call, the flag falling at the end of the reload, ends the refresh, and after
        // that the observer is removed.
        ++this.updateCount;
        if (this.updateCount > 1) {
            if (ArtistBundlesFragment.getLog(this.listener.fragment).isDebugEnabled()) {
                ArtistBundlesFragment.getLog(this.listener.fragment);
                new StringBuilder("allBundlesVMs updated callCount ").append(this.updateCount).append("!: '").append(bundles)
                        .append("' Calling swipeContainer.setRefreshing(false)...");
                new Throwable();
            }

            SwipeRefreshLayout swipeContainer = this.listener.binding.bundlesSwipeContainer;
            Intrinsics.checkNotNullExpressionValue(swipeContainer, "binding.bundlesSwipeContainer");
            swipeContainer.setRefreshing(false);
            BundleListController.getLoadingLiveData().removeObserver(this);
        }
    }

    BundlesLoadedCallback(final BundleListController controller, final RefreshListener listener) {
        this.controller = controller;
        this.listener = listener;
    }

    private final BundleListController controller;

    final RefreshListener listener;
}
