/*
 * Sells an artist's subscription bundles in one fragment that shows either the artist's list of
 * bundles or the details of one bundle, chosen by whether its arguments hold a serialized bundle
 * view model. Every launch path first looks up the artist by id, copies the artist's fields into
 * an arguments bundle in buildArgs, and then either starts SubscribeActivity with that bundle
 * nested in the intent or replaces a container with a new SubscribeFragment. Purchases go through
 * requestSubscriptionPurchase, which connects a Google Play BillingClient, launches a subscription
 * flow and, on an OK result, validates the returned purchases before reporting to an optional
 * caller subscriber. Progress and completion are coordinated through four local broadcasts (show
 * busy dialog, dismiss busy dialog, subscribe success, finish activity). Each fragment instance
 * listens for these from onCreate until onDestroy.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.MusicPlayerActivity;
import com.lanlarix.android.player.ui.SettingsActivity;
import com.lanlarix.android.player.ui.SubscribeActivity;
import com.lanlarix.kit.database.model.Artist;
import com.squareup.phrase.Phrase;

import unnamed.InAppPurchaseUtils.GenericRXDialogFragment;
import unnamed.InAppPurchaseUtils.InAppBundleVM;
import unnamed.InAppPurchaseUtils.InAppProductVM;

import java.util.ArrayList;
import java.util.List;

import rx.Single;
import rx.SingleSubscriber;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Implements BundleListController.BundleClickListener so the bundle list built in createArtistView
 * can report taps back to onBundleClick.
 */
public class SubscribeFragment extends BasePlayerFragment implements BundleListController.BundleClickListener {
    /**
     * Class-wide logger used by the static launch, purchase and formatting methods and by the
     * anonymous receivers and subscribers; the instance logger below is used only by onCreateView
     * and createDetailsView.
     */
    private static final Logger LOG5 = new Logger(SubscribeFragment.class.getSimpleName());
    private final Logger logger = new Logger(this);

    /**
     * Public no-argument constructor. showDialog passes state to new instances only through
     * setArguments, and onCreate falls back to the host activity's intent extras when no arguments
     * were set.
     */
    public SubscribeFragment() {
    }

    /**
     * Opens the purchase screen on the artist's bundle list, optionally limited to the given
     * unique names. The activity is started from inside the artist lookup's subscriber, not
     * directly here; if the artist is missing or the lookup throws, nothing starts and only a log
     * entry is written.
     */
    public static void launchForArtist(Activity activity, ArrayList<String> bundleUniqueNamesToDisplay, int artistId) {
        if ( LOG5.isDebugEnabled() ) LOG5.d("calling buildArgsAsync()... called with artistId " + artistId + " and bundleUniqueNames: " + (null == bundleUniqueNamesToDisplay ? "null" : bundleUniqueNamesToDisplay.size()), null);
        loadArtistArgs(null, artistId, bundleUniqueNamesToDisplay,
                       bundle -> startSubscribeActivityWithSkip(activity, bundle));
    }

    /**
     * Same as startSubscribeActivity, but first sets the skip-existing-receipt-validation flag to
     * true in args. onCreateView reads that flag back and passes it to createArtistView. The
     * caller's bundle is changed in place before it is nested in the intent.
     */
    private static void startSubscribeActivityWithSkip(Activity activity, Bundle args) {
        Intent intent = new Intent(activity, SubscribeActivity.class);
        args.putBoolean("BUNDLE_KEY_SKIP_EXISTING_RECEIPT_VALIDATION", true);
        intent.putExtra("BUNDLE_KEY_PRODUCTS_PARAMS_BUNDLE", args);
        if ( LOG5.isDebugEnabled() ) LOG5.d("built args bundle, calling startActivity()... bundle: " + args, null);
        activity.startActivity(intent);
    }

    /**
     * Opens the purchase screen directly on one bundle's details. buildArgs serializes the view
     * model to JSON into args, and that key makes onCreateView choose createDetailsView. No list
     * of bundle names is passed on this path.
     */
    public static void launchWithDetails(Activity activity, InAppBundleVM detailsForBundleVM, int artistId) {
        if ( LOG5.isDebugEnabled() ) LOG5.d("calling buildArgsAsync()... called with detailsForBundleVM: '" + detailsForBundleVM + "'", null);
        loadArtistArgs(detailsForBundleVM, artistId, null,
                       bundle -> startSubscribeActivity(activity, bundle));
    }

    /**
     * Nests the whole args bundle under a single extra key. onCreate unwraps it from the activity
     * intent and installs it as the fragment's arguments.
     */
    private static void startSubscribeActivity(Activity activity, Bundle args) {
        Intent intent = new Intent(activity, SubscribeActivity.class);
        intent.putExtra("BUNDLE_KEY_PRODUCTS_PARAMS_BUNDLE", args);
        if ( LOG5.isDebugEnabled() ) LOG5.d("built args bundle, calling startActivity()... bundle: " + args, null);
        activity.startActivity(intent);
    }

    /**
     * Shared first step of every launch path: it subscribes to the artist lookup by id and hands
     * the emitted artist to buildArgs, which calls callback with the finished bundle only when the
     * artist exists. A Throwable raised by the lookup call itself is logged and swallowed here,
     * and then callback is never called.
     */
    private static void loadArtistArgs(InAppBundleVM detailsForBundleVM, int artistId, ArrayList<String> bundleUniqueNamesToDisplay, Action1<Bundle> callback ) {
        try {
            Artist.getArtistByIdRx(LanlaRixPlayerApplication.getInstance(), artistId)
                  .subscribe( (artist) -> buildArgs(artistId, detailsForBundleVM, bundleUniqueNamesToDisplay, callback, artist) )
                  ;
        } catch (Throwable error) {
            if ( LOG5.isErrorEnabled() ) LOG5.e("show()", "error querying db for artist " + artistId, error);
        }
    }

    /**
     * Builds a fresh arguments bundle holding the artist id, name, avatar URL and theme colour,
     * the serialized details view model when given, and the name filter only when it is non-empty.
     * It then passes the bundle to callback. With an empty or null name list the key is absent, so
     * createArtistView later receives null rather than an empty list. A null artist logs an error
     * and skips the callback.
     */
    private static void buildArgs(int artistId, InAppBundleVM detailsForBundleVM, ArrayList<String> bundleUniqueNamesToDisplay, Action1<Bundle> callback, Artist artist) {
        if ( LOG5.isDebugEnabled() ) LOG5.d("looked up artist " + artistId + ": " + artist, null);
        if ( null != artist ) {
            try {
                if ( LOG5.isDebugEnabled() ) LOG5.d("called with detailsForBundleVM: '" + detailsForBundleVM + "', defining args...", null);
                Bundle bundle = new Bundle();
                if ( null != detailsForBundleVM ) {
                    // This key's presence is what later switches onCreateView to the details view.
                    // launchWithDetails and showDetailsDialog supply a view model; launchForArtist
                    // always passes null, so its fragments show the list.
                    bundle.putString("BUNDLE_KEY_SHOW_DETAIL_FOR_BUNDLE_VM_JSON", InAppPurchaseUtils.Companion.serializeBundle(detailsForBundleVM) );
                }
                if ( null != bundleUniqueNamesToDisplay && bundleUniqueNamesToDisplay.size() > 0 ) {
                    bundle.putStringArrayList("BUNDLE_KEY_BUNDLE_UNIQUE_NAMES", bundleUniqueNamesToDisplay);
                }
                // setupBase looks for ARG_ARTIST_ID before it configures the base class.
                // onBundleClick, createArtistView and startPurchase read the same id back from
                // args.
                bundle.putInt("ARG_ARTIST_ID", artistId);
                bundle.putString("ARG_ARTIST_NAME", artist.name);
                bundle.putString("ARG_ARTIST_AVATAR_URL", artist.imageURLString);
                bundle.putString("ARG_ARTIST_PRIMARY_COLOUR_STRING", artist.themeColorHEXCode);

                // The streaming, VIP and premium texts are optional. When the artist has none, the
                // key is simply absent from args.
                if ( null != artist.streamingDescription ) bundle.putString("ARG_ARTIST_STREAMING_STRING", artist.streamingDescription);
                if ( null != artist.vipDescription ) bundle.putString("ARG_ARTIST_VIP_STRING", artist.vipDescription);
                if ( null != artist.premiumDescription ) bundle.putString("ARG_ARTIST_PREMIUM_STRING", artist.premiumDescription);

                if (LOG5.isDebugEnabled()) LOG5.d("args defined in bundle, calling callback '" + callback + "'...", null);

                // An exception thrown inside callback is caught by the handler below and only
                // logged. This covers a failed startActivity and a fragment transaction commit
                // that throws.
                callback.call(bundle);
            } catch (Throwable error) {
                if ( LOG5.isErrorEnabled() ) LOG5.e("buildArgsAsync()", "error showing dialog", error);
            }
        } else {
            if ( LOG5.isErrorEnabled() ) LOG5.e("buildArgsAsync()", "found no artist with id " + artistId, new Throwable());
        }
    }

    /**
     * Receiver for dismiss-busy-dialog broadcasts. The reference is kept so that onDestroy can
     * unregister it and null it.
     */
    BroadcastReceiver busyDialogReceiver = null;
    /** Set by a show request and cleared by a dismiss, so a dismiss that comes before the delayed show cancels it. */
    private boolean busyDialogWanted;
    /**
     * Receiver for subscribe-success broadcasts. It is registered in onCreate, and onDestroy
     * unregisters it and nulls the field.
     */
    BroadcastReceiver subscribeSuccessReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before anything is added to it and before super.onCreate. The two broadcast
        // observers below are added here, and onDestroy unsubscribes them together.
        subscriptions = new CompositeSubscription();
        // A fragment created without arguments, such as one hosted directly by SubscribeActivity,
        // takes the nested args bundle from the activity intent. Fragments built by showDialog
        // already have arguments and skip this step.
        if ( null == getArguments() ) {
            Bundle bundle = getActivity().getIntent().getExtras();
            // If the intent has no extras, the arguments stay unset.
            if ( null != bundle ) {
                bundle = bundle.getBundle( "BUNDLE_KEY_PRODUCTS_PARAMS_BUNDLE" );
                if (LOG5.isDebugEnabled()) LOG5.d(" copying value of arg 'BUNDLE_KEY_PRODUCTS_PARAMS_BUNDLE' from Activty " + getActivity() + " to this Fragment's arguments: " + bundle, null);
                ColourUtils.logBundle(LOG5, bundle);
                setArguments(bundle);
            }
        } else {
            if (LOG5.isDebugEnabled()) LOG5.d("called, getArguments() bundle: " + getArguments(), null, new Throwable());
        }
        // Runs after the arguments are settled, whichever source they came from, and before
        // super.onCreate. This way the artist id, name and colour are already set on the base
        // class when its onCreate runs.
        setupBase();

        super.onCreate(savedInstanceState);
        // The application context is used here and again in onDestroy, so the receivers are
        // registered with and unregistered from the same LocalBroadcastManager instance.
        Context context = requireContext().getApplicationContext();
        SubscribeFragment myself = this;
        // Show-busy and finish-activity broadcasts are observed as subscriptions held in
        // subscriptions, so the single unsubscribe in onDestroy stops both. The dismiss and
        // success broadcasts use plain receivers instead, and onDestroy unregisters those one by
        // one.
        subscriptions.add( LocalBroadcasts.observe(context, new IntentFilter("INTENT_ACTION_IAP_SHOW_BUSY_DIALOG"))
                                                  .subscribe(myself::onBusyDialogIntent)
                                                  );
        // Finish-activity is acted on by every live instance, visible or not. In contrast, the
        // success receiver below returns early when its fragment is not visible.
        subscriptions.add( LocalBroadcasts.observe(context, new IntentFilter("INTENT_ACTION_IAP_FINISH_ACTIVITY"))
                                        .subscribe(myself::finishActivity)
                                        );
        LocalBroadcastManager localBroadcastManager =
                                LocalBroadcastManager.getInstance(context);
        // Dismiss receiver. It clears busyDialogWanted first, which cancels any show still waiting
        // in onBusyDialogIntent's delay, and then asks the helper to remove a shown progress
        // dialog from this fragment. A false return and any thrown error are only logged, together
        // with the sender's INTENT_EXTRA_CALLER_DESC so the sending site can be identified.
        localBroadcastManager.registerReceiver(
            busyDialogReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    busyDialogWanted = false;
                    try {
                        if ( LOG5.isDebugEnabled() ) LOG5.d("SubscribeFragment.this: " + SubscribeFragment.this + ", calling IapProgressDialogFragment.dismiss(this)...", null);
                        if ( !IapProgressDialogFragment.IapProgressDialogHelper.dismiss(SubscribeFragment.this) ) {
                            if ( LOG5.isErrorEnabled() )
                                LOG5.e("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_DISMISS_BUSY_DIALOG).onReceive()",
                                       "this: " + this + ", IapProgressDialogFragment.Companion.dismiss() returned false." +
                                       " Lifecycle state: " + getLifecycle().getCurrentState() + ", " +
                                       "caller: " + intent.getStringExtra("INTENT_EXTRA_CALLER_DESC"),
                                       new Throwable());
                        } else {
                            if (LOG5.isDebugEnabled())
                                LOG5.d(" IapProgressDialogFragment.dismiss(this) returned ok. SubscribeFragment.this: " + SubscribeFragment.this + ".", null);
                        }
                    } catch (Throwable error) {
                        if ( LOG5.isErrorEnabled() )
                            LOG5.e("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_DISMISS_BUSY_DIALOG).onReceive()",
                                   "error getting fragmentmanager and calling IapProgressDialogFragment.dismiss(). this: " +
                                   this + ", lifecycle state: " + getLifecycle().getCurrentState() + ", " +
                                   "caller: " + intent.getStringExtra("INTENT_EXTRA_CALLER_DESC"),
                                   error);
                    }
                }
            },
            new IntentFilter("INTENT_ACTION_IAP_DISMISS_BUSY_DIALOG")
        );

        localBroadcastManager.registerReceiver(
            subscribeSuccessReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    // Only the shown fragment answers; a bundle list kept in the back stack under
                    // the details would show the success dialog a second time.
                    if ( !isVisible() ) return;
                    try {
                        // The success dialog goes into the fragment manager that holds this
                        // fragment, whereas showBusyDialog puts the progress dialog into the child
                        // fragment manager. If the manager is null, nothing is shown and an error
                        // is logged.
                        FragmentManager fm = getFragmentManager();
                        if (null != fm) {
                            if (LOG5.isDebugEnabled())
                                LOG5.d("this: " + this + ". fragmentManager: " + fm + "...", null);
                            // The message is iap_subscribe_success__message formatted with the
                            // bundle name, using the application context captured in onCreate
                            // rather than receiverContext. Whatever result closes the dialog, its
                            // onResult sends the finish-activity broadcast.
                            String bundleName =
                                intent.getStringExtra("INTENT_EXTRA_IAP_SUBSCRIBE_SUCCESS_BUNDLE_NAME");
                            // Falls back to the artist name from args when the broadcast carries
                            // no bundle name. For example, a purchase requested with a null
                            // bundleName produces a message naming the artist.
                            if (null == bundleName) bundleName = getArtistName2();

                            // show success info dialog...
                            GenericRXDialogFragment.Companion
                                    .show(fm, String.format(context.getString(R.string.iap_subscribe_success__message), bundleName),
                                          null, context.getString(android.R.string.ok), null)
                                    .onResult((result) -> sendFinishActivityBroadcast(context, result))
                                    .start()
                                    ;
                        } else {
                            if ( LOG5.isErrorEnabled() )
                                LOG5.e("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_SUBSCRIBE_SUCCESS).onReceive()",
                                        "this: " + this + ", getFragmentManager() returned null, " +
                                        "doing nothing." + " Lifecycle state: " +
                                        getLifecycle().getCurrentState() + ", " + "caller: " +
                                        intent.getStringExtra("INTENT_EXTRA_CALLER_DESC"),
                                        new Throwable()
                                );
                        }
                    } catch (Throwable error) {
                        if (LOG5.isErrorEnabled())
                            LOG5.e("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_SUBSCRIBE_SUCCESS).onReceive()",
                                    "error getting fragmentmanager and showing success dialog. this: " +
                                    this + "," + " lifecycle state: " +
                                    getLifecycle().getCurrentState() + ", " + "caller: " +
                                    intent.getStringExtra("INTENT_EXTRA_CALLER_DESC"),
                                    error
                            );
                    }
                }

                // The dialog result is not inspected, so any way of closing the success dialog
                // broadcasts finish-activity. That broadcast reaches finishActivity in every live
                // instance through the subscription set up in onCreate.
                private static void sendFinishActivityBroadcast(Context context, GenericDialogResult result) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent("INTENT_ACTION_IAP_FINISH_ACTIVITY") );
                }
            },
            new IntentFilter("INTENT_ACTION_IAP_SUBSCRIBE_SUCCESS")
        );
    }

    /**
     * Gives the base class the artist of these arguments, so its artist accessors work here too.
     */
    private void setupBase() {
        // Without ARG_ARTIST_ID, the name and colour are left unset as well, even if those keys
        // are present.
        Bundle args = getArguments();
        if ( null != args && args.containsKey("ARG_ARTIST_ID") ) {
            setArtistId(args.getInt("ARG_ARTIST_ID"));
            setArtistName(args.getString("ARG_ARTIST_NAME"));
            setArtistPrimaryColour(args.getString("ARG_ARTIST_PRIMARY_COLOUR_STRING"));
        }
    }

    /**
     * Waits 100 ms before showing the busy dialog, unless a dismiss came first. showBusyDialog
     * re-checks isAdded() and RESUMED because the fragment can change state during the delay.
     */
    private void onBusyDialogIntent(Intent intent) {
        SubscribeFragment myself = this;
        busyDialogWanted = true;
        // show the busy dialog after a short delay
        ColourUtils.postDelayedOnMainThread(() -> {
                                   // If a dismiss arrives during the wait, the flag is false and
                                   // this lambda does nothing. If two show requests arrive within
                                   // the delay, two lambdas are posted; both see the flag set, and
                                   // both call showBusyDialog.
                                   if (busyDialogWanted) myself.showBusyDialog(intent);
                               },
                               100);
    }

    /**
     * Shows the progress dialog through the child fragment manager, but only when the fragment is
     * added and RESUMED. Every other state is logged and ignored, so a request that arrives while
     * the fragment is paused is dropped, not queued. Errors are logged with isAdded() and the
     * caller description.
     */
    private void showBusyDialog(Intent intent) {
        try {
            if ( isAdded() ) {
                Lifecycle.State lifecycleState = getLifecycle().getCurrentState();
                if ( lifecycleState == Lifecycle.State.RESUMED ) {
                    FragmentManager fm = getChildFragmentManager();
                    if ( null != fm ) {
                        if (LOG5.isDebugEnabled())
                            LOG5.d("this: " + this + ", fm.isStateSaved(): " + fm.isStateSaved() + ", " +
                                   "calling IapProgressDialogFragment.show(fragmentManager: " + fm +
                                   ")...", null);
                        // A null return from the helper means no dialog was shown. It is only
                        // logged, together with the sender's caller description.
                        if ( null ==
                             IapProgressDialogFragment.IapProgressDialogHelper.show(fm) ) {
                            if ( LOG5.isErrorEnabled() )
                                LOG5.e("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_SHOW_BUSY_DIALOG).onReceive()",
                                        "this: " + this + ", IapProgressDialogFragment.Companion.show() returned null." +
                                        " Lifecycle state: " + getLifecycle().getCurrentState() +
                                        ", " + "caller: " +
                                        intent.getStringExtra("INTENT_EXTRA_CALLER_DESC"),
                                        new Throwable()
                                );
                        }
                    } else {
                        if ( LOG5.isErrorEnabled() )
                            LOG5.e("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_SHOW_BUSY_DIALOG).onReceive()",
                                   "this: " + this + ", getFragmentManager() returned null," +
                                   " doing nothing. Lifecycle state: " +
                                   getLifecycle().getCurrentState() + ", " + "caller: " +
                                   intent.getStringExtra("INTENT_EXTRA_CALLER_DESC"),
                                   new Throwable()
                            );
                    }
                } else {
                    if ( LOG5.isWarnEnabled() )
                        LOG5.w("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_SHOW_BUSY_DIALOG).onReceive()",
                                "this: " + this + ", isAdded() returned true but lifecycle state" +
                                " is not RESUMED: ('" + getLifecycle().getCurrentState() + "') so doing nothing. Caller: " +
                                intent.getStringExtra("INTENT_EXTRA_CALLER_DESC"),
                                new Throwable()
                        );
                }
            } else {
                if ( LOG5.isErrorEnabled() )
                    LOG5.e("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_SHOW_BUSY_DIALOG).onReceive()",
                            "this: " + this + ", isAdded() returned false, doing nothing." +
                            " Lifecycle state: " + getLifecycle().getCurrentState() + ", " +
                            "caller: " + intent.getStringExtra("INTENT_EXTRA_CALLER_DESC"),
                            new Throwable()
                    );
            }
        } catch (Throwable error) {
            if ( LOG5.isErrorEnabled() )
                LOG5.e("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_SHOW_BUSY_DIALOG).onReceive()",
                        "error getting childFragmentManager and calling IapProgressDialogFragment.show()," +
                        " this: " + this + ", lifecycle state: " + getLifecycle().getCurrentState() + ", " +
                        "isAdded(): " + isAdded() + ", caller: " +
                        intent.getStringExtra("INTENT_EXTRA_CALLER_DESC"),
                        error
                );
        }
    }

    /**
     * Finishes the host activity only when it is a SubscribeActivity. Any other host activity is
     * left running and the case is logged. A detached fragment, whose getActivity() is null, also
     * only logs.
     */
    private void finishActivity(Intent intent) {
        try {
            Activity activity = getActivity();
            if ( LOG5.isDebugEnabled() ) LOG5.d("this: " + this + ", getActivity(): " + activity, null);
            if (null != activity) {
                if ( activity instanceof SubscribeActivity ) ((SubscribeActivity)activity).finish();
                else
                if ( LOG5.isErrorEnabled() )
                    LOG5.e("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_FINISH_ACTIVITY).onReceive()",
                            "this: " + this + ", getActivity() is not an SubscribeActivity: " + activity,
                            new Throwable()
                    );
            } else {
                if ( LOG5.isErrorEnabled() )
                    LOG5.e("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_FINISH_ACTIVITY).onReceive()",
                           "this: " + this + ", getActivity() returned null.", new Throwable());
            }
        } catch (Throwable error) {
            if ( LOG5.isErrorEnabled() )
                LOG5.e("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_FINISH_ACTIVITY).onReceive()",
                       "error finishing activity. this: " + this + ", lifecycle state: " +
                       getLifecycle().getCurrentState(), error);
        }
    }

    /**
     * Holds the show-busy and finish-activity subscriptions. It is created in onCreate, then
     * unsubscribed and nulled in onDestroy, so repeating that step finds null and skips it.
     */
    CompositeSubscription subscriptions = null;
    @Override
    public void onDestroy() {
        if ( LOG5.isDebugEnabled() ) LOG5.d("called for '" + this + "', onDestroyCompositeSubscription: " + subscriptions, null);
        if ( null != subscriptions ) {
            subscriptions.unsubscribe();
            subscriptions = null;
        }
        // Uses the same application-level manager as the registration in onCreate. Each receiver
        // field is nulled after it is unregistered, so it is unregistered at most once.
        LocalBroadcastManager localBroadcastManager =
                    LocalBroadcastManager.getInstance(requireContext().getApplicationContext());
        if ( null != busyDialogReceiver ) {
            localBroadcastManager.unregisterReceiver(busyDialogReceiver);
            busyDialogReceiver = null;
        }
        if ( null != subscribeSuccessReceiver ) {
            localBroadcastManager.unregisterReceiver(subscribeSuccessReceiver);
            subscribeSuccessReceiver = null;
        }

        // The base class's onDestroy runs last, after the subscriptions and both receivers have
        // been removed.
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if ( logger.isDebugEnabled() )
            logger.d("called, view: '" + getView() + "', getActivity(): "
                              + getActivity() + ", savedInstanceState: " + savedInstanceState, null);

        // The base class's returned view is discarded; this method returns one of the views built
        // by BundleListController instead.
        super.onCreateView(inflater, container, savedInstanceState);

        // The details JSON decides the mode: when present the fragment shows one bundle's details,
        // and when absent it shows the artist's bundle list. Arguments must be set by this point,
        // because getArguments() is dereferenced directly.
        String detailsVMSerialized = getArguments().getString("BUNDLE_KEY_SHOW_DETAIL_FOR_BUNDLE_VM_JSON");
        if ( null == detailsVMSerialized ) {
            // dialog to show list of bundles for sale for an artist...
            Boolean skipExistingReceipts = getArguments().getBoolean("BUNDLE_KEY_SKIP_EXISTING_RECEIPT_VALIDATION", false);
            return createArtistView(inflater,
                                    getArguments().getStringArrayList("BUNDLE_KEY_BUNDLE_UNIQUE_NAMES"),
                                    skipExistingReceipts);
        } else {
            // dialog to show details of a specific bundle selected from the bundles for sale on the artist view...
            return createDetailsView(inflater,
                                     InAppPurchaseUtils.Companion.deserializeBundle(detailsVMSerialized));
        }
    }

    /**
     * Called when a bundle in the list is tapped. It opens that bundle's details as a new
     * SubscribeFragment, replacing the container through the parent fragment manager with a
     * back-stack entry, so Back returns to the list.
     */
    @Override
    public void onBundleClick(View root, InAppBundleVM mvvm) {
        if ( LOG5.isDebugEnabled() ) LOG5.d("click on '" + mvvm.getUniqueName() + "'...", null);
        FragmentManager fragmentManager = getParentFragmentManager();
        if ( LOG5.isDebugEnabled() ) LOG5.d("getSupportAwareFragmentManager() returned: '" + fragmentManager + "'...", null );
        // Goes through loadArtistArgs again, so the artist is looked up afresh by the id from args
        // rather than reusing this fragment's artist strings.
        showDetailsDialog(fragmentManager, mvvm, getArguments().getInt("ARG_ARTIST_ID"));
    }

    /**
     * Builds the list from the artist id in args, the optional unique-name filter (null when no
     * names were given) and the skip-validation flag. This fragment is passed to the controller
     * twice, once as the BundleClickListener, so taps come back to onBundleClick. An
     * ActivitySource for this fragment is also passed.
     */
    private View createArtistView(LayoutInflater inflater, ArrayList<String> bundleUniqueNamesToDisplay, boolean skipExistingReceiptValidation ) {
        BundleListController ctlr = BundleListController.INSTANCE;
        return ctlr.createBundlesView(
                            inflater,
                            null,
                            SubscribeFragment.this,
                            new ColourUtils.ActivitySource<ThemedActivity>(this),
                            getArguments().getInt("ARG_ARTIST_ID"),
                            bundleUniqueNamesToDisplay,
                            false,
                            SubscribeFragment.this,
                            skipExistingReceiptValidation
                    )
                    .getRoot();
    }

    /**
     * Unlike the list view, no artist id or ActivitySource is passed here; the controller gets
     * only the deserialized view model and this fragment.
     */
    private View createDetailsView(LayoutInflater inflater, InAppBundleVM bundle) {
        if ( logger.isDebugEnabled() ) logger.d("called with bundle '" + bundle + "'", null);
        BundleListController ctlr = BundleListController.INSTANCE;
        return ctlr.createBundleView(
                            inflater,
                            bundle,
                            SubscribeFragment.this
                    )
                    .getRoot();
    }

    /**
     * Requests a Google Play purchase through the application singleton, passing the artist id
     * from args, the product's bundle unique name, bundle name and SKU, and the DIALOG source.
     * Without connectivity it shows a failure dialog instead. A host that is not a ThemedActivity
     * does nothing, and a detached fragment only logs.
     */
    public void startPurchase(InAppProductVM productInfo) {
        FragmentActivity activity = getActivity();
        if ( LOG5.isDebugEnabled() ) LOG5.d("getActivity(): " + activity + ". Thread: " + Thread.currentThread().getName(), null);
        if ( null != activity ) {
            if ( activity instanceof ThemedActivity ) {
                if ( LanlaRixPlayerApplication.getInstance().getConnectivity().isConnected() ) {
                    LanlaRixPlayerApplication.getInstance().requestPurchase((ThemedActivity) getActivity(), getArguments().getInt("ARG_ARTIST_ID"), productInfo.getBundleUniqueName(), productInfo.getBundleName(), productInfo.getSku(), LanlaRixPlayerApplication.PurchaseSource.DIALOG);
                } else {
                    // With no connection, no billing request is made at all. The dialog is shown
                    // through an ActivitySource for this fragment, with the launch-failed title
                    // and a cancel button.
                    ColourUtils.ActivitySource<ThemedActivity> activitySource = new ColourUtils.ActivitySource<ThemedActivity>(this);
                    GenericRXDialogFragment.Companion.showFromActivity(activitySource, R.string.iap_subscribe_launch_google_play_failed_title, android.R.string.cancel)
                                                            .start();
                }
            }
        } else {
            if ( LOG5.isDebugEnabled() ) LOG5.d("getActivity() returned null, this: '" + this + "'", null, new Throwable());
        }
    }

    /**
     * Resolves the artist's colour string from args into a colour via ArtistColours, using the
     * application context. It needs arguments and an attached fragment, because requireContext
     * throws IllegalStateException when the fragment is not attached.
     */
    public int getPrimaryColour() {
        return ArtistColours.forPrimaryColour(getArguments().getString("ARG_ARTIST_PRIMARY_COLOUR_STRING"),
                                              requireContext().getApplicationContext())
                .primaryColour;
    }

    /**
     * Builds details-mode args (view model set, no name list) through the artist lookup, then
     * replaces the R.id.dialog_subscribe container in the given manager once the artist is found.
     * Nothing happens if the artist is missing.
     */
    private static void showDetailsDialog(FragmentManager fragmentManager, InAppBundleVM detailsForBundleVM, int artistId) {
        loadArtistArgs(detailsForBundleVM, artistId, null,
                       bundle -> showDialog(fragmentManager, R.id.dialog_subscribe, bundle)
        );
    }

    private static void showDialog(FragmentManager fragmentManager, int dialogId, Bundle args) {
        // Creates a new fragment for each details view. Its arguments are set before the
        // transaction, so its onCreate skips the fallback to the activity intent.
        SubscribeFragment dialog = new SubscribeFragment();
        dialog.setArguments(args);

        // Animations are applied to the transaction, which replaces the container's current
        // fragment and is added to the back stack without a name. commit() throws if the manager
        // has already saved its state; buildArgs catches that and only logs it.
        FragmentTransaction tx = fragmentManager.beginTransaction();
        MusicPlayerActivity.applyFragmentAnimations(tx)
                .replace(dialogId, dialog)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Maps an ISO-8601 period to a localized word: P1M gives the month string and P1Y the year
     * string. Anything else, for example P3M, is logged as an error and returned unchanged.
     * periodIso must not be null, because a switch on a null String throws NullPointerException.
     */
    public static String formatPeriod(Context context, String periodIso) {
        switch ( periodIso ) {
            case "P1M":
                return context.getString(R.string.iap_product_field__subscription_period__month);

            case "P1Y":
                return context.getString(R.string.iap_product_field__subscription_period__year);

            default:
                if ( LOG5.isErrorEnabled() ) LOG5.e("formatPeriodString()", "unexpected periodIso of '" + periodIso + "'");
                return periodIso;
        }
    }

    /**
     * Turns an ISO period into an English count with no localization, checking days before months.
     * When both fields are zero, the input is logged and returned unchanged.
     */
    public static String formatInterval(String subscriptionPeriodIso) {
        //P30D
        //PT240S
        //P1M

        IsoPeriod interval = IsoPeriod.parse(subscriptionPeriodIso);
        if ( LOG5.isDebugEnabled() ) LOG5.d("parsed periodIso of '" + subscriptionPeriodIso + "' to: '" + interval + "', toString: " + interval.toString() + "... days: " + interval.getDays(), null);

        // Days take precedence: if getDays() is 5 and getMonths() is 2, the result is "5 days" and
        // the months are not shown.
        int days = interval.getDays();
        if ( days != 0 ) {
            // Singular only for exactly one: 1 gives "1 day", and 30 gives "30 days". The month
            // branch below follows the same rule, so 1 gives "1 month".
            return days + (days == 1 ? " day" : " days");
        } else {
            int months = interval.getMonths();
            if (months != 0) {
                return months + (months == 1 ? " month" : " months") ;
            } else {
                if ( LOG5.isErrorEnabled() ) LOG5.e("formatPeriodString()", "unexpected intervalIso of '" + subscriptionPeriodIso + "'");
                return subscriptionPeriodIso;
            }
        }
    }

    /**
     * Returns the artist name straight from args. The success receiver uses it when the broadcast
     * carries no bundle name.
     */
    public String getArtistName2() {
        return getArguments().getString("ARG_ARTIST_NAME");
    }

    /**
     * The caller's side of a purchase: when the purchase could not be applied (validation failed),
     * a dialog offers to run the purchase again.
     */
    public static SingleSubscriber<Boolean> createPurchaseCallback(ColourUtils.ActivitySource<ThemedActivity> activitySource,
                                                                   String productId, String bundleUniqueName, String bundleName,
                                                                   int artistId) {
        // onSuccess only logs the outcome, including a false result. The retry dialog appears only
        // through onError.
        return new SingleSubscriber<Boolean>() {
            @Override
            public void onSuccess(Boolean valid) {
                if ( LOG5.isDebugEnabled() ) LOG5.d("purchase of '" + productId + "' ended, valid: " + valid, null);
            }

            @Override
            public void onError(Throwable error) {
                // The dialog is shown from the main thread, whatever thread reports the error. If
                // the activity is gone or finishing, no dialog is shown and the error is not
                // retried.
                ColourUtils.postOnMainThread(() -> {
                    ThemedActivity activity = activitySource.getActivity();
                    if ( null == activity || activity.isFinishing() ) return;
                    FragmentManager fm = activity.getSupportFragmentManager();
                    GenericRXDialogFragment.Companion
                            .show(fm, activity.getString(R.string.iap_subscription_not_applied_title), null,
                                  activity.getString(R.string.iap_subscription_not_applied_retry), null)
                            .onResult(result -> {
                                // Only the positive retry button restarts the purchase. The retry
                                // passes closeProgressDialog as true and a fresh callback built by
                                // this same method, so each further failure offers another retry,
                                // with no limit on the number of rounds.
                                if ( DialogInterface.BUTTON_POSITIVE == result.getButton() ) {
                                    requestSubscriptionPurchase(activitySource, productId, bundleUniqueName, bundleName, artistId,
                                                                 true, createPurchaseCallback(activitySource, productId,
                                                                                              bundleUniqueName, bundleName, artistId));
                                }
                            })
                            .start();
                });
            }
        };
    }

    /**
     * Runs one subscription purchase: it builds a BillingClient around purchaseListener, connects,
     * launches the subscription flow for productId on the current activity, and then lets
     * handlePurchaseResult validate the returned purchases. callbackSubscriber may be null.
     * Otherwise it receives onSuccess(true) for an accepted purchase, onSuccess(false) when an OK
     * result has nothing to validate or after the already-owned dialog, and onError when
     * validation fails or refuses the purchase. Cancelled or failed flows, and a failed connection
     * or launch, never call it.
     */
    public static void requestSubscriptionPurchase(ColourUtils.ActivitySource<ThemedActivity> activitySource,
                                                   String productId,
                                                   String bundleUniqueName,
                                                   String bundleName,
                                                   int artistId,
                                                   boolean closeProgressDialog,
                                                   SingleSubscriber<Boolean> callbackSubscriber) {
        // The started event is tracked before connecting, so it is counted even when setup or
        // launch later fails.
        LanlaRixPlayerApplication.getInstance().trackEvent(Analytics.Event.paywall_subscribe_flow_started);
        Context context = LanlaRixPlayerApplication.getInstance().getApplicationContext();
        // The client is built from the application context. The activity is needed only for
        // launchBillingFlow, and activitySource supplies it at that point.
        BillingClient.Builder builder = BillingClient.newBuilder(context);
        PurchaseListener purchaseListener = new PurchaseListener() {
            @Override
            public void handlePurchaseResult(int responseCode, List<Purchase> updatedPurchases) {
                // OK and USER_CANCELED are logged at debug level and every other code as an error.
                // The actual branching on the code happens further down.
                if ( BillingClient.BillingResponse.OK == responseCode ||
                     BillingClient.BillingResponse.USER_CANCELED == responseCode ) {
                    if ( LOG5.isDebugEnabled() ) LOG5.d("productId '" + productId + "', responseCode: " + responseCode + " (ok: 0, USER_CANCELED: 1), updatedPurchases: " + updatedPurchases, null);
                } else {
                    if ( LOG5.isErrorEnabled() )
                        LOG5.e("requestSubscriptionPurchase().onPurchasesUpdatedImpl()", "Google Play purchase failed, productId '" + productId + "', responseCode: " + responseCode +
                                " ( USER_CANCELED: 1, SERVICE_UNAVAILABLE: 2, BILLING_UNAVAILABLE: 3, ITEM_UNAVAILABLE: 4, DEVELOPER_ERROR: 5, ITEM_ALREADY_OWNED: 7), updatedPurchases: " + updatedPurchases, new Throwable());
                }
                if ( LOG5.isDebugEnabled() ) LOG5.d(", activitySource: " + activitySource, null);

                // Only OK leads to receipt validation. Every other code goes either to the
                // already-owned dialog or to a toast.
                if (BillingClient.BillingResponse.OK == responseCode) {
                    // validate all updated purchases, specifically including ones that may be bundles...
                    if ( null != updatedPurchases && updatedPurchases.size() > 0 ) {

                        LocalBroadcastManager localBroadcastManager =
                                            LocalBroadcastManager.getInstance(context);
                        // Requests the busy dialog before validation starts. Fragments delay this
                        // by 100 ms and show it only when resumed; a dismiss sent before then
                        // cancels the show.
                        localBroadcastManager.sendBroadcast( new Intent("INTENT_ACTION_IAP_SHOW_BUSY_DIALOG") );

                        // Passes all updated purchases, not only the one for productId, together
                        // with this request's artist, bundle names and product id. The subscriber
                        // receives a Boolean telling whether the purchase was accepted.
                        InAppPurchaseUtils.Companion.validatePurchaseReceipt(context, true, true, true, activitySource, updatedPurchases, artistId, bundleUniqueName, bundleName, productId,
                                                new SingleSubscriber() {
                                                    @Override
                                                    public void onSuccess(Object object) {
                                                        // The result is cast to Boolean and drives both the
                                                        // caller's result and the recording step.
                                                        handleValidationSuccess((Boolean) object);
                                                    }

                                                    @Override
                                                    public void onError(Throwable error) {
                                                        if (LOG5.isErrorEnabled())
                                                            LOG5.e("requestSubscriptionPurchase().onPurchasesUpdatedImpl().validatePurchasesWithLanlaRixAPI().onError()", "called.", error);

                                                        // When closeProgressDialog is false, no dismiss is
                                                        // sent, so the busy dialog requested above stays
                                                        // until some other dismiss broadcast arrives.
                                                        if ( closeProgressDialog ) {
                                                            if ( LOG5.isDebugEnabled() ) LOG5.d("dismissing IapProgressDialogFragment ...", null );
                                                            Intent intent =
                                                                    new Intent("INTENT_ACTION_IAP_DISMISS_BUSY_DIALOG");
                                                            intent.putExtra(
                                                                    "INTENT_EXTRA_CALLER_DESC",
                                                                    "requestSubscriptionPurchase().onPurchasesUpdatedImpl().validatePurchasesWithLanlaRixAPI().onError()"
                                                            );
                                                            localBroadcastManager.sendBroadcast( intent );
                                                        }

                                                        // Errors go on to the caller; for a subscriber from
                                                        // createPurchaseCallback, this shows the retry
                                                        // dialog.
                                                        if (null != callbackSubscriber) callbackSubscriber.onError(error);
                                                    }

                                                    // Works in a fixed order: dismiss the busy dialog if
                                                    // asked, report to the caller, then record the
                                                    // subscription and broadcast success. The caller is
                                                    // therefore told before the success dialog can
                                                    // appear.
                                                    private void handleValidationSuccess(Boolean b) {
                                                        if (LOG5.isDebugEnabled())
                                                            LOG5.d("called with boolean: " + b + ". closeProgressDialog: " + closeProgressDialog, null);
                                                        if ( closeProgressDialog ) {
                                                            Intent intent =
                                                                    new Intent("INTENT_ACTION_IAP_DISMISS_BUSY_DIALOG");
                                                            intent.putExtra(
                                                                    "INTENT_EXTRA_CALLER_DESC",
                                                                    "requestSubscriptionPurchase().onPurchasesUpdatedImpl().validatePurchasesWithLanlaRixAPI().onSuccess()"
                                                            );
                                                            if ( LOG5.isDebugEnabled() ) LOG5.d("dismissing IapProgressDialogFragment ...", null );
                                                            localBroadcastManager.sendBroadcast( intent );
                                                        }
                                                        if (null != callbackSubscriber) {
                                                            if (LOG5.isDebugEnabled())
                                                                LOG5.d("calling callbackSubscriber.onSuccess(" + b + ")...", null);
                                                            // A refused purchase goes to onError, which offers to run it again.
                                                            if ( b ) callbackSubscriber.onSuccess(b);
                                                            else callbackSubscriber.onError(new IllegalStateException("purchase not valid"));
                                                        } else {
                                                            if ( LOG5.isDebugEnabled() ) LOG5.d("not callbackSubscriber set, doing nothing.", null );
                                                        }
                                                        if ( b ) {
                                                            // The boolean from recordSubscription gates both the
                                                            // completed event and the success broadcast. For
                                                            // example, with b true and recordSubscription
                                                            // returning true, the event is tracked and a success
                                                            // broadcast carrying bundleName is sent. With
                                                            // recordSubscription returning false, neither
                                                            // happens and the screen stays open without a
                                                            // success dialog.
                                                            if ( LanlaRixPlayerApplication.getInstance().recordSubscription(artistId) ) {
                                                                LanlaRixPlayerApplication.getInstance().trackEvent(Analytics.Event.paywall_subscribe_flow_completed);
                                                                Intent intent =
                                                                     new Intent("INTENT_ACTION_IAP_SUBSCRIBE_SUCCESS");
                                                                intent.putExtra(
                                                                        "INTENT_EXTRA_IAP_SUBSCRIBE_SUCCESS_BUNDLE_NAME",
                                                                        bundleName);
                                                                // Handled by each visible SubscribeFragment, which
                                                                // shows the success dialog and then broadcasts
                                                                // finish-activity.
                                                                localBroadcastManager.sendBroadcast(intent);
                                                            }
                                                        } else {
                                                            if ( LOG5.isDebugEnabled() ) LOG5.d("purchase not valid, no need to record.", null );
                                                        }
                                                    }
                                                }
                        );
                    } else {
                        // OK arrived with a null or empty list. No busy dialog was requested and
                        // no validation runs; the caller gets false.
                        if (LOG5.isDebugEnabled()) LOG5.w("responseCode was OK but there were no updated purchases to validate", new Throwable());
                        if ( null != callbackSubscriber) {
                            if ( LOG5.isDebugEnabled() ) LOG5.d("callbackSubscriber set, calling observer.onSuccess(false)... Thread: " + Thread.currentThread().getName(), null );
                            callbackSubscriber.onSuccess(false);
                        } else {
                            if ( LOG5.isDebugEnabled() ) LOG5.d("not callbackSubscriber set, doing nothing.", null );

                        }
                    }
                } else {
                    // Already owned: after a short delay, the user is told and offered a support
                    // email.
                    if ( BillingClient.BillingResponse.ITEM_ALREADY_OWNED == responseCode ) {
                        // already owned: tell the user, after a short delay, and offer a support email
                        if ( LOG5.isDebugEnabled() ) LOG5.d("BillingClient.BillingResponse.ITEM_ALREADY_OWNED responseCode, showing 'reload' dialog", null);
                        // Without an activity the user cannot be prompted, so only an error is
                        // logged and callbackSubscriber is never called on this path.
                        if ( null != activitySource.getActivity() ) {
                            PurchaseListener myself = this;
                            // The dialog is posted to the main thread 100 ms later instead of
                            // being shown directly from the billing callback.
                            ColourUtils.postDelayedOnMainThread(() -> this.showItemAlreadyOwnedDialog(activitySource, context, productId, artistId, callbackSubscriber),
                                                   100);
                        } else {
                            if (LOG5.isErrorEnabled())
                                LOG5.e("requestSubscriptionPurchase().onPurchasesUpdatedImpl()",
                                        "called with ITEM_ALREADY_OWNED responseCode (" + responseCode + "), " +
                                        "activitySource.getActivity() returned null so cannot prompt the user",
                                        new Throwable());
                        }
                    } else {
                        // For every code other than OK and ITEM_ALREADY_OWNED, including
                        // USER_CANCELED, callbackSubscriber is never called; the user is told that
                        // nothing was bought. Only USER_CANCELED records the cancelled event.
                        if ( LOG5.isDebugEnabled() ) LOG5.d("called with non-OK responseCode (" + responseCode + "), not calling observer.onSuccess().", null );
                        if ( BillingClient.BillingResponse.USER_CANCELED == responseCode ) {
                            LanlaRixPlayerApplication.getInstance().trackEvent(Analytics.Event.paywall_subscribe_flow_cancelled);
                            Toast.makeText(context, R.string.iap_subscribe_flow_cancelled, Toast.LENGTH_SHORT).show();
                        } else {
                            // Every code other than OK, ITEM_ALREADY_OWNED and USER_CANCELED gets
                            // the generic failed toast, shown with the application context.
                            Toast.makeText(context, R.string.iap_subscribe_flow_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            // Shows an OK button and a support button. OK only closes the dialog. Support queries
            // the purchase history for productId and opens a support email listing those
            // purchases' tokens and order ids. On the first button result the caller gets
            // onSuccess(false), whichever button was pressed.
            private void showItemAlreadyOwnedDialog(ColourUtils.ActivitySource activitySource, Context context, String productId, int artistId, SingleSubscriber<Boolean> callbackSubscriber) {
                GenericRXDialogFragment.Companion.show(((ThemedActivity) activitySource.getActivity()).getSupportFragmentManager(),
                                                          context.getString(R.string.iap_already_owned_dialog_title),
                                                          null,
                                                          context.getString(android.R.string.ok),
                                                          context.getString(R.string.iap_already_owned_dialog__support_button__button)
                                                  )
                        .subscribe(
                        new SingleSubscriber<Integer>() {

                            // Counts onSuccess calls on this subscriber. Only the first call is
                            // acted on; any later call is logged as an error and does not call
                            // callbackSubscriber again.
                            int callCount = 0;

                            @Override
                            public void onSuccess(Integer button) {
                                // Unsubscribes straight away so this subscriber stops receiving
                                // anything further from the dialog.
                                unsubscribe();
                                ++callCount;
                                if ( LOG5.isDebugEnabled() )
                                    LOG5.d("call " + callCount + " - button pressed: " + button, null);
                                if (callCount > 1) {
                                    if ( LOG5.isErrorEnabled() )
                                        LOG5.e("requestSubscriptionPurchase().onPurchasesUpdatedImpl()" +
                                              ".ITEM_ALREADY_OWNED" +
                                              ".GenericRXDialogFragment" +
                                              ".dialogSubscriber", "single called " +
                                                callCount + " times!", new Throwable());
                                } else {
                                    // A null button skips the button handling but still reports
                                    // false to the caller below.
                                    if (null != button) {
                                        if (DialogInterface.BUTTON_POSITIVE == button) {
                                            // user pressed OK button
                                            if ( LOG5.isDebugEnabled() ) LOG5.d("user dismissed already owned dialog", null );
                                        } else if (DialogInterface.BUTTON_NEUTRAL == button) {
                                            // support button

                                            if ( LOG5.isDebugEnabled() ) LOG5.d("user pressed support button", null );

                                            // query purchases for the product, then send a support email with their purchase tokens and order ids

                                            if ( LOG5.isDebugEnabled() ) LOG5.d("subscribing to createSingleToGetPurchasesForProduct(productId: " + productId + ")...", null );

                                            // The email is sent on both outcomes of the query. On
                                            // error, purchases is null, so the email still goes
                                            // out with empty token and order-id fields.
                                            queryPurchasesForProduct(context, productId)
                                                .subscribe(
                                                        new SingleSubscriber<List<Purchase>>() {
                                                            @Override
                                                            public void onSuccess(List<Purchase> purchases) {
                                                                if ( LOG5.isDebugEnabled() ) LOG5.d("called with purchases: " + purchases, null );
                                                                sendSupportEmailWithPurchases(purchases);
                                                            }

                                                            @Override
                                                            public void onError(Throwable error) {
                                                                if ( LOG5.isErrorEnabled() )
                                                                    LOG5.e("requestSubscriptionPurchase().onPurchasesUpdatedImpl()" +
                                                                          ".ITEM_ALREADY_OWNED" +
                                                                          ".GenericRXDialogFragment" +
                                                                          ".dialogSubscriber" +
                                                                          "(neutral)" +
                                                                          ".createSingleToGetPurchasesForProduct" +
                                                                          ".onError", error);
                                                                sendSupportEmailWithPurchases(null);
                                                            }

                                                            // Joins tokens and order ids with " , " between
                                                            // entries: two purchases with tokens a and b give "a
                                                            // , b". A null or empty list leaves both fields as
                                                            // empty strings. If the activity is gone, no email
                                                            // is sent and only an error is logged.
                                                            private void sendSupportEmailWithPurchases(List<Purchase> purchases) {
                                                                ThemedActivity activity = (ThemedActivity) activitySource.getActivity();
                                                                if ( null != activity ) {
                                                                    String purchaseTokens = "";
                                                                    String purchaseOrderIds = "";
                                                                    if ( null != purchases && purchases.size() > 0 ) {
                                                                        StringBuilder purchaseTokensSB = null;
                                                                        StringBuilder purchaseOrderIdsSB = null;
                                                                        for ( Purchase purchase: purchases ) {
                                                                            // The first purchase creates the builder and each
                                                                            // later one is appended after the separator, so
                                                                            // there is never a leading or trailing separator.
                                                                            if ( purchaseTokensSB == null ) purchaseTokensSB = new StringBuilder(purchase.getPurchaseToken());
                                                                            else {
                                                                                purchaseTokensSB.append(" , ");
                                                                                purchaseTokensSB.append(purchase.getPurchaseToken());
                                                                            }
                                                                            String orderId = purchase.getOrderId();
                                                                            if ( purchaseOrderIdsSB == null ) purchaseOrderIdsSB = new StringBuilder(orderId);
                                                                            else {
                                                                                purchaseOrderIdsSB.append(" , ");
                                                                                purchaseOrderIdsSB.append(orderId);
                                                                            }
                                                                        }
                                                                        if ( null != purchaseTokensSB ) purchaseTokens = purchaseTokensSB.toString();
                                                                        if ( null != purchaseOrderIdsSB ) purchaseOrderIds = purchaseOrderIdsSB.toString();
                                                                    }
                                                                    // Fills the named placeholders of the localized
                                                                    // email body with the account email, the product id,
                                                                    // and the joined tokens and order ids.
                                                                    String bodyText =
                                                                            Phrase
                                                                                    .from(
                                                                                            context.getString(
                                                                                                    R.string.iap_payment_already_owned_dialog_support_email__body)
                                                                                    )
                                                                                    .put(
                                                                                            "current_lanlarix_email",
                                                                                            AccountSettings.getEmail(context)
                                                                                    )
                                                                                    .put("purchase_product_id", productId)
                                                                                    .put("purchase_tokens", purchaseTokens)
                                                                                    .put("purchase_order_ids", purchaseOrderIds)
                                                                                    .format()
                                                                                    .toString();

                                                                    // Sends the support email for this artist with the
                                                                    // already-owned subject and the filled body.
                                                                    SettingsActivity.sendSupportEmailForArtistId(activity, artistId, context.getString(R.string.iap_already_owned_support_email__subject), null, bodyText);
                                                                        } else {
                                                                    if (LOG5.isErrorEnabled())
                                                                        LOG5.e("requestSubscriptionPurchase().onPurchasesUpdatedImpl()" +
                                                                              ".ITEM_ALREADY_OWNED" +
                                                                              ".GenericRXDialogFragment" +
                                                                              ".dialogSubscriber" +
                                                                              "(neutral)" +
                                                                              ".createSingleToGetPurchasesForProduct" +
                                                                              ".onSuccess()",
                                                                              "cannot launch support email because " +
                                                                              "ActivitySource returned null: " + activitySource,
                                                                              new Throwable()
                                                                        );
                                                                }
                                                            }
                                                        }
                                                );

                                        } else {
                                            // Any other button, including the negative one, is
                                            // logged only; the caller still gets false below.
                                            if ( LOG5.isErrorEnabled() )
                                            LOG5.e("requestSubscriptionPurchase().onPurchasesUpdatedImpl()" +
                                                  ".ITEM_ALREADY_OWNED" +
                                                  ".GenericRXDialogFragment" +
                                                  ".dialogSubscriber",
                                                          "unexpected dialog button pressed:" +
                                                            " " + button + " not" +
                                                            " Dialog.BUTTON_POSITIVE: " +
                                                            DialogInterface.BUTTON_POSITIVE + " or" +
                                                            " Dialog.BUTTON_NEUTRAL " +
                                                            DialogInterface.BUTTON_NEUTRAL +
                                                            " (Dialog.BUTTON_NEGATIVE is: " +
                                                            DialogInterface.BUTTON_NEGATIVE + ")" );
                                        }
                                    }

                                    // Reached for every first button result, so the caller learns
                                    // that the flow ended without a new purchase.
                                    if ( null != callbackSubscriber ) {
                                        if ( LOG5.isDebugEnabled() ) LOG5.d("callback is set. calling callbackSubscriber.onSuccess(false)...", null );
                                        callbackSubscriber.onSuccess(false);
                                    } else {
                                        if ( LOG5.isDebugEnabled() ) LOG5.d("not callbackSubscriber set, doing nothing.", null );
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable error) {
                                // A dialog error is only logged, and callbackSubscriber is not
                                // called on this path.
                                if ( LOG5.isErrorEnabled() )
                                    LOG5.e("requestSubscriptionPurchase().onPurchasesUpdatedImpl()" +
                                          ".ITEM_ALREADY_OWNED" +
                                          ".GenericRXDialogFragment" +
                                          ".dialogOnError", error);
                            }
                        }
                );
            }
        };
        // The listener is set on the builder before build(). The built client is then stored back
        // into the listener so that onPurchasesUpdated can end the connection after handling a
        // result.
        builder.setListener(purchaseListener);
        BillingClient billingClient = builder.build();
        purchaseListener.billingClient = billingClient;

        // Describes a subscription (SUBS) purchase that uses productId as the SKU.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                        .setSku(productId)
                                                        .setType(BillingClient.SkuType.SUBS)
                                                        .build();
        // startConnection returns before setup completes. The purchase flow is launched only from
        // onBillingSetupFinished, and only when setup reports OK.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                if ( LOG5.isDebugEnabled() ) LOG5.d("called.", null);
                if (BillingClient.BillingResponse.OK == billingResponseCode) {
                    // The billing client is ready.
                    ThemedActivity activity = activitySource.getActivity();
                    if (null != activity) {
                        int billingFlowResponseCode = billingClient.launchBillingFlow(activity, flowParams);
                        if ( LOG5.isDebugEnabled() ) LOG5.d("called launchBillingFlow(flowParams: " + flowParams + "), returned billingFlowResponseCode: " + billingFlowResponseCode + ")", null);
                        // On OK, the connection stays open so that PurchaseListener can end it
                        // after the result. When launching fails, the connection is ended here and
                        // callbackSubscriber is not called.
                        if (BillingClient.BillingResponse.OK == billingFlowResponseCode) {
                            // success.
                            if ( LOG5.isDebugEnabled() ) LOG5.d("billing flow launched ok, purchase listener will notify when done.", null);
                        } else {
                            if ( LOG5.isErrorEnabled() )
                                LOG5.e("requestSubscriptionPurchase().onBillingSetupFinished()", "launchBillingFlow returned not-ok billingFlowResponseCode: " + billingFlowResponseCode + " (DEVELOPER_ERROR: 5)", new Throwable());
                            if ( LOG5.isDebugEnabled() ) LOG5.d("closing billing connection after failing to launch purchase flow...", null);
                            billingClient.endConnection();
                        }
                    } else {
                        if ( LOG5.isErrorEnabled() )
                            LOG5.e("requestSubscriptionPurchase().onBillingSetupFinished()",
                                   " activitySource(" + activitySource + ").getActivity() " +
                                   "returned null can't call launchBillingFlow(). " +
                                   "ActivitySource creator: " + activitySource.getCreatorStackTrace(),
                                   new Throwable());
                    }
                } else {
                    if ( LOG5.isDebugEnabled() ) LOG5.d("billing response code not ok, closing billing connection...", null);
                    // A failed setup ends the connection. The caller's callbackSubscriber is never
                    // called on this path.
                    billingClient.endConnection();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnection is only logged; no reconnect is attempted.
                if ( LOG5.isDebugEnabled() ) LOG5.d("called, closing connection...", null);
            }
        });
    }

    /**
     * Gets the purchase history as a Single and keeps only the entries whose SKU equals productId.
     */
    private static Single<List<Purchase>> queryPurchasesForProduct(Context context, String productId) {
        return InAppPurchaseUtils.Companion.getPurchaseHistorySingle(context)
                            .map( (purchases) -> filterPurchasesByProduct(productId, purchases) );
    }

    /**
     * Returns a new list and leaves the input unchanged. For example, a history with SKUs x, y, x
     * and productId x gives a two-item list in the original order. purchases must be non-null,
     * because the loop dereferences it.
     */
    private static List filterPurchasesByProduct(String productId, List<Purchase> purchases) {
        if ( LOG5.isDebugEnabled() ) LOG5.d("got purchases: " + purchases, null);
        List filteredPurchases = new ArrayList();
        for ( Purchase purchase: purchases ) {
            if ( purchase.getSku().equals(productId) ) filteredPurchases.add(purchase);
        }
        return filteredPurchases;
    }

    /**
     * Base for the purchase listener. onPurchasesUpdated is final, so each result is handled first
     * and the billing connection is then ended at most once. After that, billingClient is null and
     * later results skip the close.
     */
    public static abstract class PurchaseListener implements PurchasesUpdatedListener {
        private BillingClient billingClient;

        @Override
        public final void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
            handlePurchaseResult(responseCode, purchases);
            if ( null != billingClient ) {
                billingClient.endConnection();
                billingClient = null;
            }
        }

        /**
         * Implemented by the anonymous listener in requestSubscriptionPurchase. It runs before
         * endConnection, so the client is still connected while it runs.
         */
        abstract void handlePurchaseResult(int responseCode, List<Purchase> purchases);
    };
}
