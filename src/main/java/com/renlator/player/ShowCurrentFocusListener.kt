/*
 * Reacts to focus on one channel's guide cell. When the cell gains focus, its pending fill action
 * runs. Net.focusFx with a 1.03 factor runs on every change, gain or loss, and
 * GuideActivity.showCurrent then refreshes the info panel for this channel. The panel views, art
 * size and the metaToken, artKey and artUrl holders pass through unchanged for showCurrent to use.
 */
package com.renlator.player

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ShowCurrentFocusListener(private val index: Int, private val channel: Channel, private val cellFill: Array<(() -> Unit)?>, private val activity: GuideActivity, private val artKey: Ref.ObjectRef<String>, private val programmeTitle: TextView, private val programmeTime: TextView, private val pgFill: View, private val pgRest: View, private val pgText: TextView, private val pgBox: LinearLayout, private val programmeExtra: TextView, private val programmeDesc: TextView, private val programmeRate: TextView, private val metaToken: Ref.LongRef, private val artUrl: Ref.ObjectRef<String>, private val infoArt: ImageView, private val infoArtPh: TextView, private val artWidth: Int, private val artHeight: Int) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            // Fill the cell lazily once, on first focus
            val fill = cellFill.getOrNull(index)
            if (fill != null) {
                // Cleared before invoking, so a focus event raised during the fill, or any later
                // focus, finds null and does not run the fill a second time.
                cellFill[index] = null
                fill.invoke()
            }
        }
        Net.focusFx(view, hasFocus, 1.03f)
        if (hasFocus) {
            GuideActivity.showCurrent(activity, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, artWidth, artHeight, channel)
        }
    }
}
