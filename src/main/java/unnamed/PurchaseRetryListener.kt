package unnamed

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import rx.SingleSubscriber

/**
 * A [BillingClientStateListener] that calls [SingleSubscriber.onSuccess] with the [BillingClient]
 * when the billing setup finishes, whatever the response code, and with `null` when the service disconnects.
 */
class PurchaseRetryListener(private val subscriber: SingleSubscriber<in Any?>,
                            private val billingClient: BillingClient) : BillingClientStateListener {
    /**
     * The response code is ignored, so a failed setup still emits the client and subscribers must
     * check readiness themselves.
     */
    override fun onBillingSetupFinished(responseCode: Int) {
        subscriber.onSuccess(billingClient)
    }

    /**
     * A disconnect emits null rather than an error, so subscribers must handle a null client.
     */
    override fun onBillingServiceDisconnected() {
        subscriber.onSuccess(null)
    }

}
