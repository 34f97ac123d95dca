/*
 * Turns the callback from billingClient.queryPurchaseHistoryAsync() into a single Rx outcome for
 * one SingleSubscriber. A response code of 0 passes the purchase list, which may be null, to
 * onSuccess. Any other code goes to onError with a Throwable whose message names the code. Only
 * one of the two is called per response.
 */
package unnamed

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import rx.SingleSubscriber

/**
 * A [PurchaseHistoryResponseListener] which checks the result [responseCode] and if the call was successful,
 * will call [SingleSubscriber.onSuccess] with the list of [Purchase]s, otherwise will call [SingleSubscriber.onError].
 */
internal class PurchaseHistoryCallback(private val subscriber: SingleSubscriber<in List<Purchase>?>) : PurchaseHistoryResponseListener {
    override fun onPurchaseHistoryResponse(responseCode: Int, purchases: MutableList<Purchase>?) {
        // response code 0 is OK
        if (responseCode == 0) {
            if (InAppBillingHelper.DEBUG_LOG.isDebugEnabled()) {
                StringBuilder("billingClient.queryPurchaseHistoryAsync() returned responseCode '").append(responseCode)
                        .append("' and purchasesList: '").append(purchases).append('\'')
            }
            if (InAppBillingHelper.DEBUG_LOG.isDebugEnabled()) {
                StringBuilder("passing purchasesList to singleSubscriber '").append(subscriber).append("'...")
            }
            // A null purchases list is passed on as it is, so subscribers must handle null as well
            // as an empty list.
            subscriber.onSuccess(purchases)
        } else {
            if (InAppBillingHelper.DEBUG_LOG.isErrorEnabled()) {
                // A fresh Throwable is created only so the error log records the stack at the
                // callback. It is not the one given to the subscriber.
                InAppBillingHelper.DEBUG_LOG.error("createPurchaseHistoryAsyncSingle().onSubscribe()", "billingClient.queryPurchaseHistoryAsync() returned responseCode '$responseCode'", Throwable())
            }
            // Any non-zero code fails here, for example 7, which gives the message "...returned
            // responseCode '7'".
            subscriber.onError(Throwable("billingClient.queryPurchaseHistoryAsync() returned responseCode '$responseCode'"))
        }
    }

}
