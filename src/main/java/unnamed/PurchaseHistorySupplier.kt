package unnamed

import rx.Single
import rx.functions.Func1

/**
 * A [Func1] which returns the same [Single] whatever its input.
 *
 * @property single the [Single] returned by every call
 */
internal class PurchaseHistorySupplier(private val single: Single<InAppBillingHelper.BillingSummary>) : Func1<Any?, Single<InAppBillingHelper.BillingSummary>> {
    /**
     * The input is ignored, so every upstream value maps to this same Single instance.
     */
    override fun call(t: Any?): Single<InAppBillingHelper.BillingSummary> {
        return single
    }
}
