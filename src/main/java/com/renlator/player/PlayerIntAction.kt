/*
 * A no-argument callback that carries an int arg, with classId choosing the action. It can focus a
 * pane and pick a channel, show the banner and stream info for a key code, browse the pane's
 * channel list with up and down, cycle local-news stations with left and right, focus a pane and
 * return to its last channel, or set the sleep timer in minutes. The secondary constructor sets
 * classId to 1. Browsing shares browseIdx, browseFor and lastBrowse with PlayerAction's OK case,
 * which plays the browsed channel.
 */
package com.renlator.player

import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent

class PlayerIntAction(
    private val activity: PlayerActivity,
    private val arg: Int,
    private val classId: Int
) : () -> Any?
{
    constructor(arg: Int, activity: PlayerActivity) : this(activity, arg, 1)

    override fun invoke(): Any?
    {
        var step: Int
        var current: Channel?
        var i: Int
        var pane: PlayerActivity.Pane?
        when (classId)
        {
            0 ->
            {
                activity.setActive(arg)
                activity.pickChannel()
                return kotlin.Unit
            }

            1 ->
            {
                // For KEYCODE_INFO, the first press only shows the banner; a press while it is
                // already visible also opens stream info.
                if (arg == KeyEvent.KEYCODE_INFO && !activity.banner.visible())
                {
                    activity.showBanner()
                    return kotlin.Unit
                }
                activity.showBanner()
                if (arg == KeyEvent.KEYCODE_INFO) activity.streamInfo(activity.panes.getOrNull(activity.active))
                return kotlin.Unit
            }

            2 ->
            {
                // Only DPAD_UP steps backward; any other key code steps forward.
                step = if (arg == KeyEvent.KEYCODE_DPAD_UP) -1 else 1
                pane = activity.panes.getOrNull(activity.active)
                if (pane != null)
                {
                    current = pane.channel
                    if (current != null)
                    {
                        var size: Int = pane.list.size
                        // With zero or one channel there is nothing to browse, so only the banner
                        // is shown.
                        if (size <= 1)
                        {
                            activity.showBanner()
                            return kotlin.Unit
                        }
                        // Browsing restarts from the playing channel's index when the banner is
                        // hidden or the last browse was for a different channel.
                        if (!activity.banner.visible() || activity.browseFor != current) activity.browseIdx = null
                        activity.browseFor = current
                        // step through the pane's list, wrapping at both ends
                        i = (((activity.browseIdx ?: pane.idx) + step) % size + size) % size
                        activity.browseIdx = i
                        activity.lastBrowse = SystemClock.uptimeMillis()
                        // The banner previews the browsed channel without playing it; only OK
                        // plays it.
                        activity.banner.show(pane.list[i], pane.list, "")
                    }
                }
                return kotlin.Unit
            }

            3 ->
            {
                // Only DPAD_RIGHT steps forward; any other key code steps back.
                step = if (arg == KeyEvent.KEYCODE_DPAD_RIGHT) 1 else -1
                pane = activity.panes.getOrNull(activity.active)
                // The log and banner happen only when the pane has a yt and cycleStation returns a
                // non-null value.
                if (pane?.yt?.cycleStation(step) != null)
                {
                    Log.i("BooKooAuto", "local news station -> ${LocalNews.station(activity).name}")
                    activity.showBanner()
                }
                return kotlin.Unit
            }

            4 ->
            {
                activity.setActive(arg)
                activity.lastChannel()
                return kotlin.Unit
            }

            else ->
            {
                // Any classId of 5 or more, as used by the sleep popup, passes the minute count to
                // setSleep with false.
                activity.setSleep(arg, false)
                return kotlin.Unit
            }
        }
    }
}
