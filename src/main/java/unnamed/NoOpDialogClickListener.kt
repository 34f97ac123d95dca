package unnamed

import android.content.DialogInterface

/**
 * A [DialogInterface.OnClickListener] which does nothing.
 */
internal object NoOpDialogClickListener : DialogInterface.OnClickListener {
    /**
     * Both arguments are ignored, and a null dialog is accepted.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // do nothing
    }
}
