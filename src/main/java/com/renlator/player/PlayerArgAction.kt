package com.renlator.player

class PlayerArgAction(
    private val classId: Int,
    private val activity: com.renlator.player.PlayerActivity
) : (Any?) -> Any?
{
    override fun invoke(arg: Any?): Any?
    {
        var pane: com.renlator.player.PlayerActivity.Pane?
        var ch: com.renlator.player.Channel?
        when (classId)
        {
            0 ->
            {
                // Throws ClassCastException if the argument is not a Channel.
                ch = arg as com.renlator.player.Channel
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
                // Cancels the pending hide so the typed text stays up. An empty message puts the
                // normal title back.
                activity.title.removeCallbacks(activity.hideTitle)
                activity.title.text = msg
                if (msg.isEmpty()) activity.showTitle()
                return kotlin.Unit
            }

            2 ->
            {
                val n = (arg as Number).toInt()
                // guide numbering first; the plain channel list only when there is no guide
                ch = com.renlator.player.Repo.guideRows.getOrNull(n - 1)
                if (ch == null && com.renlator.player.Repo.guideRows.isEmpty())
                {
                    ch = com.renlator.player.Repo.channels.getOrNull(n - 1)
                }
                if (ch == null)
                {
                    android.widget.Toast.makeText(activity, "No channel $n", android.widget.Toast.LENGTH_SHORT).show()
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
                // The work is handed to runOnUiThread.
                activity.runOnUiThread(com.renlator.player.IdeasTask(activity, 9, reason))
                return kotlin.Unit
            }
        }
    }
}
