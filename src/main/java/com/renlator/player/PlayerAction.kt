package com.renlator.player

/**
 * Runs one player action chosen by classId. Ids 0 and 16 to 19 return a value; every other id
 * returns Unit. Any id not listed, including negatives, falls to toList().
 */
class PlayerAction(
    private val classId: Int,
    private val activity: com.renlator.player.PlayerActivity
) : () -> Any?
{
    override fun invoke(): Any?
    {
        var pane: com.renlator.player.PlayerActivity.Pane?
        var name: String?
        when (classId)
        {
            // Id 0 returns the AudioManager itself rather than performing an action.
            0 -> return activity.getSystemService(android.content.Context.AUDIO_SERVICE) as android.media.AudioManager
            1 ->
            {
                activity.vol(5)
                return kotlin.Unit
            }
            2 ->
            {
                activity.vol(-5)
                return kotlin.Unit
            }
            3 ->
            {
                activity.vol(0)
                return kotlin.Unit
            }
            4 ->
            {
                // getOrNull makes this a no-op when active is outside the pane list.
                pane = activity.panes.getOrNull(activity.active)
                if (pane != null) activity.paneMenu(pane)
                return kotlin.Unit
            }
            5 ->
            {
                activity.pickChannel()
                return kotlin.Unit
            }
            6 ->
            {
                activity.showBanner()
                return kotlin.Unit
            }
            7 ->
            {
                pane = activity.panes.getOrNull(activity.active)
                val yt = pane?.yt

                // OK key, first match wins:
                //   1. embedded YouTube that failed -> its live stream, the local news
                //      station page in a browser, or the video in an outside player
                //   2. errored stream -> retry it in the pane
                //   3. banner browsing another channel -> play that channel
                //   4. otherwise the channel picker, or the banner if it is hidden
                if (pane != null && yt != null && yt.failed)
                {
                    // A live stream id wins over the local news check, so a channel with both
                    // opens the live stream.
                    val liveId = com.renlator.player.YtChannels.liveId(yt.channel)
                    when
                    {
                        liveId != null -> yt.openLiveExternal(liveId)
                        com.renlator.player.LocalNews.isLocal(yt.channel) ->
                        {
                            try
                            {
                                // The catch covers the station lookup as well as startActivity, so
                                // either failing ends in the toast.
                                val station = com.renlator.player.LocalNews.station(yt.a)
                                yt.a.startActivity(android.content.Intent(
                                    android.content.Intent.ACTION_VIEW,
                                    android.net.Uri.parse(station.url)
                                ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                            catch (e: Throwable)
                            {
                                // Even the toast may fail; that is swallowed so nothing escapes
                                // the key handler.
                                try { android.widget.Toast.makeText(yt.a, "No browser on this device", android.widget.Toast.LENGTH_LONG).show() }
                                catch (e: Throwable) { }
                            }
                        }

                        else -> yt.videoId?.let { com.renlator.player.YtChannels.openExternal(yt.a, it, yt.startSec) }
                    }
                }
                else if (pane != null && pane.err && pane.channel != null)
                {
                    // dead stream -> retry it
                    name = pane.channel?.let { com.renlator.player.channelDisplayName(it.name) }
                    android.util.Log.i("BooKooAuto", "retry $name")
                    // The branch condition already required pane.channel to be non-null.
                    pane.play(pane.channel!!)
                }
                else if (pane != null && activity.browseIdx != null && activity.browseFor == pane.channel && activity.banner.visible())
                {
                    val target = pane.list.getOrNull(activity.browseIdx!!)
                    // The browse position is cleared before anything else, so the next OK starts
                    // fresh even when the target is missing.
                    activity.browseIdx = null
                    // Browsing back onto the channel already playing does not restart it; only the
                    // banner is shown again.
                    if (target != null && target != pane.channel)
                    {
                        android.util.Log.i("BooKooAuto", "OK on browsed channel -> ${com.renlator.player.channelDisplayName(target.name)}")
                        pane.play(target)
                        activity.showTitle()
                        return kotlin.Unit
                    }
                    activity.showBanner()
                }
                // a banner that is not set up yet counts as showing
                else if (try { activity.banner.visible() } catch (e: UninitializedPropertyAccessException) { true }) activity.pickChannel()
                else activity.showBanner()
                return kotlin.Unit
            }

            8 ->
            {
                pane = activity.panes.getOrNull(activity.active)
                if (pane != null) activity.paneMenu(pane)
                return kotlin.Unit
            }
            9 ->
            {
                activity.backAction()
                return kotlin.Unit
            }
            10 ->
            {
                activity.lastChannel()
                return kotlin.Unit
            }
            11 ->
            {
                activity.cycleAspect()
                return kotlin.Unit
            }
            12 ->
            {
                activity.setActive(activity.active - 1)
                return kotlin.Unit
            }
            13 ->
            {
                activity.setActive(activity.active + 1)
                return kotlin.Unit
            }
            14 ->
            {
                val mini: com.renlator.player.MiniGuide = activity.mini
                val channel: com.renlator.player.Channel? = activity.panes.getOrNull(activity.active)?.channel
                // Guide rows take precedence; the plain channel list is used only when there are
                // none. If both are empty, no panel is built.
                mini.list = if (com.renlator.player.Repo.guideRows.isNotEmpty()) com.renlator.player.Repo.guideRows else com.renlator.player.Repo.channels
                if (mini.list.isNotEmpty())
                {
                    var root: android.view.ViewGroup = mini.a.findViewById<android.widget.FrameLayout>(android.R.id.content)
                    // Removes any earlier panel so repeated opens never stack two guides.
                    if (mini.panel != null) root.removeView(mini.panel)
                    var now: Long = System.currentTimeMillis()
                    var lv: android.widget.ListView = android.widget.ListView(mini.a)
                    lv.divider = null
                    lv.setItemsCanFocus(false)
                    lv.isFocusable = true
                    lv.selector = com.renlator.player.Net.round(mini.a, -14927268, -11549705, 8, 2)
                    lv.adapter = com.renlator.player.MiniGuideAdapter(mini, channel, now)
                    lv.onItemClickListener = com.renlator.player.MiniGuideItemClickListener(mini)
                    val col: android.widget.LinearLayout = com.renlator.player.Net.vbox(mini.a)
                    col.setPadding(com.renlator.player.Net.dp(mini.a, 8), com.renlator.player.Net.dp(mini.a, 10), com.renlator.player.Net.dp(mini.a, 8), com.renlator.player.Net.dp(mini.a, 10))
                    col.setBackground(android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(-268039662, -1073346030)))
                    val hdr: android.widget.TextView = com.renlator.player.Net.label(mini.a, "Mini guide   ·   OK switch   ·   ◀ / Back close", 12f, -7288071)
                    hdr.setPadding(com.renlator.player.Net.dp(mini.a, 14), 0, 0, com.renlator.player.Net.dp(mini.a, 6))
                    col.addView(hdr)
                    col.addView(lv, android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
                    // Width is 42% of the screen but never under 300dp. For example, 1920px wide
                    // gives 806px.
                    var frac: Int = (mini.a.resources.displayMetrics.widthPixels * 0.42f).toInt()
                    var width: Int = if (frac < com.renlator.player.Net.dp(mini.a, 300)) com.renlator.player.Net.dp(mini.a, 300) else frac
                    root.addView(col, android.widget.FrameLayout.LayoutParams(width, android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.view.Gravity.START))
                    mini.panel = col
                    // A null channel, or one missing from the list, starts at row 0.
                    var cur: Int = mini.list.indexOf(channel)
                    if (cur < 0) cur = 0
                    // Puts the current channel three rows down from the top. cur=10 selects row 7;
                    // cur=2 clamps to 0.
                    lv.setSelection(if (cur - 3 < 0) 0 else cur - 3)
                    // The final scroll is posted so it runs after the ListView has been laid out.
                    lv.post(com.renlator.player.FocusAndSelectRunnable(lv, cur))
                }
                return kotlin.Unit
            }
            15 ->
            {
                activity.showBanner()
                return kotlin.Unit
            }
            16 -> return com.renlator.player.MiniGuide(activity, com.renlator.player.PlayerArgAction(0, activity))
            17 -> return com.renlator.player.MovieOffer(activity, com.renlator.player.MovieOfferHandler(activity, 1))
            18 -> return com.renlator.player.NumberEntry(com.renlator.player.PlayerArgAction(1, activity), com.renlator.player.PlayerArgAction(2, activity))
            19 ->
            {
                pane = activity.panes.getOrNull(activity.active)
                // Null when there is no active pane or it has no channel.
                return pane?.channel
            }
            20 ->
            {
                val sleepTitle = "\uD83D\uDE34 Sleep timer (${activity.sleepLabel()})"
                // A SLEEP entry of 0 is labelled "Off". Each choice calls setSleep with that value
                // through PaneMenuLambda id 5.
                val choices = com.renlator.player.Settings.SLEEP.map { min ->
                    Pair(if (min == 0) "Off" else "$min minutes", com.renlator.player.PlayerIntAction(activity, min, 5))
                }
                com.renlator.player.Net.popup(activity, sleepTitle, choices)
                return kotlin.Unit
            }

            21 ->
            {
                activity.cycleAspect()
                return kotlin.Unit
            }
            else ->
            {
                activity.toList()
                return kotlin.Unit
            }
        }
    }
}
