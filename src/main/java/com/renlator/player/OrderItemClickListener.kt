/*
 * Tapping a row picks it, and tapping the picked row again resets picked to -1; the activity then
 * repaints.
 */
package com.renlator.player

import android.view.View
import android.widget.AdapterView

class OrderItemClickListener(
    private val activity: OrderActivity
) : AdapterView.OnItemClickListener {
    override fun onItemClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        activity.picked = if (activity.picked == position) -1 else position
        activity.paint()
    }
}
