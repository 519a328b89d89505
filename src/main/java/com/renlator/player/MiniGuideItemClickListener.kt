/*
 * Handles a row tap: detaches the guide panel from its parent, clears it, then passes the picked
 * channel to onPick.
 */
package com.renlator.player

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

internal class MiniGuideItemClickListener(
    private val guide: MiniGuide
) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val ch = guide.list[position]
        guide.panel?.let { (it.parent as? ViewGroup)?.removeView(it) }
        guide.panel = null
        guide.onPick(ch)
    }
}
