/*
 * Tests YtView, the web view that plays YouTube, retro, local-news and preview channels, plus the
 * Retro schedule arithmetic. setUp resets app state, points the yt_base and web_base preferences
 * at the "yt" server from Stubs and stores a zip code. Most tests build a PlayerActivity over a
 * small lineup, read what the WebView was given from its shadow, and play the page's part by
 * calling the "Bk" JavaScript interface directly with state, error and endSeg events. Looper
 * idling, including idleFor over simulated minutes, runs whatever those events scheduled.
 */
package com.renlator.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class YtTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The url prefixes yt:ch:, yt:live:, yt: and localnews: are what these fixtures vary; the last
     * non-null argument is the key the dead-channel count is read under later.
     */
    private val upl = Channel("Stub Uploads", "yt:ch:UCstubuploads0000000001", null, "YouTube", null, "yt-upl", null)
    private val liv = Channel("Stub News", "yt:live:UCstubnewslive000000001", null, "YouTube", null, "yt-news", null)
    private val off = Channel("Stub Off Air", "yt:live:UCstuboffair00000000001", null, "YouTube", null, "yt-off", null)
    private val retro = Channel("Retro Toons", "yt:retro-toons", null, "Originals", null, "retro-toons", null)
    private val local = Channel("Local News", "localnews:", null, "News", null, "localnews", null)

    @Before fun setUp() {
        TestReset.run()
        val stub = Stubs.url("yt")
        app.getSharedPreferences("bookoo", Context.MODE_PRIVATE).edit()
            .putString("yt_base", stub).putString("web_base", stub).putString("zip", "15213").commit()
        Retro.app = app // as the guide sets it
        ShadowLog.clear()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun player(ch: Channel): PlayerActivity {
        // The channel under test goes first, so when it is also one of the fixtures indexOf finds
        // that first copy.
        Repo.all = listOf(ch, upl, liv, off, retro, local); Repo.applyLayout()
        val i = Intent(app, PlayerActivity::class.java).putExtra("idx", Repo.channels.indexOf(ch))
        return Robolectric.buildActivity(PlayerActivity::class.java, i).setup().get().also { idle() }
    }
    private fun web(yt: YtView): WebView = yt.web!!
    /** The page the WebView shows: the HTML handed in, or the URL navigated to. */
    private fun page(yt: YtView): String = shadowOf(web(yt)).let {
        // HTML is handed in through loadDataWithBaseURL except in embed or local-news mode, where
        // the view navigates to a URL instead.
        if (yt.embedNow || yt.localMode) it.lastLoadedUrl else it.lastLoadDataWithBaseURL.data
    }
    /**
     * Calling this object directly plays the part of the page's script.
     */
    private fun bk(yt: YtView) = shadowOf(web(yt)).getJavascriptInterface("Bk") as YtView.Bridge
    /**
     * Reads only direct TextView children of the root, joined with "|".
     */
    private fun shown(yt: YtView): String =
        (0 until yt.root.childCount).map { yt.root.getChildAt(it) }.filterIsInstance<TextView>().joinToString("|") { it.text }
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) { assertTrue("timed out: $what", System.currentTimeMillis() < end); Thread.sleep(20); idle() }
    }

    @Test fun freeLineupRetroChannelPlaysFromTheGuide() {
        // A free account on the provider server; among web rows the guide is expected to hold
        // exactly the upload, live, retro and local channels, not the off-air one.
        app.getSharedPreferences("bookoo", Context.MODE_PRIVATE).edit().putString("type", "free").putString("server", Stubs.url("provider")).commit()
        Loader.load(app, true)
        until("guide") { !Repo.xmltvLoading }
        assertEquals(listOf(upl, liv, retro, local).map { it.url }.sorted(), Repo.guideRows.filter { YtChannels.isYt(it) }.map { it.url }.sorted())
        val ch = Repo.guideRows.first { it.url == "yt:retro-toons" }
        val i = Intent(app, PlayerActivity::class.java).putExtra("idx", Repo.channels.indexOf(ch)).putExtra("sid", ch.streamId).putExtra("group", ch.group)
        val t0 = System.currentTimeMillis(); val a = Robolectric.buildActivity(PlayerActivity::class.java, i).setup().get(); idle()
        val yt = a.panes[0].yt; val t1 = System.currentTimeMillis()
        assertEquals(ch, yt.channel)
        // The segment at either timestamp is accepted, since a boundary can pass while the
        // activity is built.
        assertTrue(listOf(t0, t1).any { Retro.now(ch, it)!!.first == yt.rIdx })
        val item = Retro.lineup(ch)!!.segs[yt.rIdx].item
        assertTrue(page(yt).contains(item.file ?: item.mediaUrl ?: "videoId:\"${item.id}\""))
    }

    @Test fun youTubeUploadsPlayTheirLoopAndMoveOn() {
        // Three uploads of 600, 300 and 900 s, stored as durations in bookoo_yt, make an 1800 s
        // loop matching the 1,800,000 ms modulus in pick.
        val lens = listOf("upl00000001" to 600, "upl00000002" to 300, "upl00000003" to 900)
        val e = app.getSharedPreferences("bookoo_yt", Context.MODE_PRIVATE).edit()
        lens.forEach { (id, d) -> e.putInt(id, d) }; e.commit()
        fun pick(t: Long): Pair<String, Int> {
            // pick takes the offset into the loop in seconds, walks the uploads and caps the start
            // at 30 s before the end: 700 s gives the second upload at 100, 890 s gives the second
            // at 270 rather than 290.
            var o = Math.floorMod(t - YtChannels.ANCHOR, 1_800_000L) / 1000
            for ((id, d) in lens) { if (o < d) return id to minOf(o.toInt(), d - 30); o -= d }
            error("past the loop")
        }
        val t0 = System.currentTimeMillis(); val a = player(upl); val t1 = System.currentTimeMillis()
        val yt = a.panes[0].yt
        val p = page(yt)
        assertTrue(p, listOf(pick(t0), pick(t1)).any { (id, s) -> p.contains("videoId:\"$id\"") && p.contains("start:$s,") })
        val first = yt.videoId!!
        val order = lens.map { it.first }
        fun after(id: String) = order[(order.indexOf(id) + 1) % order.size]
        bk(yt).state(0); idle() // ended -> next upload from its start
        assertEquals(after(first), yt.videoId)
        assertTrue(page(yt).contains("start:0,"))
        bk(yt).error(100); idle() // skipped
        assertEquals(after(after(first)), yt.videoId)
        bk(yt).error(150); idle() // counted dead, handed to an outside player
        assertTrue(yt.failed)
        // Error 150 raises the channel's dead count to 1 and starts an activity on the watch URL
        // at 0 s.
        assertEquals(1, app.getSharedPreferences("bookoo_dead", Context.MODE_PRIVATE).getInt("yt-upl", 0))
        assertEquals("https://www.youtube.com/watch?v=${yt.videoId}&t=0s", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun liveYouTubeResolvesItsVideoOrSaysNotLive() {
        // An entry 660 s old holding another id; the test expects it to be replaced with the id
        // the server gives now.
        YtChannels.liveCache["UCstubnewslive000000001"] = Pair(System.currentTimeMillis() - 660_000L, "stale000001")
        val a = player(liv)
        val yt = a.panes[0].yt
        until("live page") { yt.web != null && page(yt).contains("videoId:\"liv00000001\"") } // the stale entry was not used
        assertEquals("liv00000001", YtChannels.liveCache["UCstubnewslive000000001"]!!.second)
        a.panes[0].play(off)
        until("not live") { shown(yt).contains("Stub Off Air isn't live on YouTube right now (error 100)") }
        // An off-air channel is cached with a null id and shows its not-live message.
        assertEquals(null, YtChannels.liveCache["UCstuboffair00000000001"]!!.second)
    }

    @Test fun retroPlaysTheScheduledSegmentWithTipsSkipsAndRestart() {
        val t0 = System.currentTimeMillis(); val a = player(retro); val t1 = System.currentTimeMillis()
        val pane = a.panes[0]; val yt = pane.yt
        val l = Retro.lineup(retro)!!
        val now = listOf(Retro.now(retro, t0)!!, Retro.now(retro, t1)!!).first { it.first == yt.rIdx }
        val seg = l.segs[now.first]
        val p = page(yt)
        // Kind 'y' embeds by videoId, 'e' navigates straight to the file, and other kinds put the
        // media URL into the page.
        when (seg.item.kind) {
            'y' -> assertTrue(p.contains("videoId:\"${seg.item.id}\""))
            'e' -> assertEquals(seg.item.file, p)
            else -> assertTrue(p.contains(seg.item.mediaUrl!!))
        }
        // the next commercial break is logged: the first ad run starting after the current segment
        val breaks = l.segs.indices.filter { l.segs[it].ad && !l.segs[(it + l.segs.size - 1) % l.segs.size].ad }.map { l.segs[it].startMs }
        assertTrue(ShadowLog.getLogsForTag("BooKooYT").any { m -> listOf(t0, t1).any { t ->
            val loop = t - Math.floorMod(t - Retro.ANCHOR, l.loopMs)
            val at = breaks.firstOrNull { it > seg.startMs }?.let { loop + it } ?: (loop + l.loopMs + breaks.first())
            m.msg.endsWith("next commercial break at " + SimpleDateFormat("HH:mm:ss", Locale.US).format(at))
        } })
        // endSeg carries the view's current gen, and the view then moves to the next segment,
        // wrapping after the last.
        bk(yt).state(1); bk(yt).endSeg(yt.gen); idle() // the page reports the segment's end
        assertEquals((now.first + 1) % l.segs.size, yt.rIdx)
        yt.loadSeg(0, 0); bk(yt).state(1); idle()
        assertTrue(shown(yt).contains("You're watching Retro Toons"))
        yt.loadSeg(4, 0); bk(yt).state(1); idle() // the last part of programme A, 400 s long
        // Segment 4 runs from 890 to 1290 s, so after 341 s 59 s remain and the tip names the next
        // programme.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(341))
        assertEquals("Up next: Cartoon B on YouTube", yt.tip.text.toString())
        assertEquals(View.VISIBLE, yt.tip.visibility)
        PaneMenuAction(a, 0, pane, 0).invoke(); idle() // "Start from the beginning" of the block
        assertEquals(0, yt.rIdx)
        yt.loadSeg(5, 0); idle() // the YouTube part refuses to embed
        bk(yt).error(150); idle()
        // Error 150 on the YouTube part records its id in the bad set in bookoo_retro and moves on
        // to segment 6.
        assertTrue(app.getSharedPreferences("bookoo_retro", Context.MODE_PRIVATE).getStringSet("bad", null)!!.contains("ytprog01234"))
        assertEquals(6, yt.rIdx)
        // Seven further errors still skip; the ninth error in the run leaves the view failed with
        // the channel's message.
        repeat(7) { bk(yt).error(-5); idle() }
        assertTrue(!yt.failed) // eight skips
        bk(yt).error(-5); idle()
        assertTrue(yt.failed)
        assertTrue(shown(yt), shown(yt).contains("Retro Toons can't play here right now (error -5)"))
        // a part with nothing to play is passed over for the next one
        val reels = Channel("Retro Reels", "yt:retro-reels", null, "Originals", null, "retro-reels", null)
        val r = player(reels).panes[0].yt
        r.loadSeg(0, 0); idle()
        // Segment 0 of this channel has nothing to play, so loading it lands on segment 1 and its
        // MP4.
        assertEquals(1, r.rIdx)
        assertTrue(page(r).contains("https://archive.example/b.mp4"))
    }

    @Test fun localNewsLoadsRotatesCyclesAndOpensAFailedStation() {
        // The stored index and LocalNews.idx both start at 0, so the station whose URL is checked
        // loads first.
        app.getSharedPreferences("bookoo", Context.MODE_PRIVATE).edit().putString("localNewsIdx", "0").commit()
        LocalNews.idx = 0
        val a = player(local)
        val yt = a.panes[0].yt
        assertEquals("https://localnow.com/", page(yt))
        assertTrue(yt.localMode)
        fun key(k: Int) { a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, k)); a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, k)); idle() }
        key(KeyEvent.KEYCODE_DPAD_LEFT) // wraps to the last of 3 stations
        assertEquals(2, LocalNews.idx)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(0, LocalNews.idx)
        bk(yt).state(1); idle()
        // Once the page reports playing, 15 simulated minutes rotate to the next station and the
        // index is saved as a string.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15)) // scheduled rotation
        assertEquals(1, LocalNews.idx)
        assertEquals("1", app.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getString("localNewsIdx", null))
        bk(yt).error(-1); idle() // a failing station moves on
        assertEquals(2, LocalNews.idx)
        // Two more errors leave the view failed with its message instead of moving on.
        bk(yt).error(-1); idle(); bk(yt).error(-1); idle()
        assertTrue(yt.failed)
        assertTrue(shown(yt).contains("Local News couldn't load here (error -1)"))
        key(KeyEvent.KEYCODE_DPAD_CENTER) // OK opens the station in a browser
        assertEquals(LocalNews.station(a).url, shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun previewTunesYouTubeChannels() {
        Repo.all = listOf(liv, Channel("Plain TV", "http://host/plain.ts", null, "News", null, "7", null)); Repo.applyLayout()
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val pr = Preview(act, 320)
        pr.show(liv, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        assertTrue(pr.yt.previewing)
        until("preview page") { pr.yt.web != null && page(pr.yt).contains("videoId:\"liv00000001\"") }
        assertEquals(liv, pr.yt.channel)
        pr.yt.tune("Plain TV", allowTitle = false) // not a web channel: the view stops
        assertTrue(!pr.yt.active)
    }

    @Test fun scheduleArithmetic() {
        Retro.init(app)
        val l = Retro.lineup(retro)!!
        // programme A cut at 400 and 800 s with the ads in its breaks, then B (450 s), its ad, B, then C
        assertEquals(listOf(0L, 400L, 430L, 830L, 890L, 1290L, 1740L, 1770L, 2220L), l.segs.map { it.startMs / 1000 })
        assertEquals(listOf(false, true, false, true, false, false, true, false, false), l.segs.map { it.ad })
        assertEquals(listOf(0, 0, 0, 0, 0, 1, 1, 1, 2), l.segs.map { it.prog })
        assertEquals(2_820_000L, l.loopMs)
        // 1,300,000 ms is 1300 s after the anchor, and segment 5 starts at 1290 s, so the pair is
        // segment 5 and 10 s into it.
        assertEquals(Pair(5, 10), Retro.now(retro, Retro.ANCHOR + 1_300_000L))
        // Three whole loops drop out; 429.999 s falls in segment 1, from 400 to 430 s, at 29 s
        // with the fraction floored.
        assertEquals(Pair(1, 29), Retro.now(retro, Retro.ANCHOR + 2_820_000L * 3 + 429_999L))
        // One second before the anchor maps to 2819 s of the previous loop, which is 599 s into
        // segment 8 at 2220 s.
        assertEquals(Pair(8, 599), Retro.now(retro, Retro.ANCHOR - 1000L)) // before the anchor wraps back
        // Retro.lineup reflects the order set after the earlier call, and the entry is removed
        // afterwards so later lineups use the default order.
        Ideas.orders["toons"] = "newest" // the episode order picked in the guide's popup
        assertEquals(listOf("emb-c", "ytprog01234", "ad-1", "ytprog01234", "prog-a"), Retro.lineup(retro)!!.segs.map { it.item.id }.take(5))
        Ideas.orders.remove("toons")
    }
}
