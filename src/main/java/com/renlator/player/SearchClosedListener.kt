/*
 * Logs a line under the guide tag each time the dialog it is attached to is dismissed.
 */
package com.renlator.player

import android.content.DialogInterface
import android.util.Log

class SearchClosedListener : DialogInterface.OnDismissListener {

    override fun onDismiss(dialogInterface: DialogInterface?) {
        Log.i("BooKooGuide", "search closed")
    }
}
