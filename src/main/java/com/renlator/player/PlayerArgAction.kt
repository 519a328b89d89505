/*
 * A one-argument callback whose classId decides how arg is used. It can play a given channel in
 * the active pane, show number-entry text in the title, tune a typed channel number, or queue an
 * IdeasTask with a reason on the UI thread. Each case casts arg to the type it expects, so passing
 * the wrong type throws ClassCastException.
 */
package com.renlator.player

import android.widget.Toast

class PlayerArgAction(
    private val classId: Int,
    private val activity: PlayerActivity
) : (Any?) -> Any?
{
    override fun invoke(arg: Any?): Any?
    {
        var pane: PlayerActivity.Pane?
        var ch: Channel?
        when (classId)
        {
            0 ->
            {
                ch = arg as Channel
                pane = activity.panes.getOrNull(activity.active)
                if (pane != null)
                {
                    pane.play(ch)
                    activity.showTitle()
                }
                return kotlin.Unit
            }

            1 ->
            {
                val msg = arg as String
                // The pending hideTitle is cancelled so the typed digits stay on screen. An empty
                // message hands the title back to showTitle.
                activity.title.removeCallbacks(activity.hideTitle)
                activity.title.text = msg
                if (msg.isEmpty()) activity.showTitle()
                return kotlin.Unit
            }

            2 ->
            {
                val n = (arg as Number).toInt()
                // guide numbering first; the plain channel list only when there is no guide
                ch = Repo.guideRows.getOrNull(n - 1)
                if (ch == null && Repo.guideRows.isEmpty())
                {
                    ch = Repo.channels.getOrNull(n - 1)
                }
                if (ch == null)
                {
                    Toast.makeText(activity, "No channel $n", Toast.LENGTH_SHORT).show()
                }
                else
                {
                    pane = activity.panes.getOrNull(activity.active)
                    if (pane != null)
                    {
                        pane.play(ch)
                        activity.showTitle()
                    }
                }
                return kotlin.Unit
            }

            else ->
            {
                val reason = arg as String
                // The reason is not handled here; it is handed to runOnUiThread as an IdeasTask
                // with id 9.
                activity.runOnUiThread(IdeasTask(activity, 9, reason))
                return kotlin.Unit
            }
        }
    }
}
