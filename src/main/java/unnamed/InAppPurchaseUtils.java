/*
 * Groups the purchase flow's view models and a small dialog helper. Companion converts a bundle
 * view model to JSON with Gson and back, and forwards receipt validation and purchase history to
 * InAppBillingHelper. GenericRXDialogFragment shows an alert built from argument strings. A
 * Request stores itself in a static map under a new id before showing the fragment. The fragment
 * looks that id up when a button is pressed or the dialog is cancelled, so the result reaches the
 * Request's action and subscriber. Because the map is static and the id lives in the arguments, a
 * pending Request is still found after the fragment is recreated.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Single;
import rx.SingleSubscriber;
import rx.functions.Action1;

/**
 * In-app purchase view models, their JSON form for fragment arguments, and the dialogs of the
 * purchase flow. The billing work itself is done by InAppBillingHelper.
 */
public final class InAppPurchaseUtils {
    public static final Companion Companion = new Companion();
    public static final InAppBillingHelper helper = new InAppBillingHelper();

    private InAppPurchaseUtils() {
    }

    public static final class Companion {
        /**
         * One Gson instance for all calls. Gson serializes fields directly, so the field names are
         * the JSON keys.
         */
        private static final Gson GSON = new Gson();

        private Companion() {
        }

        public String serializeBundle(InAppBundleVM bundle) {
            return GSON.toJson(bundle);
        }

        /**
         * Gson fills fields without running this class's constructor or field initializers, so
         * keys missing from the JSON leave fields such as plans and eligible null.
         */
        public InAppBundleVM deserializeBundle(String json) {
            return GSON.fromJson(json, InAppBundleVM.class);
        }

        /**
         * Boxes the flags and forwards. The subscriber is called on the io thread where
         * InAppBillingHelper receives the server's response.
         */
        public void validatePurchaseReceipt(Context context, boolean isNewPurchase, boolean requireLogin, boolean notifyChanges,
                                            ColourUtils.ActivitySource<ThemedActivity> activitySource, List<Purchase> purchases,
                                            int artistId, String bundleUniqueName, String bundleName, String productId,
                                            SingleSubscriber<? super Boolean> subscriber) {
            InAppBillingHelper.validatePurchaseReceipt(context, isNewPurchase, requireLogin, notifyChanges, activitySource,
                    purchases, artistId, bundleUniqueName, bundleName, productId, subscriber);
        }

        public Single<List<Purchase>> getPurchaseHistorySingle(Context context) {
            return InAppBillingHelper.getPurchaseHistorySingle(context);
        }
    }

    /**
     * A bundle for sale: its plans, and whether the signed-in user is subscribed to it (eligible).
     */
    public static final class InAppBundleVM {
        private Integer id;
        private String uniqueName;
        private String name;
        private String description;
        /**
         * Stays false until setEligible is called; InAppBillingHelper builds bundles without
         * setting it.
         */
        private Boolean eligible = false;
        private List<InAppProductVM> plans = new ArrayList<>();

        public InAppBundleVM(Integer id, String uniqueName, String name, String description, List<InAppProductVM> plans) {
            this.id = id;
            this.uniqueName = uniqueName;
            this.name = name;
            this.description = description;
            this.plans = plans;
        }

        public Integer getId() {
            return id;
        }

        public String getUniqueName() {
            return uniqueName;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public Boolean getEligible() {
            return eligible;
        }

        public void setEligible(boolean eligible) {
            this.eligible = eligible;
        }

        public List<InAppProductVM> getPlans() {
            return plans;
        }

        /**
         * The plan sold through Google Play, or null when the bundle has none.
         */
        public InAppProductVM getPlayStorePlan() {
            // Takes the first plan, which is the first ACTIVE plan with a sku in API order,
            // because the billing helper keeps plan order. Example: plans [monthly, yearly] give
            // monthly.
            return plans != null && !plans.isEmpty() ? plans.get(0) : null;
        }

        @Override
        public String toString() {
            return "InAppBundleVM{uniqueName='" + uniqueName + "', name='" + name + "', eligible=" + eligible + ", plans=" + plans + "}";
        }
    }

    /**
     * A subscription plan of a bundle: its Play sku, price and ISO 8601 periods.
     */
    public static final class InAppProductVM {
        private String sku;
        private String bundleUniqueName;
        private String bundleName;
        private String title;
        private String price;
        private String subscriptionPeriod;
        private String freeTrialPeriod;

        public InAppProductVM(String sku, String bundleUniqueName, String bundleName, String title, String price,
                              String subscriptionPeriod, String freeTrialPeriod) {
            this.sku = sku;
            this.bundleUniqueName = bundleUniqueName;
            this.bundleName = bundleName;
            this.title = title;
            this.price = price;
            this.subscriptionPeriod = subscriptionPeriod;
            this.freeTrialPeriod = freeTrialPeriod;
        }

        public String getSku() {
            return sku;
        }

        public String getBundleUniqueName() {
            return bundleUniqueName;
        }

        public String getBundleName() {
            return bundleName;
        }

        public String getTitle() {
            return title;
        }

        public String getPrice() {
            return price;
        }

        public String getSubscriptionPeriod() {
            return subscriptionPeriod;
        }

        public String getFreeTrialPeriod() {
            return freeTrialPeriod;
        }

        /**
         * A null or empty period both mean no free trial.
         */
        public boolean hasFreeTrial() {
            return freeTrialPeriod != null && !freeTrialPeriod.isEmpty();
        }

        @Override
        public String toString() {
            return "InAppProductVM{sku='" + sku + "', price='" + price + "', subscriptionPeriod='" + subscriptionPeriod + "'}";
        }
    }

    /**
     * A plain message dialog whose closing button is delivered to the requester.
     */
    public static final class GenericRXDialogFragment extends DialogFragment {
        public static final Companion Companion = new Companion();

        /**
         * The request id is kept among the arguments so the fragment can find its Request, even
         * after the fragment is recreated.
         */
        private static final String ARG_REQUEST_ID = "ARG_REQUEST_ID";
        private static final String ARG_TITLE = "ARG_TITLE";
        private static final String ARG_MESSAGE = "ARG_MESSAGE";
        private static final String ARG_POSITIVE = "ARG_POSITIVE";
        private static final String ARG_NEUTRAL = "ARG_NEUTRAL";

        /** Requests waiting for their dialog to close, by request id. */
        private static final Map<Integer, Request> pendingRequests = new HashMap<>();
        /**
         * Pre-incremented in start, so the first id is 1.
         */
        private static int lastRequestId = 0;

        /**
         * Per fragment instance, so a button click followed by a cancel delivers only the first
         * result.
         */
        private boolean delivered = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // requireArguments throws if the fragment was created without the arguments that start
            // sets.
            Bundle args = requireArguments();
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                    .setTitle(args.getString(ARG_TITLE))
                    .setPositiveButton(args.getString(ARG_POSITIVE), this::onButton);
            // Message and neutral button are optional: null leaves them out. The positive button
            // is always added.
            if (args.getString(ARG_MESSAGE) != null) {
                builder.setMessage(args.getString(ARG_MESSAGE));
            }
            if (args.getString(ARG_NEUTRAL) != null) {
                builder.setNeutralButton(args.getString(ARG_NEUTRAL), this::onButton);
            }
            return builder.create();
        }

        private void onButton(DialogInterface dialog, int which) {
            deliver(which);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Back press or an outside touch is reported as BUTTON_NEGATIVE. No negative button is
            // ever added, so callers can tell a cancel from a click.
            deliver(DialogInterface.BUTTON_NEGATIVE);
        }

        private void deliver(int button) {
            if (delivered) {
                return;
            }
            delivered = true;
            // Removing the entry both finds the Request and releases it. If the map lost the entry
            // (for example after the process restarted), nothing is delivered.
            Request request = pendingRequests.remove(requireArguments().getInt(ARG_REQUEST_ID));
            if (request != null) {
                request.deliver(button);
            }
        }

        public static final class Companion {
            private Companion() {
            }

            /**
             * Only builds the arguments; nothing is shown until start or subscribe is called.
             */
            public Request show(FragmentManager fragmentManager, String title, String message, String positiveText,
                                String neutralText) {
                Bundle args = new Bundle();
                args.putString(ARG_TITLE, title);
                args.putString(ARG_MESSAGE, message);
                args.putString(ARG_POSITIVE, positiveText);
                args.putString(ARG_NEUTRAL, neutralText);
                return new Request(fragmentManager, args);
            }

            /**
             * Does nothing when the activity is gone.
             */
            public Request showFromActivity(ColourUtils.ActivitySource<ThemedActivity> activitySource, int titleRes,
                                            int buttonRes) {
                // A missing activity gives a null fragment manager and null strings, and start
                // then returns without showing anything.
                ThemedActivity activity = activitySource.getActivity();
                FragmentManager fragmentManager = activity != null ? activity.getSupportFragmentManager() : null;
                Context context = activity;
                return show(fragmentManager, context != null ? context.getString(titleRes) : null, null,
                        context != null ? context.getString(buttonRes) : null, null);
            }
        }

        /**
         * A dialog to show; start() or subscribe() shows it.
         */
        public static final class Request {
            private final FragmentManager fragmentManager;
            private final Bundle args;
            private Action1<GenericDialogResult> resultAction;
            private SingleSubscriber<Integer> buttonSubscriber;

            Request(FragmentManager fragmentManager, Bundle args) {
                this.fragmentManager = fragmentManager;
                this.args = args;
            }

            public Request onResult(Action1<GenericDialogResult> action) {
                this.resultAction = action;
                return this;
            }

            public Request start() {
                // Showing a fragment after state is saved throws, so the request is dropped
                // instead and never delivers a result.
                if (fragmentManager == null || fragmentManager.isStateSaved()) {
                    return this;
                }
                // The tag includes the id, so each dialog gets its own fragment tag.
                int requestId = ++lastRequestId;
                pendingRequests.put(requestId, this);
                args.putInt(ARG_REQUEST_ID, requestId);
                GenericRXDialogFragment fragment = new GenericRXDialogFragment();
                fragment.setArguments(args);
                fragment.show(fragmentManager, "GenericRXDialogFragment" + requestId);
                return this;
            }

            public Request subscribe(SingleSubscriber<Integer> subscriber) {
                // Set before start so the subscriber is in place before the dialog can report a
                // button.
                this.buttonSubscriber = subscriber;
                return start();
            }

            void deliver(int button) {
                // The action runs first, then the subscriber if it is still subscribed. When both
                // are set, both get the same button.
                if (resultAction != null) {
                    resultAction.call(new GenericDialogResult(button));
                }
                if (buttonSubscriber != null && !buttonSubscriber.isUnsubscribed()) {
                    buttonSubscriber.onSuccess(button);
                }
            }
        }
    }
}
