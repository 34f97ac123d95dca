/*
 * Wraps InAppBillingHelper.validatePurchaseReceipt as a Single.OnSubscribe. Each subscription
 * calls it once, with the context, activity source, purchases and position given to the
 * constructor, plus fixed flags and null sku, order id and purchase token. The subscriber itself
 * is handed over, so the Boolean outcome comes from validatePurchaseReceipt, not from this class.
 */
package unnamed

import android.content.Context
import com.android.billingclient.api.Purchase
import rx.Single
import rx.SingleSubscriber

/**
 * A [Single.OnSubscribe] which passes the purchases and the subscriber on to
 * [InAppBillingHelper.validatePurchaseReceipt].
 */
internal class PurchaseValidationAction(private val context: Context,
                                        private val activitySource: ColourUtils.ActivitySource<*>,
                                        private val purchases: List<Purchase>,
                                        private val position: Int) : Single.OnSubscribe<Boolean> {
    /**
     * These flags and nulls are the same for every instance and are passed as they are on each
     * call.
     */
    private val isets = true
    private val ignoreAuth = false
    private val configIsTablet = true
    private val sku: String? = null
    private val orderId: String? = null
    private val purchaseToken: String? = null

    override fun call(singleSubscriber: SingleSubscriber<in Boolean>) {
        // Runs again on every subscription, so subscribing twice validates twice.
        validatePurchases(singleSubscriber)
    }

    private fun validatePurchases(singleSubscriber: SingleSubscriber<in Boolean>) {
        if (InAppBillingHelper.DEBUG_LOG.isDebugEnabled()) {
        }
        // The subscriber is passed straight through; this class never calls onSuccess or onError
        // itself.
        InAppBillingHelper.validatePurchaseReceipt(context, isets, ignoreAuth, configIsTablet, activitySource, purchases, position, sku, orderId, purchaseToken, singleSubscriber)
        if (InAppBillingHelper.DEBUG_LOG.isDebugEnabled()) {
            StringBuilder("called validatePurchasesWithAcmeAPI() async with subscriber: ").append(singleSubscriber)
                    .append('.')
        }
    }
}
