package unnamed

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import rx.SingleSubscriber

/**
 * A [PurchaseHistoryResponseListener] which checks the result [responseCode] and if the call was successful,
 * will call [SingleSubscriber.onSuccess] with the list of [Purchase]s, otherwise with `null`.
 */
internal class PurchaseQueryCallback(private val subscriber: SingleSubscriber<in List<Purchase>?>) : PurchaseHistoryResponseListener {
    override fun onPurchaseHistoryResponse(responseCode: Int, purchases: MutableList<Purchase>?) {
        if (InAppBillingHelper.DEBUG_LOG.isDebugEnabled()) {
            StringBuilder("Google Play online returned with purchases, responseCode: ")
                    .append(responseCode).append("... Thread: ").append(Thread.currentThread().name)
        }
        // On failure this emits null rather than an error, so subscribers cannot tell a failed
        // query from a successful one that returned a null list.
        if (responseCode == 0) {
            subscriber.onSuccess(purchases)
        } else {
            // Handle any other error responses.
            subscriber.onSuccess(null)
        }
    }
}
