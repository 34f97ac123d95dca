package unnamed

import android.content.DialogInterface

/**
 * A [DialogInterface.OnClickListener] which does nothing.
 */
internal object CancelDialogClickListener : DialogInterface.OnClickListener {
    /**
     * Both arguments are ignored, so a click here changes no state.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // do nothing
    }
}
