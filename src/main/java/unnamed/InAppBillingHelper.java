/*
 * Loads the bundles a channel sells and checks the user's subscriptions against the store and the
 * app's server, all as RxJava Singles. The main entry point connects a BillingClient and fetches
 * the channel's bundles and plans from the API on an io thread. It drops inactive entries, asks
 * the store for sku details and emits a BillingSummary. Unless told to skip, it first restores
 * owned purchases by sending their purchase history to the server. Each store query opens its own
 * client connection and ends it once that Single terminates. InAppPurchaseUtils.Companion forwards
 * to validatePurchaseReceipt and getPurchaseHistorySingle.
 */
package unnamed;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.kit.networking.APIClientRetrofitInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.HttpException;
import retrofit2.Response;
import rx.Single;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Google Play billing work behind the bundle lists: connecting a BillingClient, turning the
 * channel's bundles and plans into view models, reading owned purchases and having the app's
 * server validate them.
 */
public final class InAppBillingHelper {
    /**
     * A single logger shared by all methods; each call site checks the level first, so the message
     * is not built when that level is off.
     */
    public static final Logger DEBUG_LOG = new Logger(InAppBillingHelper.class.getSimpleName());

    /**
     * Package-private; InAppPurchaseUtils.helper creates an instance, although every method here
     * is static.
     */
    InAppBillingHelper() {
    }

    /**
     * Emits the channel's active bundles with their active plans. Unless skipExistingReceiptValidation,
     * the user's owned purchases are validated with the server first. Never errors: a failure gives
     * an unsuccessful summary.
     */
    public static Single<BillingSummary> createCheckPurchasesAndCreateInAppProductsViewModelsSingle(Context context,
            ColourUtils.ActivitySource activitySource, int artistId, boolean skipExistingReceiptValidation) {
        // This only assembles the summary chain: nothing connects until the returned Single is
        // subscribed. The cast is needed because createConnectedClientSingle emits Object.
        Single<BillingSummary> summarySingle = createConnectedClientSingle(context, PurchaseUpdateLogger.INSTANCE)
                .flatMap(client -> createSummarySingle(context, (BillingClient) client, artistId));
        Single<BillingSummary> result;
        // Skipping validation avoids a second billing connection and the server round trip; the
        // summary is loaded on its own.
        if (skipExistingReceiptValidation) {
            result = summarySingle;
        } else {
            // Validation errors are swallowed into false, so a broken restore cannot block the
            // bundle list. The resulting Boolean then goes to PurchaseHistorySupplier, which holds
            // the unsubscribed summary Single to continue with.
            result = createValidateOwnedPurchasesSingle(context, activitySource, artistId)
                    .doOnSuccess(restored -> {
                        // a restored purchase is applied: the user's subscriptions are reloaded (off the main thread)
                        if (Boolean.TRUE.equals(restored)) {
                            // Boolean.TRUE.equals also treats a null emission as not restored.
                            LanlaRixPlayerApplication.getInstance().recordSubscription(artistId);
                        }
                    })
                    .onErrorReturn(error -> {
                        if (DEBUG_LOG.isWarnEnabled()) DEBUG_LOG.warn("createCheckPurchasesAndCreateInAppProductsViewModelsSingle()", "validating owned purchases failed", error);
                        return false;
                    })
                    .flatMap(new PurchaseHistorySupplier(summarySingle));
        }
        // Last fallback for both paths: any error becomes successful=false with null store flag
        // and null bundles, so subscribers must check isSuccessful before reading getBundleVMs.
        return result.onErrorReturn(error -> {
            if (DEBUG_LOG.isErrorEnabled()) DEBUG_LOG.error("createCheckPurchasesAndCreateInAppProductsViewModelsSingle()", "loading bundles failed", error);
            return new BillingSummary(false, null, null);
        });
    }

    /**
     * Emits a started client (or null when the service disconnected); the setup result is not
     * checked here, callers ask isReady().
     */
    private static Single<Object> createConnectedClientSingle(Context context, com.android.billingclient.api.PurchasesUpdatedListener listener) {
        // Single.create defers building the client until subscription, so every subscriber gets a
        // fresh client and its own connection.
        return Single.create(subscriber -> {
            BillingClient client = BillingClient.newBuilder(context.getApplicationContext()).setListener(listener).build();
            // PurchaseRetryListener holds the subscriber, so it alone decides when the Single
            // emits and whether the value is the client or null.
            client.startConnection(new PurchaseRetryListener(subscriber, client));
        });
    }

    /**
     * Fetches bundles on an io thread and maps them on the main thread, then enriches them with
     * store details. The connection is ended once the chain terminates, whether it succeeded or
     * failed.
     */
    private static Single<BillingSummary> createSummarySingle(Context context, BillingClient client, int artistId) {
        APIClientRetrofitInterface api = LanlaRixPlayerApplication.getInstance().getApiClient().getRetrofitInterface();
        return api.getChannelIAPBundlesAndPlans(artistId).toSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(response -> {
                    // A non-2xx response or an empty body becomes an HttpException, which the
                    // outer onErrorReturn turns into an unsuccessful summary.
                    if (!response.isSuccessful() || response.body() == null) {
                        return Single.error(new HttpException(response));
                    }
                    List<InAppPurchaseUtils.InAppBundleVM> bundleVMs = toBundleVMs(response.body());
                    return applyStoreDetails(client, bundleVMs);
                })
                .doAfterTerminate(() -> {
                    // The client may be null when the service disconnected before setup finished.
                    if (client != null) {
                        client.endConnection();
                    }
                });
    }

    /**
     * Keeps only ACTIVE bundles, and in them only ACTIVE plans that have a sku; a bundle left with
     * no plans is dropped. Example: plans (ACTIVE, "a"), (INACTIVE, "b") and (ACTIVE, null) give
     * one plan "a". With only the last two, the bundle is omitted.
     */
    private static List<InAppPurchaseUtils.InAppBundleVM> toBundleVMs(ChannelBundlesResponse response) {
        List<InAppPurchaseUtils.InAppBundleVM> bundleVMs = new ArrayList<>();
        for (BundleDto bundle : response.getBundles()) {
            if (!"ACTIVE".equals(bundle.getStatus())) {
                continue;
            }
            List<InAppPurchaseUtils.InAppProductVM> plans = new ArrayList<>();
            // A bundle whose plans are null ends up with an empty list and is skipped below.
            if (bundle.getPlans() != null) {
                for (PlanDto plan : bundle.getPlans()) {
                    if ("ACTIVE".equals(plan.getStatus()) && plan.getSku() != null) {
                        plans.add(new InAppPurchaseUtils.InAppProductVM(plan.getSku(), bundle.getUniqueName(), bundle.getTitle(),
                                plan.getTitle(), plan.getPrice(), plan.getPeriod(), plan.getFreeTrialPeriod()));
                    }
                }
            }
            if (!plans.isEmpty()) {
                bundleVMs.add(new InAppPurchaseUtils.InAppBundleVM(bundle.getId(), bundle.getUniqueName(), bundle.getTitle(),
                        bundle.getDescription(), plans));
            }
        }
        return bundleVMs;
    }

    /**
     * Takes price and periods from the store where it knows the sku. The store config counts as
     * valid when the store answered the query.
     */
    private static Single<BillingSummary> applyStoreDetails(BillingClient client, List<InAppPurchaseUtils.InAppBundleVM> bundleVMs) {
        // Without a ready client the API's prices are kept and storeConfigValid is false, while
        // loading still counts as successful.
        if (client == null || !client.isReady()) {
            return Single.just(new BillingSummary(true, false, bundleVMs));
        }
        // toBundleVMs gives every bundle at least one plan with a non-null sku, so this list is
        // empty only when there are no bundles.
        List<String> skus = new ArrayList<>();
        for (InAppPurchaseUtils.InAppBundleVM bundleVM : bundleVMs) {
            for (InAppPurchaseUtils.InAppProductVM plan : bundleVM.getPlans()) {
                skus.add(plan.getSku());
            }
        }
        // With no bundles there is nothing to ask the store, and the config is treated as valid.
        if (skus.isEmpty()) {
            return Single.just(new BillingSummary(true, true, bundleVMs));
        }
        // Skus are queried as subscriptions. The callback always calls onSuccess and never
        // onError, so a failed query falls back to the API values with storeConfigValid false.
        return Single.create(subscriber -> client.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.SUBS).build(),
                (responseCode, skuDetailsList) -> {
                    boolean storeAnswered = responseCode == BillingClient.BillingResponse.OK;
                    List<InAppPurchaseUtils.InAppBundleVM> result = bundleVMs;
                    // View models are rebuilt only when the store returned details. Each plan is
                    // replaced through withStoreDetails, keeping bundle order and plan order.
                    if (storeAnswered && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                        result = new ArrayList<>();
                        for (InAppPurchaseUtils.InAppBundleVM bundleVM : bundleVMs) {
                            List<InAppPurchaseUtils.InAppProductVM> plans = new ArrayList<>();
                            for (InAppPurchaseUtils.InAppProductVM plan : bundleVM.getPlans()) {
                                plans.add(withStoreDetails(plan, skuDetailsList));
                            }
                            result.add(new InAppPurchaseUtils.InAppBundleVM(bundleVM.getId(), bundleVM.getUniqueName(),
                                    bundleVM.getName(), bundleVM.getDescription(), plans));
                        }
                    }
                    // An OK code counts as answered even when the list came back empty; in that
                    // case the API values are kept.
                    subscriber.onSuccess(new BillingSummary(true, storeAnswered, result));
                }));
    }

    /**
     * Linear search by sku. A plan the store does not list keeps its API price and periods; a
     * match takes the store's formatted price and its period strings.
     */
    private static InAppPurchaseUtils.InAppProductVM withStoreDetails(InAppPurchaseUtils.InAppProductVM plan, List<SkuDetails> skuDetailsList) {
        for (SkuDetails details : skuDetailsList) {
            if (plan.getSku().equals(details.getSku())) {
                return new InAppPurchaseUtils.InAppProductVM(plan.getSku(), plan.getBundleUniqueName(), plan.getBundleName(),
                        plan.getTitle(), details.getPrice(), details.getSubscriptionPeriod(), details.getFreeTrialPeriod());
            }
        }
        return plan;
    }

    /**
     * Restores: the user's owned subscriptions are sent to the server, which applies them. Emits
     * false when there is nothing to validate or the user is not signed in.
     */
    private static Single<Boolean> createValidateOwnedPurchasesSingle(Context context, ColourUtils.ActivitySource activitySource, int artistId) {
        // Signed-out users skip the billing connection and the server call entirely.
        if (!LanlaRixPlayerApplication.getInstance().isUserLoggedIn()) {
            return Single.just(false);
        }
        return createConnectedClientSingle(context, PurchaseUpdateLogger.INSTANCE)
                .flatMap(client -> {
                    // Unavailable billing is treated like an empty history and yields false rather
                    // than an error.
                    if (client == null || !((BillingClient) client).isReady()) {
                        return Single.just((List<Purchase>) null);
                    }
                    // PurchaseQueryCallback completes this Single with the history, and the
                    // connection ends once it terminates.
                    Single<List<Purchase>> query = Single.create(subscriber ->
                            ((BillingClient) client).queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseQueryCallback((SingleSubscriber) subscriber)));
                    return query.doAfterTerminate(((BillingClient) client)::endConnection);
                })
                .flatMap(purchases -> {
                    if (purchases == null || purchases.isEmpty()) {
                        return Single.just(false);
                    }
                    // PurchaseValidationAction gets the whole history and the artist id and
                    // supplies the emitted Boolean.
                    return Single.create(new PurchaseValidationAction(context, activitySource, purchases, artistId));
                });
    }

    /**
     * The user's purchase history of subscriptions; empty when there is none.
     */
    public static Single<List<Purchase>> getPurchaseHistorySingle(Context context) {
        // Uses a different listener than the restore path. Here an unavailable client is an error,
        // and a null history is turned into an empty list.
        return createConnectedClientSingle(context, ItemOwnedPurchaseLogger.INSTANCE)
                .flatMap(client -> {
                    if (client == null || !((BillingClient) client).isReady()) {
                        return Single.error(new IllegalStateException("billing service not available"));
                    }
                    Single<List<Purchase>> query = Single.create(subscriber ->
                            ((BillingClient) client).queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryCallback((SingleSubscriber) subscriber)));
                    return query.doAfterTerminate(((BillingClient) client)::endConnection);
                })
                .map(purchases -> purchases != null ? purchases : Collections.<Purchase>emptyList());
    }

    /**
     * Sends the purchases to the app's server. The subscriber gets whether the server accepted
     * them; an HTTP error (409: the purchases belong to another account) goes to onError.
     */
    public static void validatePurchaseReceipt(Context context, Boolean isNewPurchase, Boolean requireLogin, Boolean notifyChanges,
                                               ColourUtils.ActivitySource activitySource, List<Purchase> purchases, int artistId,
                                               String bundleUniqueName, String bundleName, String productId,
                                               SingleSubscriber<? super Boolean> subscriber) {
        if (DEBUG_LOG.isDebugEnabled()) {
            new StringBuilder("validating ").append(purchases.size()).append(" purchases, isNewPurchase: ").append(isNewPurchase)
                    .append(", requireLogin: ").append(requireLogin).append(", notifyChanges: ").append(notifyChanges);
        }
        // Three parallel lists: index i of each comes from the same purchase, since all three
        // extractors run for one purchase per loop step.
        List<String> tokens = new ArrayList<>();
        List<String> skus = new ArrayList<>();
        List<String> orderIds = new ArrayList<>();
        for (Purchase purchase : purchases) {
            tokens.add(PurchaseTokenExtractor.INSTANCE.invoke(purchase));
            skus.add(SkuExtractor.INSTANCE.invoke(purchase));
            orderIds.add(OrderIdExtractor.INSTANCE.invoke(purchase));
        }
        PurchaseValidationRequest request = new PurchaseValidationRequest(context.getPackageName(), artistId, bundleUniqueName,
                bundleName, productId, tokens, skus, orderIds);
        APIClientRetrofitInterface api = LanlaRixPlayerApplication.getInstance().getApiClient().getRetrofitInterface();
        // The result stays on the io thread: on success the caller records the subscription,
        // which reloads the user from the API.
        api.validatePurchaseRx(request)
                .subscribeOn(Schedulers.io())
                .subscribe((Response<PurchaseValidationResponse> response) -> {
                    // Only a successful response with a body yields a value, the server's isValid
                    // flag. Anything else, 409 included, becomes an HttpException carrying the
                    // response.
                    if (response.isSuccessful() && response.body() != null) {
                        subscriber.onSuccess(response.body().isValid());
                    } else {
                        subscriber.onError(new HttpException(response));
                    }
                }, subscriber::onError);
    }

    /**
     * What the bundle lists show: whether loading worked, whether the store knows the plans, and
     * the bundles.
     */
    public static final class BillingSummary {
        private final boolean successful;
        /**
         * Boxed so it can be null in the failure summary, where the store was never asked. It is
         * false when the client was not ready or the query did not return OK.
         */
        private final Boolean storeConfigValid;
        /**
         * Null in the failure summary; otherwise the active bundles, possibly an empty list.
         */
        private final List<InAppPurchaseUtils.InAppBundleVM> bundleVMs;

        public BillingSummary(boolean successful, Boolean storeConfigValid, List<InAppPurchaseUtils.InAppBundleVM> bundleVMs) {
            this.successful = successful;
            this.storeConfigValid = storeConfigValid;
            this.bundleVMs = bundleVMs;
        }

        public boolean isSuccessful() {
            return successful;
        }

        public Boolean isStoreConfigValid() {
            return storeConfigValid;
        }

        public List<InAppPurchaseUtils.InAppBundleVM> getBundleVMs() {
            return bundleVMs;
        }

        @Override
        public String toString() {
            return "BillingSummary{successful=" + successful + ", storeConfigValid=" + storeConfigValid + ", bundleVMs=" + bundleVMs + "}";
        }
    }
}
