/*
 * A single no-argument callback whose classId picks one of many actions on the shared
 * PlayerActivity: volume steps, the pane menu, the channel picker, the banner, OK-key handling,
 * back, last channel, aspect, pane focus, a mini guide panel and a sleep-timer popup. Some cases
 * are factories that return new helper objects or the current channel. Most cases act on the pane
 * at activity.active, fetched with getOrNull, so an index outside panes gives null and the action
 * is skipped. Cases 0 and 16 to 19 return a value; every other case returns Unit.
 */
package com.renlator.player

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

class PlayerAction(
    private val classId: Int,
    private val activity: PlayerActivity
) : () -> Any?
{
    override fun invoke(): Any?
    {
        var pane: PlayerActivity.Pane?
        var name: String?
        when (classId)
        {
            // Returns the platform AudioManager instead of Unit, so callers of this case use the
            // result.
            0 -> return activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Cases 1 to 3 call vol with +5, -5 and 0. What 0 means is decided inside vol.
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
                // Cases 4 and 8 do the same thing: open the menu for the active pane.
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
                    // A known live ID takes priority over both the local-news page and the
                    // external video player.
                    val liveId = YtChannels.liveId(yt.channel)
                    when
                    {
                        liveId != null -> yt.openLiveExternal(liveId)
                        LocalNews.isLocal(yt.channel) ->
                        {
                            // Any failure to open the station page falls back to a toast. That
                            // includes having no activity to handle VIEW. The toast is also
                            // guarded, so a failure there is swallowed too.
                            try
                            {
                                val station = LocalNews.station(yt.a)
                                yt.a.startActivity(Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(station.url)
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                            catch (e: Throwable)
                            {
                                try { Toast.makeText(yt.a, "No browser on this device", Toast.LENGTH_LONG).show() }
                                catch (e: Throwable) { }
                            }
                        }

                        else -> yt.videoId?.let { YtChannels.openExternal(yt.a, it, yt.startSec) }
                    }
                }
                else if (pane != null && pane.err && pane.channel != null)
                {
                    // dead stream -> retry it
                    name = pane.channel?.let { channelDisplayName(it.name) }
                    Log.i("BooKooAuto", "retry $name")
                    // The branch condition checked just above that channel is not null.
                    pane.play(pane.channel!!)
                }
                else if (pane != null && activity.browseIdx != null && activity.browseFor == pane.channel && activity.banner.visible())
                {
                    // browseIdx is cleared whether or not the target is valid. An index outside
                    // pane.list gives null and falls through to showBanner.
                    val target = pane.list.getOrNull(activity.browseIdx!!)
                    activity.browseIdx = null
                    // Choosing the channel that is already playing only re-shows the banner and
                    // does not restart playback.
                    if (target != null && target != pane.channel)
                    {
                        Log.i("BooKooAuto", "OK on browsed channel -> ${channelDisplayName(target.name)}")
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
                // Cases 12 and 13 shift active by one. Any bounds handling is left to setActive.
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
                // Builds the mini guide panel. It lists guide rows when there are any, otherwise
                // the plain channel list, and does nothing if both are empty.
                val mini: MiniGuide = activity.mini
                val channel: Channel? = activity.panes.getOrNull(activity.active)?.channel
                mini.list = if (Repo.guideRows.isNotEmpty()) Repo.guideRows else Repo.channels
                if (mini.list.isNotEmpty())
                {
                    val root: ViewGroup = mini.a.findViewById<FrameLayout>(android.R.id.content)
                    // An earlier panel is removed first, so repeated presses do not stack panels
                    // on the content view.
                    if (mini.panel != null) root.removeView(mini.panel)
                    // The time is read once and handed to the adapter, so every row is drawn
                    // against the same moment.
                    val now: Long = System.currentTimeMillis()
                    val lv: ListView = ListView(mini.a)
                    lv.divider = null
                    lv.setItemsCanFocus(false)
                    lv.isFocusable = true
                    lv.selector = Net.round(mini.a, -14927268, Net.ACCENT, 8, 2)
                    lv.adapter = MiniGuideAdapter(mini, channel, now)
                    lv.onItemClickListener = MiniGuideItemClickListener(mini)
                    val col: LinearLayout = Net.vbox(mini.a)
                    col.setPadding(Net.dp(mini.a, 8), Net.dp(mini.a, 10), Net.dp(mini.a, 8), Net.dp(mini.a, 10))
                    col.setBackground(GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(-268039662, -1073346030)))
                    val hdr: TextView = Net.label(mini.a, "Mini guide   ·   OK switch   ·   ◀ / Back close", 12f, -7288071)
                    hdr.setPadding(Net.dp(mini.a, 14), 0, 0, Net.dp(mini.a, 6))
                    col.addView(hdr)
                    col.addView(lv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
                    // The panel width is 42% of the screen width, but at least 300dp. For example,
                    // a 1920px-wide screen gives 806px, which is used if 300dp is smaller.
                    val frac: Int = (mini.a.resources.displayMetrics.widthPixels * 0.42f).toInt()
                    val width: Int = if (frac < Net.dp(mini.a, 300)) Net.dp(mini.a, 300) else frac
                    root.addView(col, FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START))
                    mini.panel = col
                    // cur falls back to 0 when the channel is null or not in the list. The list
                    // then starts three rows above it, clamped at 0, so cur 10 shows from row 7.
                    var cur: Int = mini.list.indexOf(channel)
                    if (cur < 0) cur = 0
                    lv.setSelection(if (cur - 3 < 0) 0 else cur - 3)
                    // Focus and selection are deferred with post, so they run after the views just
                    // added have been attached.
                    lv.post(FocusAndSelectRunnable(lv, cur))
                }
                return kotlin.Unit
            }
            15 ->
            {
                activity.showBanner()
                return kotlin.Unit
            }
            // Cases 16 to 18 build helpers that call back into PlayerArgAction: case 0 plays a
            // chosen channel, case 1 shows number-entry text and case 2 tunes a typed number.
            16 -> return MiniGuide(activity, PlayerArgAction(0, activity))
            17 -> return MovieOffer(activity, MovieOfferHandler(activity, 1))
            18 -> return NumberEntry(PlayerArgAction(1, activity), PlayerArgAction(2, activity))
            19 ->
            {
                pane = activity.panes.getOrNull(activity.active)
                // Returns the active pane's channel, or null when there is no such pane or it has
                // no channel.
                return pane?.channel
            }
            20 ->
            {
                val sleepTitle = "\uD83D\uDE34 Sleep timer (${activity.sleepLabel()})"
                // Each value in Settings.SLEEP becomes a popup entry, and 0 is labelled Off.
                // Picking an entry runs PlayerIntAction case 5, which calls setSleep with that
                // minute count.
                val choices = Settings.SLEEP.map { min ->
                    Pair(if (min == 0) "Off" else "$min minutes", PlayerIntAction(activity, min, 5))
                }
                Net.popup(activity, sleepTitle, choices)
                return kotlin.Unit
            }

            21 ->
            {
                // Case 21 does the same as case 11.
                activity.cycleAspect()
                return kotlin.Unit
            }
            else ->
            {
                // Any other classId, including negative ones and 22 or above, calls toList.
                activity.toList()
                return kotlin.Unit
            }
        }
    }
}
