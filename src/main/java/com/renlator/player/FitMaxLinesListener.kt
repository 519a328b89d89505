/*
 * On each layout change, sets a TextView's maxLines to the number of whole lines its new height
 * holds, never below one.
 */
package com.renlator.player

import android.view.View
import android.widget.TextView

class FitMaxLinesListener : View.OnLayoutChangeListener {

    override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        val v = view as TextView
        // Fit as many lines as the new height allows
        val lineHeight = v.lineHeight
        // Integer division rounds down, so a 100px view with 36px lines gets 2; a line height
        // below 1 is treated as 1.
        var newMax = (bottom - top) / (if (lineHeight < 1) 1 else lineHeight)
        if (newMax < 1) {
            newMax = 1
        }
        if (v.maxLines != newMax) {
            v.post(MaxLinesRunnable(v, newMax))
        }
    }
}
