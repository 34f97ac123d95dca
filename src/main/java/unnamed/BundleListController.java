/*
 * Holds one process-wide list of in-app bundle view models in LiveData and builds the bundle list
 * views that observe it. createBundlesView records the channel and loads bundles through the
 * billing helper when none are cached, waiting for connectivity if offline. It then binds two
 * filtered views: available bundles the user is not eligible for and, optionally, those they are
 * eligible for. Eligibility is recomputed against the application's subscribed bundle names after
 * each load, and again whenever login or subscription state emits, with the list reposted so
 * observers refresh.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func1;

/**
 * All state is static, so every view built through INSTANCE shares one bundle list, one loading
 * flag and one error message.
 */
public final class BundleListController {
    public static final BundleListController INSTANCE = new BundleListController();

    /**
     * Declared after INSTANCE, so the static initialisers run in order and the instance passed to
     * the logger is already constructed.
     */
    private static final Logger LOG = new Logger(BundleListController.INSTANCE);
    /**
     * Cached bundle list for the current channel; null until the first load, and set back to null
     * when createBundlesView is called for a different channel.
     */
    private static final MutableLiveData<List<InAppPurchaseUtils.InAppBundleVM>> allBundles = new MutableLiveData<>();
    private static final MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private static final MutableLiveData<String> errorMessage = new MutableLiveData<>();

    /**
     * Channel of the most recently created view; eligibility refreshes read it to find the
     * channel's subscribed bundle names, so all open views share it.
     */
    private static Integer channelId = null;

    private BundleListController() {
    }

    static {
        // refresh the subscription state of loaded bundles whenever login or subscription state changes
        LanlaRixPlayerApplication sppApplication = LanlaRixPlayerApplication.getLanlaRixPlayerApplication();
        Intrinsics.checkNotNullExpressionValue(sppApplication, "lanlaRixPlayerApplication");
        // The subscription stream is mapped to null so it merges with the login stream as a bare
        // signal; each emission from either stream runs on the main thread and refreshes
        // eligibility of the cached list. The returned Subscription is not kept.
        sppApplication.getLoggedInObservable().mergeWith(sppApplication.getSubscriptionObservable().map((Func1) NullResultMapper.INSTANCE)).observeOn(AndroidSchedulers.mainThread()).subscribe((Action1) SubscriptionRefreshObserver.INSTANCE);
    }

    private static List<String> getSubscribedBundleNames() {
        // Returns null when no channel id is set or the application knows no unique name for it;
        // callers then treat every bundle as not subscribed.
        Integer channelId = BundleListController.channelId;
        Object channelUniqueName = null;
        if (channelId != null) {
            channelUniqueName = LanlaRixPlayerApplication.getLanlaRixPlayerApplication().getChannelUniqueName(channelId.intValue());
        }
        String channelUniqueNameStr = (String)channelUniqueName;
        if (channelUniqueNameStr == null) {
            if (LOG.isWarnEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("could not determine channel unique name for id: ");
                sb.append(channelId);
                sb.append("...");
                LOG.warn("getCurrentUserSubscribedBundleUniqueNames()", sb.toString(), new Throwable());
            }

            return null;
        } else {
            return LanlaRixPlayerApplication.getLanlaRixPlayerApplication().getSubscribedBundleUniqueNames(channelUniqueNameStr);
        }
    }

    /**
     * Mutates the view models in place, setting each eligible flag to whether its unique name is
     * among the subscribed names, and reports whether any flag changed. Example: subscribed [a]
     * with bundles a (false) and b (null) gives a true and b false, returning true; a second call
     * returns false.
     */
    private static boolean updateBundleSubscriptions(List<InAppPurchaseUtils.InAppBundleVM> bundleVms) {
        List<String> subscribedBundles = getSubscribedBundleNames();
        if (LOG.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("called, bundleVMs.size: ");
            sb.append(bundleVms.size());
            sb.append(", userSubscribedToBundleUniqueNames: ");
            sb.append(subscribedBundles);
        }

        boolean anyUpdated = false;
        Iterator bundleVMIterator = bundleVms.iterator();

        while(bundleVMIterator.hasNext()) {
            InAppPurchaseUtils.InAppBundleVM bundleVM = (InAppPurchaseUtils.InAppBundleVM)bundleVMIterator.next();
            boolean isSubscribedToBundle = subscribedBundles != null ? subscribedBundles.contains(bundleVM.getUniqueName()) : false;
            // areEqual compares the boxed flag, so a null eligible value counts as different from
            // false and is overwritten.
            if (!Intrinsics.areEqual(bundleVM.getEligible(), isSubscribedToBundle)) {
                if (LOG.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("changing bundle ");
                    sb.append(bundleVM.getUniqueName());
                    sb.append(" .subscription from ");
                    sb.append(bundleVM.getEligible());
                    sb.append(" to ");
                    sb.append(isSubscribedToBundle);
                    sb.append("...");
                }

                bundleVM.setEligible(isSubscribedToBundle);
                anyUpdated = true;
            }
        }

        return anyUpdated;
    }

    private static boolean updateAllBundleSubscriptions() {
        // Works on the cached list only; with nothing loaded it changes nothing and returns false.
        if (getAllBundlesSource().getValue() != null) {
            List allBundlesVMs = (List)getAllBundlesSource().getValue();
            if (allBundlesVMs == null) {
                Intrinsics.throwNpe();
            }

            Intrinsics.checkNotNullExpressionValue(allBundlesVMs, "getAllBundleVMsForCurrentChannel().value!!");
            boolean updated = updateBundleSubscriptions(allBundlesVMs);
            if (updated) {
                // The view models changed in place, so the same list is posted again to make
                // observers, including every filtered view, recompute; postValue delivers later on
                // the main thread.
                getAllBundlesSource().postValue(getAllBundlesSource().getValue());
            }

            return updated;
        } else {
            return false;
        }
    }

    /**
     * Through switchMap, each new value of the cached list is run through the filters below and
     * wrapped in a fresh MutableLiveData. The cached LiveData itself is returned unfiltered only
     * when both arguments are null.
     */
    private static MutableLiveData<List<InAppPurchaseUtils.InAppBundleVM>> filterBundles(List<String> showOnlyBundleUniqueNames, Boolean subscribed) {
        if (LOG.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("called with hideBundleUniqueNames: '");
            sb.append((Object)null);
            sb.append("', showOnlyBundleUniqueNames: '");
            sb.append(showOnlyBundleUniqueNames);
            sb.append("' and subscribed: ");
            sb.append(subscribed);
        }

        if (showOnlyBundleUniqueNames != null || subscribed != null) {
            return (MutableLiveData) Transformations.switchMap((LiveData)getAllBundlesSource(), (Function)(new Function() {
                @Override
                public final Object apply(Object o) {
                    return filterBundleList((List) o);
                }

                private MutableLiveData<List<InAppPurchaseUtils.InAppBundleVM>> filterBundleList(List<InAppPurchaseUtils.InAppBundleVM> bundles) {
                    Intrinsics.checkNotNullExpressionValue(bundles, "bundles");
                    List filteredBundles1 = (List)bundles;
                    Iterable filteredBundles2 = (Iterable)filteredBundles1;
                    Collection destination = (Collection)(new ArrayList());
                    Iterator bundleViewModelIterator = filteredBundles2.iterator();

                    while(bundleViewModelIterator.hasNext()) {
                        Object element = bundleViewModelIterator.next();
                        InAppPurchaseUtils.InAppBundleVM bundleViewModel = (InAppPurchaseUtils.InAppBundleVM)element;
                        Collection hideBundleUniqueNames = (Collection)null;
                        boolean noneHidden = hideBundleUniqueNames == null || hideBundleUniqueNames.isEmpty();
                        boolean keep;
                        if (!noneHidden) {
                            keep = !hideBundleUniqueNames.contains(bundleViewModel.getUniqueName());
                        } else {
                            keep = true;
                        }

                        if (keep) {
                            destination.add(element);
                        }
                    }

                    filteredBundles2 = (List)destination;
                    filteredBundles1 = (List)filteredBundles2;
                    destination = (Collection)(new ArrayList());
                    bundleViewModelIterator = filteredBundles2.iterator();

                    while(bundleViewModelIterator.hasNext()) {
                        Object element = bundleViewModelIterator.next();
                        InAppPurchaseUtils.InAppBundleVM bundleViewModel = (InAppPurchaseUtils.InAppBundleVM)element;
                        boolean shown;
                        // A null name list disables this filter; otherwise only bundles whose
                        // unique name is listed pass.
                        if (showOnlyBundleUniqueNames != null) {
                            if (showOnlyBundleUniqueNames.contains(bundleViewModel.getUniqueName())) {
                                shown = true;
                            } else {
                                shown = false;
                            }
                        } else {
                            shown = true;
                        }

                        if (shown) {
                            destination.add(element);
                        }
                    }

                    filteredBundles2 = (List)destination;
                    filteredBundles1 = (List)filteredBundles2;
                    destination = (Collection)(new ArrayList());
                    bundleViewModelIterator = filteredBundles2.iterator();

                    while(bundleViewModelIterator.hasNext()) {
                        Object element = bundleViewModelIterator.next();
                        InAppPurchaseUtils.InAppBundleVM bundleViewModel = (InAppPurchaseUtils.InAppBundleVM)element;
                        boolean keep;
                        boolean matchesSubscribed;
                        // Keeps bundles whose eligible flag equals the requested value, e.g.
                        // subscribed false keeps eligible false and drops both true and null.
                        if (subscribed != null) {
                            boolean matches = Intrinsics.areEqual(bundleViewModel.getEligible(), subscribed);
                            matchesSubscribed = false;
                            if (matches) {
                                matchesSubscribed = true;
                            }

                            keep = matchesSubscribed;
                        } else {
                            keep = true;
                        }

                        if (keep) {
                            destination.add(element);
                        }
                    }

                    // The survivors are copied into a new mutable list before being set on their
                    // own LiveData.
                    filteredBundles1 = CollectionsKt.toMutableList((Collection)((List)destination));
                    MutableLiveData<List<InAppPurchaseUtils.InAppBundleVM>> filteredBundlesLive = new MutableLiveData();
                    if (BundleListController.LOG.isDebugEnabled()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("filtered ");
                        List allBundleVMs = (List)BundleListController.getAllBundlesLiveData().getValue();
                        sb.append(allBundleVMs != null ? (Integer)allBundleVMs.size() : null);
                        sb.append(" allBundlesVMs to ");
                        sb.append(filteredBundles1.size());
                        sb.append(" items with hideBundleUniqueNames: '");
                        sb.append((Object)null);
                        sb.append("' and showOnlyBundleUniqueNames: '");
                        sb.append(showOnlyBundleUniqueNames);
                        sb.append("' and subscribed: ");
                        sb.append(subscribed);
                    }

                    filteredBundlesLive.setValue(filteredBundles1);
                    return filteredBundlesLive;
                }
            }));
        } else {
            return getAllBundlesSource();
        }
    }

    private static void observeBundles(HomeTabsBinding binding, List<String> showOnlyAvailableBundlesWithUniqueNames, boolean showCurrentSubscriptionsList) {
        if (LOG.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("called with showOnlyAvailableBundlesWithUniqueNames: ");
            sb.append(showOnlyAvailableBundlesWithUniqueNames);
            sb.append(", showCurrentSubscriptionsList: ");
            sb.append(showCurrentSubscriptionsList);
        }

        // Both filtered sources are assigned to the binding, which observes them through the
        // lifecycle owner set earlier in createBundlesView.
        observeAvailableBundles(binding, showOnlyAvailableBundlesWithUniqueNames);
        if (showCurrentSubscriptionsList) {
            observeSubscribedBundles(binding);
        }

    }

    private static void observeAvailableBundles(HomeTabsBinding binding, List<String> showOnlyAvailableBundlesWithUniqueNames) {
        // Available means not eligible: the list is limited to the given names and to bundles
        // whose eligible flag is false.
        binding.setAvailableBundles((LiveData)filterBundles(showOnlyAvailableBundlesWithUniqueNames, false));
    }

    private static void observeSubscribedBundles(HomeTabsBinding binding) {
        // Subscribed bundles are all cached bundles with eligible true, with no name filter.
        binding.setSubscribedBundles((LiveData) filterBundles(null, true));
    }

    private static MutableLiveData<List<InAppPurchaseUtils.InAppBundleVM>> getAllBundlesSource() {
        return allBundles;
    }

    public static MutableLiveData getAllBundlesLiveData() {
        return getAllBundlesSource();
    }

    /**
     * True when the full list is non-empty, or, if includeSubscribedBundleValues is set, when the
     * subscribed list is non-empty; null LiveData or null values count as empty.
     */
    public static boolean hasBundles(LiveData<List<InAppPurchaseUtils.InAppBundleVM>> allBundleVMs, LiveData<List<InAppPurchaseUtils.InAppBundleVM>> subscribedBundleVms, boolean includeSubscribedBundleValues) {
        if (allBundleVMs != null && allBundleVMs.getValue() != null) {
            List allBundles = (List)allBundleVMs.getValue();
            if ((allBundles != null ? (Integer)allBundles.size() : 0) > 0) {
                return true;
            }
        }

        if (includeSubscribedBundleValues && subscribedBundleVms != null && subscribedBundleVms.getValue() != null) {
            List subscribedBundles = (List)subscribedBundleVms.getValue();
            if ((subscribedBundles != null ? (Integer)subscribedBundles.size() : 0) > 0) {
                return true;
            }
        }

        return false;
    }

    public static MutableLiveData<List<InAppPurchaseUtils.InAppBundleVM>> getAllBundleVMs() {
        return allBundles;
    }

    public static MutableLiveData<Boolean> getLoadingLiveData() {
        return loading;
    }

    public static MutableLiveData<String> getErrorLiveData() {
        return errorMessage;
    }

    public static void setChannelId(Integer channelId) {
        // Sets the shared channel without clearing the cached list, unlike createBundlesView.
        BundleListController.channelId = channelId;
    }

    /**
     * Loads at once when online. Offline, it sets the no-internet message and waits for
     * connectivity only if an event binder is given; without one, nothing retries.
     */
    private static void loadWhenConnected(Context context, ColourUtils.ActivitySource<ThemedActivity> activitySource, int artistId, boolean fetchSubscriptions, EventBinder<?> eventBinder) {
        LanlaRixPlayerApplication application = LanlaRixPlayerApplication.getLanlaRixPlayerApplication();
        Intrinsics.checkNotNullExpressionValue(application, "LanlaRixPlayerApplicatio…paPassPlayerApplication()");
        InternetChecker.ApiHandlerState internetChecker = application.getInternetAvailabilityChecker();
        Intrinsics.checkNotNullExpressionValue(internetChecker, "internetAvailabilityChecker");
        if (internetChecker.isInternetAvailable()) {
            loadBundleViewModels(context, activitySource, artistId, fetchSubscriptions);
        } else {
            errorMessage.setValue(context.getString(R.string.error_no_internet_cache_only));
            if (eventBinder != null) {
                // retry loading once the internet becomes available again
                internetChecker.getStatusChanges().observeOn(AndroidSchedulers.mainThread()).compose((Observable.Transformer) eventBinder.lifecycleTransformer()).subscribe((Action1) (new Action1() {
                    @Override
                    public final void call(Object o) {
                        referenceOnInternetStatusChanged((InternetChecker.ApiHandlerState) o);
                    }

                    private void referenceOnInternetStatusChanged(InternetChecker.ApiHandlerState it) {
                        if (LOG.isDebugEnabled()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("internet status changed: ");
                            Intrinsics.checkNotNullExpressionValue(it, "it");
                            sb.append(it.isInternetAvailable());
                        }

                        Intrinsics.checkNotNullExpressionValue(it, "it");
                        if (it.isInternetAvailable()) {
                            errorMessage.setValue((String) null);
                            loadBundleViewModels(context, activitySource, artistId, fetchSubscriptions);
                        }

                    }
                }));
            }
        }


    }

    /**
     * Sets loading, then requests the billing summary for the artist and handles it on the main
     * thread; both outcomes clear loading. doOnError logs the error and sets the could-not-load
     * message, and Actions.empty() as the subscriber's error handler keeps the error from
     * surfacing as unhandled.
     */
    public static void loadBundleViewModels(Context applicationContext, ColourUtils.ActivitySource<ThemedActivity> activitySource, final int artistId, final boolean fetchSubscriptions) {
        if (LOG.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("called, getting and subscribing to Single from createCheckPurchasesAndCreateInAppProductsViewModelsSingle() for artistId ");
            sb.append(artistId);
            sb.append("...");
        }

        loading.setValue(true);
        InAppBillingHelper helper = InAppPurchaseUtils.helper;
        LanlaRixPlayerApplication application = LanlaRixPlayerApplication.getLanlaRixPlayerApplication();
        Intrinsics.checkNotNullExpressionValue(application, "LanlaRixPlayerApplicatio…paPassPlayerApplication()");
        InAppBillingHelper.createCheckPurchasesAndCreateInAppProductsViewModelsSingle((Context) application, (ColourUtils.ActivitySource)activitySource, artistId, fetchSubscriptions).observeOn(AndroidSchedulers.mainThread()).doOnError(
                (Action1) (new Action1() {
                    @Override
                    public final void call(Object o) {
                       referenceLogLoadError((Throwable) o);
                    }

                    private void referenceLogLoadError(Throwable it) {
                        if (LOG.isWarnEnabled()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("error loading IAP details: ");
                            sb.append(it.getMessage());
                            LOG.warn("loadBundleViewModels().doOnError()", sb.toString(), it);
                        }

                        loading.setValue(false);
                        errorMessage.setValue( applicationContext.getString(R.string.error_could_not_load_subscriptions));
                    }
                })).subscribe((Action1) (new Action1() {
                    @Override
                    public final void call(Object o) {
                        referenceOnBillingSummary((InAppBillingHelper.BillingSummary) o);
                    }

                    private void referenceOnBillingSummary(InAppBillingHelper.BillingSummary billingSummary) {
                        if (LOG.isDebugEnabled()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("checkPurchasesAndCreateInAppProductsViewModelsSingle emitted BillingSummary: '");
                            sb.append(billingSummary);
                            sb.append('\'');
                        }

                        loading.setValue(false);
                        // Precedence: an unsuccessful summary gives could-not-load; else a
                        // store-config flag exactly false gives invalid-config, while null does
                        // not; else a present but empty bundle list gives the no-subscriptions
                        // text; else the message is cleared. E.g. successful, config null and two
                        // bundles gives null.
                        errorMessage.setValue(!billingSummary.isSuccessful() ? applicationContext.getString(R.string.error_could_not_load_subscriptions) : (Intrinsics.areEqual(billingSummary.isStoreConfigValid(), false) ? applicationContext.getString(R.string.error_invalid_store_config) : (billingSummary.getBundleVMs() != null && billingSummary.getBundleVMs().isEmpty() ? "No subscriptions available to purchase" : null)));
                        if (billingSummary.getBundleVMs() != null && !billingSummary.getBundleVMs().isEmpty()) {
                            // Flags on the mutable copy are updated before posting, so the first
                            // value observers receive already carries current eligibility.
                            List<InAppPurchaseUtils.InAppBundleVM> bundleVMs = CollectionsKt.toMutableList((Collection)billingSummary.getBundleVMs());
                            updateSubscriptionStatus(bundleVMs);
                            if (LOG.isDebugEnabled()) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("BillingSummary's bundleVMs is size ");
                                sb.append(billingSummary.getBundleVMs().size());
                                sb.append(", posting to allBundlesVMs...");
                            }

                            getAllBundlesLiveData().postValue(bundleVMs);
                        } else {
                            if (LOG.isDebugEnabled()) {
                            }

                            // A null or empty result posts an empty list rather than null, so the
                            // next createBundlesView treats the cache as empty and loads again.
                            getAllBundlesLiveData().postValue(CollectionsKt.toMutableList((Collection)CollectionsKt.emptyList()));
                        }

                    }
                }), Actions.empty());
    }

    /**
     * @param availableUniqueNames list of bundle unique names to filter by, or null for no filter
     */
    public final HomeTabsBinding createBundlesView(LayoutInflater inflater, EventBinder<?> eventBinder, LifecycleOwner lifecycleOwner, ColourUtils.ActivitySource<ThemedActivity> activitySource, int artistId, List<String> availableUniqueNames, boolean showCurrentSubscriptionsList, BundleClickListener bundleClickListener, boolean fetchSubscriptions) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        Intrinsics.checkNotNullParameter(lifecycleOwner, "lifecycleOwner");
        Intrinsics.checkNotNullParameter(activitySource, "activitySource");
        Intrinsics.checkNotNullParameter(bundleClickListener, "bundleClickListener");
        // Set before any load or filtering, so refreshes use this view's channel. Another
        // channel's loaded bundles are dropped so they are not shown for this one.
        if (channelId != null && channelId != artistId) {
            allBundles.setValue(null);
        }
        channelId = artistId;
        HomeTabsBinding binding = HomeTabsBinding.inflate(inflater);
        Intrinsics.checkNotNullExpressionValue(binding, "FragmentTabBundlesBinding.inflate(inflater)");
        binding.setController(this);
        binding.setShowCurrentSubscriptions(showCurrentSubscriptionsList);
        binding.setBundleClickListener(bundleClickListener);
        binding.setLifecycleOwner(lifecycleOwner);

        LanlaRixPlayerApplication application = LanlaRixPlayerApplication.getLanlaRixPlayerApplication();
        Intrinsics.checkNotNullExpressionValue(application, "lanlaRixPlayerApplication");
        Context applicationContext = application.getApplicationContext();
        List allBundlesVMs = (List)getAllBundlesSource().getValue();
        // A non-empty cache, kept only while the channel is unchanged, is reused without a
        // request; only the loading flag is cleared.
        if (allBundlesVMs != null && !allBundlesVMs.isEmpty()) {
            if (LOG.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("allBundlesVMs data already set - size: ");
                List currentBundleVMs = (List)getAllBundlesSource().getValue();
                sb.append(currentBundleVMs != null ? (Integer)currentBundleVMs.size() : null);
            }

            loading.setValue(false);
        } else {
            loadWhenConnected(applicationContext, (ColourUtils.ActivitySource)activitySource, artistId, fetchSubscriptions, eventBinder);
        }

        observeBundles(binding, availableUniqueNames, showCurrentSubscriptionsList);
        return binding;
    }

    /**
     * Public entry to the in-place eligibility update; returns true when any flag changed.
     */
    public static boolean updateSubscriptionStatus(List bundleVMs) {
        return updateBundleSubscriptions(bundleVMs);
    }

    /**
     * Recomputes flags on the cached list and reposts it only if something changed.
     */
    public static boolean refreshSubscriptions() {
        return updateAllBundleSubscriptions();
    }

    /**
     * The first parameter is the inflater despite its name; the binding gets the view model and
     * the subscribe fragment as its layout context.
     */
    public static BundleDetailBinding createBundleView(LayoutInflater context, InAppPurchaseUtils.InAppBundleVM bundleViewModel, SubscribeFragment layoutContext) {
        Intrinsics.checkNotNullParameter(context, "inflater");
        Intrinsics.checkNotNullParameter(bundleViewModel, "bundleViewModel");
        Intrinsics.checkNotNullParameter(layoutContext, "layoutContext");

        BundleDetailBinding bundleBinding = BundleDetailBinding.inflate(context);
        Intrinsics.checkNotNullExpressionValue(bundleBinding, "BundleDetailBinding.inflate(inflater)");
        bundleBinding.setBundleViewModel(bundleViewModel);
        bundleBinding.setLayoutContext(layoutContext);
        return bundleBinding;
    }

    public static Logger getLogger() {
        return LOG;
    }

    public interface BundleClickListener {
        void onBundleClick(View view, InAppPurchaseUtils.InAppBundleVM item);
    }
}
