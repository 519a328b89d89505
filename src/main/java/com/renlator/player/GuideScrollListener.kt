package com.renlator.player

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * All state is fixed at construction and shared with other listeners through the Ref holders and
 * arrays.
 */
class GuideScrollListener(private val scale: Float, private val startRow: Int, private val endRow: Int, private val startCol: Int, private val endCol: Int, private val nowMs: Long, private val slotMs: Long, private val pgFill: View, private val pgRest: View, private val infoArt: ImageView, private val pgBox: LinearLayout, private val col: LinearLayout, private val vs: ScrollView, private val programmeTitle: TextView, private val programmeTime: TextView, private val pgText: TextView, private val programmeExtra: TextView, private val programmeDesc: TextView, private val programmeRate: TextView, private val infoArtPh: TextView, private val activity: GuideActivity, private val rows: ArrayList<*>, private val renderedSet: HashSet<String>, private val chans: List<Channel>, private val metaToken: Ref.LongRef, private val artKey: Ref.ObjectRef<*>, private val artUrl: Ref.ObjectRef<*>, private val cellFill: Array<(() -> Unit)?>, private val rendered: BooleanArray) : View.OnScrollChangeListener {
    override fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // Runs on every scroll change and does not forward the new offsets, so fetchVisible gets
        // only the captured values, including vs and col.
        GuideActivity.`onCreate$fetchVisible`(scale, startRow, endRow, startCol, endCol, nowMs, slotMs, pgFill, pgRest, infoArt, pgBox, col, vs, programmeTitle, programmeTime, pgText, programmeExtra, programmeDesc, programmeRate, infoArtPh, activity, rows, renderedSet, chans, metaToken, artKey, artUrl, cellFill, rendered)
    }
}
