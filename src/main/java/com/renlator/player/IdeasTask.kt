/*
 * Runs one of many small jobs as a Runnable, picking the job by kind and casting the payloads a
 * and b to what that job expects. A caller builds it with matching payloads and hands it to a
 * thread or a UI post; a mismatched payload throws ClassCastException when run. Kind 2 loads data
 * and then posts a kind 3 task to the activity's UI thread, which fills the groups screen from the
 * loaded pool.
 */
package com.renlator.player

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import org.json.JSONArray
import org.json.JSONObject

/**
 * One object for many one-shot threads and posts.
 *
 * kinds: 0 ideas-code, 1 yt-bridge, 2 groups-data, 3 groups-build,
 * 4 guide-search-relay, 5 guide-search-show-keyboard, 6 dvd-bounce-step,
 * 7 free-lineup-swap, 8 loading-status, 9 trailer-retune, 10 preview-tune.
 */
class IdeasTask(private val a: Any?, private val kind: Int, private val b: Any?) : Runnable {
    override fun run() {
        @Suppress("UNCHECKED_CAST")
        when (kind) {
            0 -> {
                val json = a as JSONObject?; val activity = b as Activity
                // A null object means no list matched the code.
                if (json == null) { Ideas.toast(activity, "No list with that code"); return }
                val ids = json.optJSONArray("t") ?: JSONArray()
                // The name defaults to "Shared" and is cut to 30 characters; each entry of t
                // becomes one string, and a missing array gives an empty list.
                val res = Ideas.lists + (json.optString("name", "Shared").take(30) to (0 until ids.length()).map { ids.getString(it) })
                Ideas.saveLists(activity, res)
                Ideas.toast(activity, "Got “${json.optString("name")}”. Titles you have in your libraries play on its channel.")
            }
            1 -> YtView.Bridge.armHouse(a as YtView, b as String)
            2 -> {
                val ctx = a as Context?; val activity = b as GroupsActivity
                // Loading failures are ignored, so kind 3 still runs with whatever pool exists.
                try { Bkx.init(ctx!!); if (Repo.all.isEmpty()) Loader.load(ctx, true) } catch (_: Throwable) {}
                val pool = Bkx.pool()
                activity.runOnUiThread(IdeasTask(pool, 3, activity))
            }
            3 -> {
                val pool = a as List<Channel>; val activity = b as GroupsActivity
                val entries = activity.all
                pool.mapTo(entries) { ch ->
                    val key = Layout.key(ch); val grp = Bkx.groupOf(ch)
                    // An entry starts kept unless its key or its group is in the drop sets.
                    GroupsActivity.Entry(key, ch, grp, key !in Bkx.drop && grp !in Bkx.dropGroups)
                }
                // Each group appears once, sorted ignoring case: "b", "A", "b" gives "A", "b".
                activity.groupOrder.addAll(entries.map { it.group }.distinct().sortedBy { it.lowercase() })
                for (g in activity.groupOrder) activity.groupKeep[g] = g !in Bkx.dropGroups
                activity.draw()
                // The last button, labelled by hub, takes focus.
                activity.navRow(
                    "Back" to { activity.back() },
                    "Keep everything" to { activity.swapSection(1) },
                    (if (activity.hub) "Save" else "Next: put them in order  ▸") to { activity.goOrder() },
                ).last().requestFocus()
            }
            4 -> { val gs = a as GuideActivity; val q = b as String; if (!gs.isFinishing) gs.openGuideSearch(q) }
            5 -> { val gs = a as GuideActivity; (gs.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(b as EditText, InputMethodManager.SHOW_IMPLICIT) }
            6 -> { val lay = a as FrameLayout; val tv = b as TextView
                // Travel is clamped to at least 1 so the modulo below never divides by zero when
                // the text is as large as the layout.
                val mx = (lay.width - tv.width).let { if (it < 1) 1 else it }
                val my = (lay.height - tv.height).let { if (it < 1) 1 else it }
                // With step 3 and mx 200, x becomes 411 % 200 = 11.
                GuideExtras.step += 1; tv.translationX = (GuideExtras.step * 137 % mx).toFloat(); tv.translationY = (GuideExtras.step * 89 % my).toFloat() }
            7 -> { val ctx = a as Context; val parsed = b as FreeLineup.Parsed
                // The channel list becomes the free lineup followed by the Pro cache; any failure
                // is dropped.
                try { Repo.all = FreeLineup.forZip(ctx, parsed) + ProSources.cache; Repo.applyLayout(); Loader.channelsListener?.invoke() } catch (_: Throwable) {} }
            8 -> (a as TextView).text = b as String
            9 -> { val act = a as PlayerActivity; val why = b as String
                // The trailer fields are cleared first, so a repeated run finds them null and does
                // nothing.
                val pane = act.trailerPane; val back = act.trailerCh; act.trailerPane = null; act.trailerCh = null
                if (!act.isFinishing && !act.isDestroyed && pane != null && back != null) {
                    // A pause stores the pane and channel for a later retune instead of playing
                    // now.
                    if (why == "pause") act.pendingRetune = pane to back
                    else { act.resumingAfterTrailer = true
                        // finally resets the flag even if play throws.
                        try { pane.play(back) } finally { act.resumingAfterTrailer = false }
                        Log.i("BooKooTrailer", "live resumed on ${channelDisplayName(back.name)} reason=$why (full screen)")
                        act.showTitle() } } }
            10 -> { val host = a as Preview; val ch = b as Channel
                // Stale posts are skipped when the preview's target changed or it is blocked.
                if (host.target == ch && !host.blocked) {
                    if (YtChannels.isYt(ch)) {
                        // The stream player is detached and released before the YouTube view
                        // plays.
                        host.pv.player = null; host.sp?.release(); host.sp = null
                        host.status.text = ""; host.applyVol()
                        if (host.yt.channel != ch) host.yt.play(ch)
                        else Log.i("BooKooPreview", "already on ${channelDisplayName(ch.name)}")
                        host.applyVol()
                    } else {
                        if (host.yt.active) host.yt.stop()
                        // The stream player is created once and reused; error text loses its ERR|
                        // prefix before display.
                        val player = host.sp ?: StreamPlayer(host.a, Settings.previewAudio(host.a)) { msg -> host.status.text = msg.removePrefix("ERR|") }
                            .also { host.sp = it; host.pv.player = it.exo }
                        host.applyVol()
                        if (player.channel != ch) player.play(ch)
                        else Log.i("BooKooPreview", "already on ${channelDisplayName(ch.name)}")
                    } } }
            11 -> { val fn = a as () -> Unit; val threadName = b as String
                // Failures are logged with the thread name and not rethrown.
                try { fn() } catch (t: Throwable) { Log.e("BooKooSafe", "thread '$threadName' failed (contained): $t", t) } }
            12 -> { val tv = a as TextView; val plugin = b as Plugins.Plugin
                tv.text = "✓  ${plugin.name} loaded"; tv.setTextColor(0xFF81C784.toInt()) }
            13 -> Net.add(a as LinearLayout, b as TextView, 4)
            14 -> { val ctx = a as Context?; val activity = b as SourcesActivity
                // push runs on the calling thread; its result or error text is shown on the UI
                // thread.
                val msg = try { ProClient.push(ctx!!) }
                catch (t: Throwable) { t.message ?: "error" }
                activity.runOnUiThread { activity.say(msg) } }
            // Focus goes to the first text view, or to the last view when the list is empty.
            15 -> ((a as ArrayList<TextView>).firstOrNull() ?: (b as List<View>).last()).requestFocus()
            16 -> (a as (Weather.Snapshot) -> Unit)(b as Weather.Snapshot)
            17 -> (a as (Any?) -> Unit)((b as Pair<*, *>).second)
            18 -> (a as (YtVideo) -> Unit)(b as YtVideo)
            else -> { val wv = a as WebView?; if (wv != null) wv.loadUrl("https://localnow.com/channels/epg-local-now-pittsburgh") }
        }
    }
}
