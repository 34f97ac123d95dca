/*
 * Dismisses the progress dialog of an IapProgressDialogFragment once requestProductPurchase()
 * finishes. Success and error both take the same path: if the fragment and its dialog are both
 * non-null, the dialog is dismissed. An error is also logged at error level together with its
 * throwable.
 */
package unnamed

import rx.SingleSubscriber

/**
 * A [SingleSubscriber] which waits for the result of requestProductPurchase()
 * and then dismisses the dialog of the [IapProgressDialogFragment].
 *
 * @property fragment the [IapProgressDialogFragment] whose dialog is dismissed
 */
class ProgressDialogSubscriber(private val fragment: IapProgressDialogFragment?) : SingleSubscriber<Boolean?>() {
    override fun onSuccess(value: Boolean?) {
        // The result value does not affect what happens: true, false and null all lead to the same
        // dismissal.
        onProgressResult(value)
    }

    override fun onError(error: Throwable) {
        // A null fragment, or a fragment with no dialog at the moment, means nothing is dismissed.
        // The error is still logged.
        val progressDialog = fragment?.dialog
        if (InAppBillingHelper.DEBUG_LOG.isDebugEnabled()) {
            StringBuilder("closing IapProgressDialogFragment... progressDialog: ").append(progressDialog)
        }
        if (progressDialog != null) {
            progressDialog.dismiss()
        }
        if (InAppBillingHelper.DEBUG_LOG.isErrorEnabled()) {
            InAppBillingHelper.DEBUG_LOG.error("SubscriptionNotAppliedDialogFragment.retry.requestProductPurchase().onError()", "requestProductPurchase() threw error: $error", error)
        }
    }

    private fun onProgressResult(result: Boolean?) {
        if (InAppBillingHelper.DEBUG_LOG.isDebugEnabled()) {
            StringBuilder("requestProductPurchase() returned with result: ").append(result)
        }
        val progressDialog = fragment?.dialog
        if (InAppBillingHelper.DEBUG_LOG.isDebugEnabled()) {
            StringBuilder("closing IapProgressDialogFragment... progressDialog: ").append(progressDialog)
        }
        if (progressDialog != null) {
            progressDialog.dismiss()
        }
    }
}
