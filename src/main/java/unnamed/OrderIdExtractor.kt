package unnamed

import com.android.billingclient.api.Purchase

/**
 * A [Function1] which returns the [Purchase.getOrderId].
 */
internal object OrderIdExtractor : (Purchase) -> String {
    /**
     * As a singleton it can be passed as a mapper without allocating.
     */
    override fun invoke(purchase: Purchase): String = purchase.orderId
}
