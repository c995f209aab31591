package net.galvenex.morse

import android.content.DialogInterface

// Click listener that does nothing, used for the dialog's Cancel button
internal object CancelListener : DialogInterface.OnClickListener {
    /**
     * The dialog dismisses itself after a button click, so nothing is needed.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
