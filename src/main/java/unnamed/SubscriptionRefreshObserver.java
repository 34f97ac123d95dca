/*
 * Static observer for the merged login and subscription stream built in BundleListController; each
 * emission, whatever its value, triggers a refresh of cached bundle eligibility.
 */
package unnamed;

import rx.functions.Action1;

final class SubscriptionRefreshObserver<T> implements Action1 {
    public static final SubscriptionRefreshObserver INSTANCE = new SubscriptionRefreshObserver();

    @Override
    public final void call(Object o) {
        // Subscription emissions arrive as null, which this cast accepts.
        onLoggedInOrSubscribedEmitted((Integer) o);
    }

    private static void onLoggedInOrSubscribedEmitted(Integer emitted) {

        if (BundleListController.getLogger().isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("loggedInOrSubscribedObserver has emitted with int: ");
            sb.append(emitted);
            sb.append(", calling updateBundleSubscriptionStatus()...");
        }
        BundleListController.refreshSubscriptions();
        if (BundleListController.getLogger().isDebugEnabled()) {
        }

    }
}
