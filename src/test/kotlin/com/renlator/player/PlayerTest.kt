/*
 * Robolectric tests that drive PlayerActivity, VodPlayerActivity and the guide-to-player handoff
 * with keys, trigger motion and menus, then check the tuned channel, the player's media URI, the
 * banner text and the stored preferences. Before each test, lineup resets shared state, points the
 * stored source at the Stubs provider and loads the channel list into chs. The player helper
 * builds an activity and lets 400 ms of main-looper time pass, and key waits the same 400 ms
 * before each press, so consecutive zaps clear the debounce. Work that finishes off the main
 * thread, such as stream errors, guide loading and player readiness, is polled by waitFor, which
 * sleeps in real time and advances the looper between checks.
 */
package com.renlator.player

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Filled in lineup; tests index it directly, so it must hold at least three entries.
     */
    private lateinit var chs: List<Channel>

    @Before
    fun lineup() {
        // Clears state left by the previous test before anything is stored or loaded.
        TestReset.run()
        // commit writes synchronously, so the stored source is in place before Loader.load on the
        // next line reads it.
        app.getSharedPreferences("bookoo", 0).edit().putString("type", "xtream").putString("server", Stubs.url("provider"))
            .putString("user", "demo").putString("pass", "demo").commit()
        chs = Loader.load(app, true)
        assertTrue(chs.size >= 3)
        // Reset to false before every test; only the tests that expect a movie offer set it to
        // true.
        MovieOffer.guideReady = false
    }

    /**
     * Runs main-looper tasks that fall due within ms of simulated time; with 0 it runs only what
     * is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Builds and resumes the activity with extras set by i, then lets 400 ms pass so delayed
     * startup work on the main looper runs.
     */
    private fun player(i: Intent.() -> Unit = {}): PlayerActivity {
        val a = Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java).apply(i)).setup().get()
        idle(400)
        return a
    }
    /**
     * Yields the string "null" when no item is loaded, so a comparison fails instead of throwing.
     */
    private fun uri(p: PlayerActivity.Pane) = p.sp.exo.currentMediaItem?.localConfiguration?.uri.toString()
    /** Lets 400 ms pass (past the zap debounce), then presses and releases the key. */
    private fun key(a: android.app.Activity, code: Int) {
        idle(400)
        press(a, code)
    }
    /**
     * Down then up with no clock advance, so a press straight after another still falls inside any
     * debounce window.
     */
    private fun press(a: android.app.Activity, code: Int) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }
    /** Polls (a bounded while) for background work; step ms of the main clock pass between polls. */
    private fun waitFor(step: Long = 0, what: () -> Boolean) {
        var n = 0
        // Up to 200 polls, each a 50 ms real sleep followed by step ms of looper time (about 10 s
        // of wall time); the assert after the loop fails the test if the condition never held.
        while (!what() && n++ < 200) { Thread.sleep(50); idle(step) }
        assertTrue(what())
    }

    /** 1, 7: a channel opens full screen on its stream URL, with title and banner, and is recorded. */
    @Test
    fun opensChannel() {
        val ch = chs[1]
        // Opens the channel by stream id and group rather than by index.
        val a = player { putExtra("sid", ch.streamId); putExtra("group", ch.group) }
        val p = a.panes.single()
        assertEquals(ch, p.channel)
        assertEquals(ch.url, uri(p))
        assertTrue(ch.url.startsWith(Stubs.url("provider") + "/live/"))
        assertEquals(channelDisplayName(ch.name), a.banner.name.text.toString())
        assertEquals(ch.group, a.banner.cat.text.toString())
        val prefs = app.getSharedPreferences("bookoo", 0)
        assertEquals(ch.streamId, prefs.getString("lastSid", null))
        // The opened channel's Layout key heads the newline-separated recents list.
        assertEquals(Layout.key(ch), prefs.getString("recents", "")!!.lines().first())
        // The display name also goes to a second preferences file and to Stats.cur.
        assertEquals(channelDisplayName(ch.name), app.getSharedPreferences("bookoo_free", 0).getString("wd_last", null))
        assertEquals(channelDisplayName(ch.name), Stats.cur)
        // nothing valid: back to the list
        val b = player { putExtra("idx", 9999) }
        // The index is far past the end and no sid is given, so the activity is already finishing
        // after setup and the 400 ms idle.
        assertTrue(b.isFinishing)
    }

    /** 1: a refused stream reports its error in the pane, with the limit hint, and stays on the channel. */
    @Test
    fun streamErrorReachesPane() {
        val a = player { putExtra("idx", 0) }
        val p = a.panes[0]
        // Opens a URL the stub refuses while the pane still holds chs[0]; the last assert checks
        // that the channel stayed put.
        p.sp.open(Stubs.url("provider") + "/live/demo/wrong/101.ts")
        // the player retries a refused request with growing delays before it fails
        waitFor(1000) { p.sp.lastHttp != 0 }
        assertTrue(p.err)
        // The status code is the assert message, so a failure shows which code came back.
        assertTrue(p.sp.lastHttp.toString(), Playback.isLimit(p.sp.lastHttp))
        assertTrue(p.msg.text.toString(), p.msg.text.contains("Server refused"))
        assertEquals(chs[0], p.channel)
    }

    /** Handoff: the guide's preview live on the channel it opens is adopted; one nobody takes expires; one on another channel is released. */
    @Test
    fun handoff() {
        // a server that never answers keeps the preview buffering, as live
        val hang = ServerSocket(0)
        // Keeps the stub's host but swaps in the silent socket's port, so every stream request
        // connects and never gets a reply.
        app.getSharedPreferences("bookoo", 0).edit().putString("server", Stubs.url("provider").substringBeforeLast(':') + ":" + hang.localPort).commit()
        // Builds a guide, lets its preview start, then plays the first guide row; returns the
        // guide and the preview's player so the caller can check who ends up owning it.
        fun guidePlays(): Pair<GuideActivity, StreamPlayer> {
            val g = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
            idle(650) // past the preview's debounce
            val live = g.preview.sp!!
            g.play(g.guideRows[0])
            return g to live
        }
        val (g, live) = guidePlays()
        // Replays the intent the guide started into a real PlayerActivity, which should adopt the
        // preview's player as its pane's player.
        val a = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(g).nextStartedActivity).setup().get()
        assertSame(live, a.panes[0].sp)
        // Once the player is adopted, the handoff slot is empty.
        assertNull(PlayerHandoff.held)
        val unclaimed = guidePlays().second
        // A second guide plays but no player activity is built, so its preview player stays in the
        // slot.
        assertSame(unclaimed, PlayerHandoff.held)
        // Six seconds of looper time let the unclaimed hold expire: that player is released and
        // the slot cleared, while the adopted one keeps running.
        idle(6000)
        assertTrue((unclaimed.exo as ExoPlayer).isReleased)
        assertNull(PlayerHandoff.held)
        assertFalse((live.exo as ExoPlayer).isReleased)
        // A player on chs[0] is put in the slot by hand; the activity opens idx 1, so it does not
        // match and must be released instead of reused.
        val other = StreamPlayer(app, false) {}.apply { play(chs[0]) }
        PlayerHandoff.held = other
        val b = player { putExtra("idx", 1) }
        assertNotSame(other, b.panes[0].sp)
        assertTrue((other.exo as ExoPlayer).isReleased)
    }

    /** 2: channel keys zap with wrap-around; a second zap within 350 ms is dropped. */
    @Test
    fun zapWrapsAndDebounces() {
        val a = player { putExtra("idx", 0) }
        val p = a.panes[0]
        val n = p.list.size
        // Down from index 0 wraps to the last entry; up from there wraps back to 0.
        key(a, KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertEquals(p.list[n - 1], p.channel)
        key(a, KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals(p.list[0], p.channel)
        assertEquals(p.list[0].url, uri(p))
        // After 400 ms, two zaps back to back: the second lands within 350 ms and is dropped, so
        // the pane moves one step only, to index 1.
        idle(400)
        a.zap(1, "t"); a.zap(1, "t")
        assertEquals(p.list[1], p.channel)
        // 0 with nothing typed toggles the last channel
        key(a, KeyEvent.KEYCODE_0)
        assertEquals(p.list[0], p.channel)
        // The last channel is now list[1] again, so a second 0 toggles back to it.
        key(a, KeyEvent.KEYCODE_0)
        assertEquals(p.list[1], p.channel)
    }

    /**
     * Sends one joystick ACTION_MOVE carrying both trigger axes after a 400 ms pause; axis values
     * run from 0 (released) to 1 (fully pulled).
     */
    private fun trig(a: PlayerActivity, lt: Float, rt: Float) {
        idle(400)
        val pp = arrayOf(MotionEvent.PointerProperties().apply { id = 0 })
        val pc = arrayOf(MotionEvent.PointerCoords().apply {
            setAxisValue(MotionEvent.AXIS_LTRIGGER, lt); setAxisValue(MotionEvent.AXIS_RTRIGGER, rt)
        })
        // One pointer and SOURCE_JOYSTICK, so the activity receives it as a gamepad motion event.
        a.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, pp, pc, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0))
    }

    /** 2: the analog triggers zap once per pull; keys map as Profile's hints say. */
    @Test
    fun triggersAndKeyMapping() {
        val a = player { putExtra("idx", 0) }
        val p = a.panes[0]
        // A full right pull zaps up once.
        trig(a, 0f, 1f)
        assertEquals(p.list[1], p.channel)
        // Still held at 0.9 counts as the same pull, so there is no second zap.
        trig(a, 0f, 0.9f)
        assertEquals(p.list[1], p.channel)
        // Releasing to 0 ends the pull; the left trigger then zaps back down.
        trig(a, 0f, 0f); trig(a, 1f, 0f)
        assertEquals(p.list[0], p.channel)
        // Each mapped key is checked from the channel the step before left: PAGE_UP and X zap up,
        // L1 zaps down, LAST_CHANNEL toggles.
        key(a, KeyEvent.KEYCODE_PAGE_UP)
        assertEquals(p.list[1], p.channel)
        key(a, KeyEvent.KEYCODE_BUTTON_L1)
        assertEquals(p.list[0], p.channel)
        key(a, KeyEvent.KEYCODE_BUTTON_X)
        assertEquals(p.list[1], p.channel)
        key(a, KeyEvent.KEYCODE_LAST_CHANNEL)
        assertEquals(p.list[0], p.channel)
        key(a, KeyEvent.KEYCODE_Z)
        // Z cycles aspect from 0 to 1.
        assertEquals(1, a.aspect)
        key(a, KeyEvent.KEYCODE_BUTTON_Y)
        // Y starts the guide for a result rather than finishing the player.
        assertEquals(GuideActivity::class.java.name, shadowOf(a).nextStartedActivityForResult.intent.component!!.className)
    }

    /** 2: digits are collected and committed 1500 ms after the last one. */
    @Test
    fun numberEntryCommits() {
        val a = player { putExtra("idx", 0) }
        key(a, KeyEvent.KEYCODE_3)
        // The title shows the typed digit with a trailing underscore; the channel does not change
        // until the entry commits.
        assertEquals("Channel  3_", a.title.text.toString())
        assertEquals(chs[0], a.panes[0].channel)
        // 1500 ms after the last digit, entry 3 is tuned as rows[2], since numbers are 1-based;
        // rows are the guide rows, or all channels when there are none.
        idle(1500)
        val rows = Repo.guideRows.ifEmpty { Repo.channels }
        assertEquals(rows[2], a.panes[0].channel)
    }

    /** 3: volume keys move the music stream, aspect is persisted, the sleep timer ends playback. */
    @Test
    fun volumeAspectSleep() {
        val a = player { putExtra("idx", 0) }
        val am = app.getSystemService(AudioManager::class.java)
        // Fixes the starting volume so one press has a known result: 5 becomes 6.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        key(a, KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Only the presence of a percent sign is checked; the label is the assert message.
        assertTrue(a.panes[0].volText.text.toString(), a.panes[0].volText.text.contains("%"))
        a.cycleAspect()
        // One cycle from the default stores aspect 1.
        assertEquals(1, app.getSharedPreferences("bookoo", 0).getInt("aspect", 0))
        a.setSleep(15, false)
        // sleepAt is overwritten to test the label alone: 90 s left reads 2 min, so partial
        // minutes round up.
        a.sleepAt = System.currentTimeMillis() + 90_000
        assertEquals("2 min left", a.sleepLabel())
        // A time already 5 s past still reads 1 min.
        a.sleepAt = System.currentTimeMillis() - 5_000
        assertEquals("1 min left", a.sleepLabel())
        // Fifteen minutes of looper time fire the timer set by setSleep(15), which the sleepAt
        // edits did not cancel; the activity finishes and the label returns to Off.
        idle(15 * 60_000L)
        assertTrue(a.isFinishing)
        assertEquals("Off", a.sleepLabel())
    }

    /** 3: Menu opens the pane menu; its stream info lists the audio tracks, FFmpeg and the gain. */
    @Test
    fun paneMenuStreamInfo() {
        val a = player { putExtra("idx", 0) }
        key(a, KeyEvent.KEYCODE_MENU)
        // The pane menu is the latest AlertDialog; items are matched by their exact text, emoji
        // included.
        val menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        val items = menu.items.map { it.toString() }
        assertTrue(items.toString(), "😴 Sleep timer: Off" in items && "← Back to channels" in items)
        menu.clickOnItem(items.indexOf("ℹ Stream / audio info"))
        idle()
        // The info dialog holds one item containing the whole report.
        val info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.single().toString()
        assertTrue(info, info.startsWith("Audio:\n") && info.contains("Decoder: FFmpeg") && info.endsWith("vol 100%"))
    }

    /** 3: OK retries an errored stream, and plays the channel browsed with up/down in the banner. */
    @Test
    fun okKey() {
        val a = player { putExtra("idx", 0) }
        val p = a.panes[0]
        idle(400)
        // err is set by hand so OK takes the retry path, which clears the flag.
        p.err = true
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(p.err)
        a.showBanner()
        // With the banner shown, DOWN only browses: the banner names list[1] while the pane stays
        // on chs[0].
        key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(chs[0], p.channel)
        assertEquals(channelDisplayName(p.list[1].name), a.banner.name.text.toString())
        // With err cleared, OK plays the browsed channel instead of retrying.
        p.err = false
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(p.list[1], p.channel)
    }

    /** 4: the channels key opens the mini guide; a row plays; Back or Left closes it. */
    @Test
    fun miniGuide() {
        val a = player { putExtra("idx", 0) }
        // TV_INPUT opens the mini guide, whose panel has exactly one ListView child.
        key(a, KeyEvent.KEYCODE_TV_INPUT)
        val panel = a.mini.panel!!
        val lv = (0 until panel.childCount).map { panel.getChildAt(it) }.filterIsInstance<ListView>().single()
        // Clicking row 2 tunes mini.list[2] and closes the panel.
        lv.performItemClick(View(a), 2, 2L)
        idle()
        assertNull(a.mini.panel)
        assertEquals(a.mini.list[2], a.panes[0].channel)
        key(a, KeyEvent.KEYCODE_TV_INPUT)
        assertNotNull(a.mini.panel)
        // Back and, below, Left each close the panel without finishing the activity.
        key(a, KeyEvent.KEYCODE_BACK)
        assertNull(a.mini.panel)
        key(a, KeyEvent.KEYCODE_TV_INPUT)
        key(a, KeyEvent.KEYCODE_DPAD_LEFT)
        assertNull(a.mini.panel)
        assertFalse(a.isFinishing)
    }

    /**
     * Waits for any XMLTV load to end, then clears the guide and stores only these programmes
     * under the channel's epgId, which must not be null.
     */
    private fun airing(ch: Channel, vararg p: Programme) {
        waitFor { !Repo.xmltvLoading }
        Repo.clearGuide()
        Repo.putGuide(mapOf(ch.epgId!! to p.toList()))
    }

    /** 5: "Coming up next" shows near the end of a programme. */
    @Test
    fun comingUpNext() {
        val ch = chs.first { it.name == "World News 24" }
        val now = System.currentTimeMillis()
        // Early ends 30 s from now and Late Show follows, so the programme is close to its end
        // when the player opens.
        airing(ch, Programme("Early", now - 3_600_000, now + 30_000), Programme("Late Show", now + 30_000, now + 3_600_000))
        val a = player { putExtra("sid", ch.streamId) }
        assertEquals("\u25B6 Early", a.banner.now.text.toString())
        // Five seconds of looper time let the notice appear; it is looked for only among direct
        // TextView children of the content view.
        idle(5_000)
        val root = a.findViewById<android.view.ViewGroup>(android.R.id.content)
        val texts = (0 until root.childCount).mapNotNull { (root.getChildAt(it) as? android.widget.TextView)?.text?.toString() }
        assertTrue(texts.toString(), "Coming up next\nLate Show" in texts)
    }

    /** 6: a movie on now offers its trailer; the trailer plays full screen and Back returns to live. */
    @Test
    fun movieOffer() {
        // Points trailer lookups at the stub trailer server.
        app.getSharedPreferences("bookoo", 0).edit().putString("trailerBase", Stubs.url("trailers")).commit()
        val ch = chs.first { it.name == "Movie Classics" }
        val now = System.currentTimeMillis()
        // A Movie category, a 110-minute slot and a year in the title.
        airing(ch, Programme("Charade (1963)", now - 600_000, now + 6_000_000, categories = listOf("Movie")))
        MovieOffer.guideReady = true
        val a = player { putExtra("sid", ch.streamId) }
        // The lookup finishes off the main thread; idle then runs whatever it posted.
        waitFor { a.movieOffer.lookupDone }
        idle()
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        val t = a.trailer!!
        assertTrue(t.showing)
        // The trailer page is loaded as data; its markup names a file built from the title and
        // year, lower case and hyphenated.
        assertTrue(shadowOf(t.web).lastLoadDataWithBaseURL.data.contains("charade-1963.m4v"))
        assertEquals(ch, a.trailerCh)
        key(a, KeyEvent.KEYCODE_BACK)
        assertFalse(t.showing)
        // Back closes the trailer, and the pane is still on the live channel's URL.
        assertEquals(ch.url, uri(a.panes[0]))
        assertFalse(a.isFinishing)
    }

    /** 7: Back releases the players and opens the guide on the channel. */
    @Test
    fun backToGuide() {
        val ch = chs[1]
        val a = player { putExtra("idx", 1) }
        // Kept so it can be checked after Back has torn the activity down.
        val exo = a.panes[0].sp.exo
        key(a, KeyEvent.KEYCODE_BACK)
        assertTrue((exo as ExoPlayer).isReleased)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(GuideActivity::class.java.name, next.component!!.className)
        // The guide is told which stream to start on.
        assertEquals(ch.streamId, next.getStringExtra("startupStreamId"))
        assertTrue(a.isFinishing)
    }

    /** 8: the VOD player plays its url with its title; OK pauses, Right seeks; the next episode follows. */
    @Test
    fun vodPlayer() {
        val base = Stubs.url("provider") + "/movie/demo/demo/"
        val eps = listOf(RetroItem("e1", 'v', "Pilot", 600, mediaUrl = base + "1.mp4", show = "Show"),
            RetroItem("e2", 'v', "Second", 600, mediaUrl = base + "2.mp4", show = "Show"))
        // Reflection sets the static items list so the activity finds e2 as the episode after e1
        // in the same show.
        UserSources::class.java.getDeclaredField("items").apply { isAccessible = true }.set(null, eps)
        val a = Robolectric.buildActivity(VodPlayerActivity::class.java, Intent(app, VodPlayerActivity::class.java)
            .putExtra("url", base + "1.mp4").putExtra("title", "Pilot").putExtra("id", "e1")).setup().get()
        // Reads a private field of the activity by reflection.
        fun field(n: String) = VodPlayerActivity::class.java.getDeclaredField(n).apply { isAccessible = true }.get(a)
        val exo = field("exo") as ExoPlayer
        assertEquals(base + "1.mp4", exo.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals(eps[1], field("next"))
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(exo.playWhenReady)
        val at = exo.currentPosition
        // Right seeks 30 s forward from the paused position.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        // the player thread may still play a moment after the pause
        assertTrue(exo.currentPosition - at in 30_000L..31_000L)
        // playNext loads e2; nothing follows it, so next becomes null.
        a.playNext(eps[1])
        assertEquals(base + "2.mp4", exo.currentMediaItem?.localConfiguration?.uri.toString())
        assertNull(field("next"))
        // Playing records the show name in seenTitles.
        assertTrue(app.getSharedPreferences("bookoo", 0).getString("seenTitles", "")!!.contains("Show"))
    }

    /** Movie detection: EPG category and runtime, title year, series and sports markers. */
    @Test
    fun movieDetection() {
        val ch = chs[0]
        // Builds a programme starting at 0 that runs for mins minutes and returns MovieDetect's
        // verdict.
        fun v(t: String, mins: Long, cats: List<String> = emptyList(), c: Channel = ch) =
            MovieDetect.check(c, Programme(t, 0, mins * 60_000, categories = cats)).isMovie
        // Movie category at 120 minutes passes; 30 minutes fails on runtime; a Series category or
        // an SxxEyy marker vetoes it; a year in the title suffices with no category, a plain title
        // does not; a movie-named channel does; a "vs" title reads as sports.
        assertTrue(v("Heat", 120, listOf("Movie")))
        assertFalse(v("Heat", 30, listOf("Movie")))
        assertFalse(v("Heat", 120, listOf("Movie", "Series")))
        assertTrue(v("Heat (1995)", 120))
        assertFalse(v("Heat", 120))
        assertTrue(v("Heat", 120, c = ch.copy(name = "HBO Movies")))
        assertFalse(v("Lakers vs Celtics", 150))
        assertFalse(v("Heat S01E02", 120, listOf("Movie")))
    }

    /**
     * Polls with 100 ms of looper time per check until the player reports STATE_READY.
     */
    private fun ready(sp: StreamPlayer) = waitFor(100) { sp.exo.playbackState == Player.STATE_READY }
    private fun ownSources(sel: String, vararg kv: Pair<String, String>) {
        // Stores the source selection and any extra keys in the second preferences file, then
        // rebuilds UserSources and runs posted work.
        app.getSharedPreferences("bookoo_free", 0).edit().putString("bkx_sel", sel).apply { kv.forEach { (k, v) -> putString(k, v) } }.commit()
        UserSources.forceRebuild(app)
        idle()
    }
    /**
     * A key and JSON card with url, user and pass pointing at the stub provider, for ownSources.
     */
    private val xtCard get() = "bkx_lgxu" to org.json.JSONObject().put("url", Stubs.url("provider")).put("user", "demo").put("pass", "demo").toString()

    /** 12.1, 12.2: the preview of a provider channel with a direct source plays its .m3u8 and its status clears; OK hands that player on to full screen, where it plays on. */
    @Test
    fun hlsPreviewPlaysAndHandsOff() {
        val ch = chs.first { it.name == "Movie Classics" }
        // Opens the guide on that channel's index in Repo.channels.
        val g = Robolectric.buildActivity(GuideActivity::class.java, Intent(app, GuideActivity::class.java).putExtra("idx", Repo.channels.indexOf(ch))).setup().get()
        // 650 ms clears the preview debounce.
        idle(650)
        val live = g.preview.sp!!
        // The preview streams the HLS playlist named by the stream id.
        assertTrue(live.exo.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/${ch.streamId}.m3u8"))
        ready(live)
        assertEquals(View.GONE, g.preview.status.visibility)
        g.play(ch)
        val a = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(g).nextStartedActivity).setup().get()
        assertSame(live, a.panes[0].sp)
        // After the handoff the same player keeps playing: still ready after 3 s, and its position
        // advances.
        val at = live.exo.currentPosition
        idle(3000)
        assertEquals(Player.STATE_READY, live.exo.playbackState)
        waitFor(100) { live.exo.currentPosition > at } // the player thread reports its position in its own time
    }

    /** 12.1: an rtsp:// camera row ends in the player's own error text, not in a crash. */
    @Test
    fun rtspRowShowsPlayerError() {
        // An rtsp URL on the loopback address as a camera source named Door.
        ownSources("cam", "bkx_cam1" to "rtsp://127.0.0.1:9/door", "bkx_cam1_name" to "Door")
        val door = Repo.all.first { it.name == "Door" }
        // Own-source channels are addressed by their Layout key in the sid extra.
        val a = player { putExtra("sid", Layout.key(door)) }
        assertEquals(door, a.panes[0].channel)
        assertTrue(a.panes[0].msg.text.toString(), a.panes[0].msg.text.startsWith("Can't play this channel"))
        assertTrue(a.panes[0].err)
    }

    /** 12.4: the Xtream card's movie is listed in "Mixes and on-demand" and plays in the VOD player. */
    @Test
    fun providerMoviePlaysFromOnDemandList() {
        ownSources("xt", xtCard)
        val s = Robolectric.buildActivity(SourcesActivity::class.java).setup().get()
        // Flattens the view tree depth first, each view before its children.
        fun all(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        all(s.window.decorView).filterIsInstance<android.widget.Button>().first { it.text == "Mixes and on-demand" }.performClick()
        val list = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        list.clickOnItem(list.items.map { it.toString() }.indexOf("▶ The Quiet Harbor (1958)"))
        val i = shadowOf(s).nextStartedActivity
        // The started intent carries the provider's movie URL for item 1.
        assertEquals(Stubs.url("provider") + "/movie/demo/demo/1.mp4", i.getStringExtra("url"))
        val v = Robolectric.buildActivity(VodPlayerActivity::class.java, i).setup().get()
        val exo = VodPlayerActivity::class.java.getDeclaredField("exo").apply { isAccessible = true }.get(v) as ExoPlayer
        waitFor(100) { exo.playbackState == Player.STATE_READY }
        // The duration is compared with 90 000 ms within a 1000 ms tolerance.
        assertEquals(90_000.0, exo.duration.toDouble(), 1000.0)
    }

    /** 12.3, 12.4: a podcast's episodes and a provider series' episodes play one after another, with the countdown before each move. */
    @Test
    fun episodesPlayOnWithCountdown() {
        // Two sources at once, the Xtream card and a podcast feed; each named show is expected to
        // have three episodes.
        ownSources("xt,pod", xtCard, "bkx_pod1" to Stubs.url("feeds") + "/podcast.xml")
        for (show in listOf("Packet Street", "Stub Talk")) {
            val eps = UserSources.allItems().filter { it.show == show }
            assertEquals(3, eps.size)
            val a = Robolectric.buildActivity(VodPlayerActivity::class.java, Intent(app, VodPlayerActivity::class.java)
                .putExtra("url", eps[0].mediaUrl).putExtra("title", eps[0].title).putExtra("id", eps[0].id)).setup().get()
            fun field(n: String) = VodPlayerActivity::class.java.getDeclaredField(n).apply { isAccessible = true }.get(a)
            val exo = field("exo") as ExoPlayer
            val cd = field("cd") as android.widget.TextView
            // For each later episode, the countdown appears naming it, the player moves to its
            // URL, and the countdown hides again.
            for (next in eps.drop(1)) {
                waitFor(1000) { cd.visibility == View.VISIBLE }
                assertTrue(cd.text.toString(), cd.text.startsWith("Next: ${next.title}  ("))
                waitFor(1000) { exo.currentMediaItem?.localConfiguration?.uri.toString() == next.mediaUrl }
                assertEquals(View.GONE, cd.visibility)
            }
            // After the last episode is loaded and ready, there is no next one.
            waitFor(100) { exo.playbackState == Player.STATE_READY }
            assertNull(field("next"))
        }
    }

    /** 12.5: a film that starts on the tuned channel while the player is open is offered. */
    @Test
    fun filmStartingWhileWatchingIsOffered() {
        val ch = chs.first { it.name == "World News 24" }
        val now = System.currentTimeMillis()
        // World Report ends 1.5 s from now and the film starts then, so it begins while the player
        // is open.
        airing(ch, Programme("World Report", now - 600_000, now + 1500), Programme("Charade (1963)", now + 1500, now + 6_000_000, categories = listOf("Movie")))
        MovieOffer.guideReady = true
        val a = player { putExtra("sid", ch.streamId) }
        // The offer's private root view is read by reflection.
        val root = MovieOffer::class.java.getDeclaredField("root").apply { isAccessible = true }.get(a.movieOffer) as View
        // Hidden at first, since the film has not started yet.
        assertEquals(View.GONE, root.visibility)
        waitFor(100) { root.visibility == View.VISIBLE }
        // offered records entries whose text ends in "|" and the title.
        assertTrue(MovieOffer.offered.any { it.toString().endsWith("|Charade (1963)") })
    }
}
