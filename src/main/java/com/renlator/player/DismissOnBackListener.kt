/*
 * Closes the given dialog when Back is released and reports that key event as handled.
 */
package com.renlator.player

import android.app.Dialog
import android.content.DialogInterface
import android.view.KeyEvent

class DismissOnBackListener(val dialog: Dialog) : DialogInterface.OnKeyListener {

    override fun onKey(dialogInterface: DialogInterface?, keyCode: Int, keyEvent: KeyEvent): Boolean {
        // Back key released
        if (keyCode != KeyEvent.KEYCODE_BACK || keyEvent.action != KeyEvent.ACTION_UP) {
            // Returning false leaves other keys, and the Back press itself, to the dialog's
            // default handling.
            return false
        }
        dialog.dismiss()
        return true
    }
}
