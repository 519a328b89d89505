/*
 * Runs once the guide grid is first laid out. It focuses the remembered channel row, shows that
 * channel's current programme in the info strip, scrolls both grid and header near the present
 * time, and loads the visible cells. It then marks the guide ready, acts on a deep-link query,
 * starts a background movie audit, and schedules the staggered startup steps and the periodic
 * update tick. The Ref holders and arrays it receives are passed on to GuideActivity's helpers,
 * which share them with the rest of the guide.
 */
package com.renlator.player

import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class GuideFirstLayoutTask(
    val col: LinearLayout,
    val focusRow: Ref.IntRef,
    val chans: List<Channel>,
    val vs: ScrollView,
    val rowH: Int,
    val headH: Int,
    val info: LinearLayout,
    val bar: LinearLayout,
    val activity: GuideActivity,
    val now: Long,
    val gridHsv: HorizontalScrollView,
    val headHsv: HorizontalScrollView,
    val root: LinearLayout,
    val artKey: Ref.ObjectRef<String>,
    val programmeTitle: TextView,
    val programmeTime: TextView,
    val pgFill: View,
    val pgRest: View,
    val pgText: TextView,
    val pgBox: LinearLayout,
    val programmeExtra: TextView,
    val programmeDesc: TextView,
    val programmeRate: TextView,
    val metaToken: Ref.LongRef,
    val artUrl: Ref.ObjectRef<String>,
    val infoArt: ImageView,
    val infoArtPh: TextView,
    val artWidth: Int,
    val artHeight: Int,
    val gridStart: Long,
    val pxPerMs: Float,
    val rendered: BooleanArray,
    val renderedSet: HashSet<Int>,
    val cellFill: Array<(() -> Unit)?>,
    val rows: ArrayList<LinearLayout>,
    val fetchRows: Int,
    val gridEnd: Long
) : Runnable {

    override fun run() {
        // getChildAt gives null for an index past the last row, so nothing is focused then;
        // getOrNull likewise skips the info strip.
        col.getChildAt(focusRow.element)?.requestFocus()
        val cur = chans.getOrNull(focusRow.element)
        if (cur != null) {
            GuideActivity.showCurrent(activity, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, artWidth, artHeight, cur)
        }
        // Keep one row above the focused one visible
        val want = focusRow.element * rowH - rowH
        // Clamped for the first row: with rowH 80, row 0 gives -80 and scrolls to 0, while row 3
        // gives 160.
        vs.scrollTo(0, if (want < 0) 0 else want)
        // A zero row height yields zero visible rows instead of dividing by zero.
        var visibleRows = if (rowH > 0) vs.height / rowH else 0
        if (visibleRows < 0) {
            visibleRows = 0
        }
        Log.i("BooKooGuide", "guide visibleRows≈" + visibleRows + " vsH=" + vs.height + "px rowH=" + rowH + "px headH=" + headH + "px descStripH=" + info.height + "px barH=" + bar.height + "px screenH=" + activity.resources.displayMetrics.heightPixels)
        // Puts the current time 120dp in from the left edge, clamped to 0 near the grid start;
        // header and grid get the same offset so their columns line up.
        var hsx = GuideActivity.x(pxPerMs, gridStart, now) - Net.dp(activity, 120)
        if (hsx < 0) {
            hsx = 0
        }
        gridHsv.scrollTo(hsx, 0)
        headHsv.scrollTo(hsx, 0)
        GuideActivity.fetchVisible(pxPerMs, rowH, fetchRows, artWidth, artHeight, gridStart, gridEnd, pgFill, pgRest, infoArt, pgBox, col, vs, programmeTitle, programmeTime, pgText, programmeExtra, programmeDesc, programmeRate, infoArtPh, activity, rows, renderedSet, chans, metaToken, artKey, artUrl, cellFill, rendered)
        MovieOffer.guideReady = true
        val deep = activity.intent.getStringExtra("query")
        if (deep != null && deep.isNotBlank()) {
            // The extra is removed so this intent's query is acted on only once.
            activity.intent.removeExtra("query")
            root.postDelayed(IdeasTask(activity, 4, deep), 600L)
        }
        Thread(IdeasTask(Producer.instance5, 11, "movie-audit"), "bk-movie-audit").start()
        Log.i("BooKooGuide", "guide_ready_ms=" + (SystemClock.elapsedRealtime() - activity.guideCreateUptime))
        // The home-screen rows hear of the lineup the guide shows.
        root.post(GuideStartupTask(activity, 0))
        // Steps are staggered: rows publish now, warm-up at 300ms, crash notice at 1.5s, guide
        // tick at 2.5s, breaker clear at 10s.
        root.postDelayed(GuideStartupTask(activity, 1), 10000L)
        root.postDelayed(GuideStartupTask(activity, 2), 300L)
        root.postDelayed(GuideStartupTask(activity, 3), 1500L)
        activity.updHandler.postDelayed(activity.updTick, 12000L)
        activity.updHandler.postDelayed(GuideStartupTask(activity, 4), 2500L)
    }
}
