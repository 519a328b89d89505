/*
 * Forwards each scroll change of the guide to GuideActivity.fetchVisible, passing the grid
 * geometry, views and state captured at construction rather than the scroll offsets. The Ref
 * holders, sets and arrays are held by reference, so whatever fetchVisible writes into metaToken,
 * artKey, artUrl, cellFill, rendered or renderedSet is seen by every other holder of the same
 * objects.
 */
package com.renlator.player

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class GuideScrollListener(private val pxPerMs: Float, private val rowH: Int, private val fetchRows: Int, private val artWidth: Int, private val artHeight: Int, private val gridStart: Long, private val gridEnd: Long, private val pgFill: View, private val pgRest: View, private val infoArt: ImageView, private val pgBox: LinearLayout, private val col: LinearLayout, private val vs: ScrollView, private val programmeTitle: TextView, private val programmeTime: TextView, private val pgText: TextView, private val programmeExtra: TextView, private val programmeDesc: TextView, private val programmeRate: TextView, private val infoArtPh: TextView, private val activity: GuideActivity, private val rows: ArrayList<LinearLayout>, private val renderedSet: HashSet<Int>, private val chans: List<Channel>, private val metaToken: Ref.LongRef, private val artKey: Ref.ObjectRef<String>, private val artUrl: Ref.ObjectRef<String>, private val cellFill: Array<(() -> Unit)?>, private val rendered: BooleanArray) : View.OnScrollChangeListener {
    override fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // The scrollX and scrollY arguments are dropped, so any position fetchVisible needs must
        // come from the views it receives, such as vs.
        GuideActivity.fetchVisible(pxPerMs, rowH, fetchRows, artWidth, artHeight, gridStart, gridEnd, pgFill, pgRest, infoArt, pgBox, col, vs, programmeTitle, programmeTime, pgText, programmeExtra, programmeDesc, programmeRate, infoArtPh, activity, rows, renderedSet, chans, metaToken, artKey, artUrl, cellFill, rendered)
    }
}
