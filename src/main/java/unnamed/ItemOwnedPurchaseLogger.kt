package unnamed

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

/**
 * A [PurchasesUpdatedListener] which formats the response code and purchases when debug logging is enabled.
 */
internal object ItemOwnedPurchaseLogger : PurchasesUpdatedListener {
    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        // The message is built only when debug logging is on, and purchases may be null.
        if (InAppBillingHelper.DEBUG_LOG.isDebugEnabled()) {
            StringBuilder("responseCode: ").append(responseCode)
                    .append(" (BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: 7), purchases: ").append(purchases)
        }
    }
}
