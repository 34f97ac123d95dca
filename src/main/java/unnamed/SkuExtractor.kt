package unnamed

import com.android.billingclient.api.Purchase

/**
 * A [Function1] which returns the [Purchase.getSku].
 */
internal object SkuExtractor : (Purchase) -> String {
    /**
     * As a singleton it can be passed as a mapper without allocating.
     */
    override fun invoke(purchase: Purchase): String = purchase.sku
}
