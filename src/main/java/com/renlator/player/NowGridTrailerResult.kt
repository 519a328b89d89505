/*
 * Applies a trailer lookup result to the grid, dropping it when the activity is finishing or its
 * selection no longer matches the captured sel.
 */
package com.renlator.player

import android.widget.GridView

/** Plays a looked-up trailer in the grid, unless the selection has moved on meanwhile. */
class NowGridTrailerResult(
    private val activity: NowGridActivity,
    private val sel: Int,
    private val url: String?,
    private val verdict: MovieDetect.Verdict,
    private val grid: GridView
) : Runnable {

    override fun run() {
        if (activity.isFinishing || activity.sel != sel) return
        val url = url ?: return
        val youtubeId = Net.youtubeId(url)
        // The overlay is created on first use and stored on the activity, so later results reuse
        // it; its callback refocuses the grid.
        val trailer = activity.trailer ?: TrailerOverlay(activity) { grid.requestFocus() }
            .also { activity.trailer = it }
        val title = verdict.title
        if (youtubeId != null) {
            trailer.play(youtubeId, title, false)
        } else if (url.startsWith("https://")) {
            trailer.play(url, title, true)
        }
    }
}
