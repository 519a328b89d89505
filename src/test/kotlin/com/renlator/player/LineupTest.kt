/*
 * Robolectric tests of the lineup path without the guide screen. They cover Loader.load for the
 * xtream, m3u and free sources against the provider stub, the XMLTV guide that follows,
 * ChannelsProvider queries, the home-screen widget, Filters and Layout applied to hand-built
 * channel lists, and GuideData's XMLTV parser. Each test first resets shared state and then
 * re-reads Layout and Filters from preferences. A source is saved to preferences with commit()
 * before Loader.load reads it.
 */
package com.renlator.player

import android.appwidget.AppWidgetManager
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.renlator.bktvx.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class LineupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val base get() = Stubs.url("provider")

    @Before
    fun reset() {
        TestReset.run()
        // Layout and Filters are re-read after the reset so that each test starts from what
        // preferences hold.
        Layout.init(app); Filters.init(app)
    }

    private fun source(type: String, server: String, user: String = "demo", pass: String = "demo") =
        app.getSharedPreferences("bookoo", 0).edit().putString("type", type).putString("server", server)
            .putString("user", user).putString("pass", pass).commit()

    /**
     * Waits up to 10 s for the background XMLTV load and then idles the main looper. It fails
     * through the assertion if the load is still running.
     */
    private fun waitGuide() {
        val until = System.currentTimeMillis() + 10_000
        while (Repo.xmltvLoading && System.currentTimeMillis() < until) Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Repo.xmltvLoading)
    }

    /**
     * Builds a bare channel whose URL is derived from its name; group, epg id and stream id are
     * optional.
     */
    private fun ch(name: String, group: String = "News", epg: String? = null, sid: String? = null) =
        Channel(name, "http://x/$name", null, group, epg, sid, null)

    private fun names(l: List<Channel>) = l.map { it.name }

    /**
     * Appends ?q= only when a query is given. Every row is read as strings by column index, and
     * use closes the cursor.
     */
    private fun query(q: String?): List<List<String?>> {
        val uri = Uri.parse("content://${ChannelsProvider.AUTHORITY}/channels" + (q?.let { "?q=$it" } ?: ""))
        return app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) List(c.columnCount) { c.getString(it) } else null }.toList()
        }
    }

    @Test
    fun xtreamLineupLoadsWithGuideAndFeedsTheProvider() {
        // The provider is registered under its authority before any source exists, so the first
        // query shows the empty case.
        Robolectric.buildContentProvider(ChannelsProvider::class.java).create(ChannelsProvider.AUTHORITY)
        assertTrue("no rows before a source is chosen", query(null).isEmpty())
        source("xtream", base)
        Loader.load(app, true)
        // The stub serves nine channels. One of them is adult and hidden by default, which leaves
        // eight shown.
        assertEquals(9, Repo.all.size)
        // Adult/XXX is hidden by default.
        assertEquals(8, Repo.shown.size); assertEquals(1, Filters.hiddenCount)
        val cnn = Repo.all.first { it.streamId == "101" }
        // Xtream stream URLs take the form base/live/user/pass/streamId.ts.
        assertEquals("$base/live/demo/demo/101.ts", cnn.url)
        assertEquals("News", cnn.group); assertEquals("cnn.us", cnn.epgId)
        assertEquals("CNN HD", channelDisplayName(cnn.name))
        assertEquals(cnn, Repo.findSid("101"))
        waitGuide()
        assertEquals(GuideState.READY, Repo.state(cnn))
        // A channel with no guide data reports NONE, while a channel with programmes reports
        // READY.
        assertEquals(GuideState.NONE, Repo.state(Repo.all.first { it.name == "Racing Live" }))
        val now = System.currentTimeMillis()
        // The title depends on the clock, so either of the stub's two current shows is accepted.
        assertTrue(Repo.programmesFor(cnn).any { it.start <= now && now < it.stop && it.title in setOf("Newsroom", "The Lead") })
        val movie = Repo.programmesFor(Repo.all.first { it.epgId == "classics" }).first()
        assertEquals(listOf("Humphrey Bogart", "Ingrid Bergman"), movie.actors)
        assertEquals("Michael Curtiz", movie.director); assertEquals(listOf("Movie"), movie.categories)
        // The movie runs 7,200,000 ms, that is two hours.
        assertEquals(7_200_000L, movie.stop - movie.start)
        // The provider answers from Repo.shown, filtered by ?q=, with what is on now.
        val rows = query("cnn")
        // The query matches two channels. Column 0 is the stream id.
        assertEquals(listOf("101", "102"), rows.map { it[0] })
        assertNotNull(rows[0][4])
        // Without channels in memory it reads the loader's aio_channels.json.
        assertEquals(8, org.json.JSONArray(File(app.filesDir, "aio_channels.json").readText()).length())
        // The stream answers with bytes.
        assertTrue(Loader.open(cnn.url).use { it.readBytes() }.size > 1000)
    }

    @Test
    fun wrongPasswordAndUnreachableServerAreSaid() {
        source("xtream", base, pass = "nope")
        val wrong = runCatching { Loader.load(app, true) }.exceptionOrNull()
        assertTrue(wrong is IOException); assertEquals("Wrong user name or password", wrong!!.message)
        source("xtream", "http://127.0.0.1:1")
        val gone = runCatching { Loader.load(app, true) }.exceptionOrNull()
        // Port 1 on loopback has no listener, so the load fails with the "can't reach" message.
        // After both failures no channels are kept.
        assertTrue(gone?.message, gone?.message.orEmpty().startsWith("Can't reach the server"))
        assertTrue(Repo.all.isEmpty())
    }

    @Test
    fun m3uPlaylistLoadsWithItsUrlTvgGuide() {
        source("m3u", "$base/get.php?username=demo&password=demo&type=m3u_plus")
        Loader.load(app, true)
        assertEquals(9, Repo.all.size)
        val bbc = Repo.shown.first { it.epgId == "bbc1.uk" }
        // An m3u group is shown with a "Playlist" prefix, while groupRaw keeps the playlist's own
        // name.
        assertEquals("Playlist \u2022 UK", bbc.group); assertEquals("UK", bbc.groupRaw)
        assertEquals("$base/live/demo/demo/601.ts", bbc.url)
        waitGuide()
        assertEquals("BBC News", Repo.programmesFor(bbc).first().title)
    }

    @Test
    fun freeLineupKeepsTheZipsChannelsAndItsGuide() {
        app.getSharedPreferences("bookoo", 0).edit().putString("type", "free")
            .putString("server", base).putString("zip", "15213").commit()
        Loader.load(app, true)
        // The free source keeps the channels for the saved zip in the order served, with URLs
        // under base/free/live.
        assertEquals(listOf("Local 4 News", "Weather Channel Free", "Stub Uploads", "Stub News", "Retro Toons", "Local News"), names(Repo.all))
        assertEquals("$base/free/live/f1.ts", Repo.all[0].url)
        waitGuide()
        assertEquals("Local Evening News", Repo.programmesFor(Repo.all[0]).first().title)
    }

    @Test
    fun widgetSaysTheLastWatchedChannel() {
        val awm = shadowOf(AppWidgetManager.getInstance(app))
        val id = awm.createWidget(BkWidget::class.java, R.layout.bk_widget)
        fun text() = awm.getViewFor(id).findViewById<TextView>(R.id.bk_widget_text).text.toString()
        assertEquals("\uD83D\uDCFA RenlaTor\nTap to watch", text())
        // Setting lastPlayed updates the widget once the looper runs the posted work.
        Repo.lastPlayed = ch("US | CNN HD") to "News"
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("\uD83D\uDCFA RenlaTor\nLast watched: CNN HD\nTap to watch", text())
    }

    @Test
    fun filtersLeaveOutWhatTheyName() {
        Repo.all = listOf(ch("US | CNN HD", epg = "cnn"), ch("US | CNN SD", epg = "cnn"), ch("UK: BBC One", epg = "bbc"),
            ch("ESPN 4K", "Sports"), ch("Hot XXX", "Adult"), ch("Shop TV", "Shopping"))
        Repo.applyFilters()
        // Of the six channels, the adult one is hidden by default, which leaves five.
        assertEquals(5, Repo.shown.size); assertEquals(1, Filters.hiddenCount)
        Filters.hiddenRegions += "UK"; Filters.hiddenQuality += "SD"; Filters.hiddenCats += "Shopping"
        Repo.applyFilters()
        // Hiding the UK region, SD quality and Shopping leaves only the US HD channel and the 4K
        // sports channel.
        assertEquals(listOf("US | CNN HD", "ESPN 4K"), names(Repo.shown))
        Filters.hiddenRegions.clear(); Filters.hiddenQuality.clear(); Filters.hiddenCats.clear()
        Filters.guideOnly = true; Filters.dedupe = true
        Repo.applyFilters()
        // guideOnly keeps the three channels with an epg id, and dedupe keeps the first of the two
        // sharing "cnn", which leaves two.
        assertEquals(listOf("US | CNN HD", "UK: BBC One"), names(Repo.shown))
        Filters.guideOnly = false; Filters.dedupe = false; Filters.include = "cnn, espn"; Filters.exclude = "sd"
        Filters.keywords += "espn"
        Repo.applyFilters()
        // The include list keeps three channels, "sd" drops one, and the keyword drops the sports
        // channel, which leaves one.
        assertEquals(listOf("US | CNN HD"), names(Repo.shown))
        Filters.bypass = true
        Repo.applyFilters()
        // Bypass shows all six channels and counts none as hidden.
        assertEquals(6, Repo.shown.size); assertEquals(0, Filters.hiddenCount)
        // Saved and read back as the next start reads them.
        Filters.save(); Filters.bypass = false; Filters.keywords.clear(); Filters.init(app)
        // Both bypass and keywords persisted. hiddenTypes holds its default adult entry, which was
        // never changed.
        assertTrue(Filters.bypass); assertEquals(setOf("espn"), Filters.keywords)
        assertEquals(setOf("Adult/XXX"), Filters.hiddenTypes)
    }

    @Test
    fun layoutOrdersHidesMovesAndKeepsFavourites() {
        Repo.all = listOf(ch("A1", "A", sid = "1"), ch("A2", "A", sid = "2"), ch("B1", "B", sid = "3"),
            ch("B2", "B", sid = "4"), ch("C1", "C", sid = "5"))
        Layout.groupOrder += listOf("C", "B")
        Layout.chOrder["B"] = arrayListOf("b2", "b1")
        Layout.chGroup["a2"] = "C"
        Layout.hiddenCh += "c1"; Layout.hiddenGroups += "A"
        Layout.favs += listOf("b1", "a2")
        // Keys are the lower-cased channel names. Group order C, B is given, and A follows them.
        Layout.save()
        Repo.applyLayout()
        // Repo.channels still holds hidden channels. A2, moved to C, leads that group, B follows
        // its saved order, and A keeps only A1.
        assertEquals(listOf("A2", "C1", "B2", "B1", "A1"), names(Repo.channels))
        // Guide rows drop c1 and the hidden group A, but A2 stays because it now belongs to C.
        assertEquals(listOf("A2", "B2", "B1"), names(Repo.guideRows))
        assertEquals(listOf("B2", "B1"), names(Repo.channelsIn("B")))
        // Favourites keep the order in which they were added, not the lineup order.
        assertEquals(listOf("B1", "A2"), names(Repo.channelsIn("\u2605 Favorites")))
        assertEquals("C", Repo.findSid("2")!!.group)
        // keyIdx maps a key to its index in Repo.channels, where b1 is fourth.
        assertEquals(3, Repo.keyIdx!!["b1"])
        // What was saved comes back on the next start.
        Layout.favs.clear(); Layout.hiddenCh.clear(); Layout.init(app)
        assertEquals(listOf("b1", "a2"), Layout.favs.toList()); assertEquals(setOf("c1"), Layout.hiddenCh)
    }

    @Test
    fun layoutBackupRestoresThroughTheOptionsMenu() {
        Layout.favs += "cnn"; Layout.save()
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        // As the assertion shows, action 27 backs up the layout and 28 restores it.
        AcctAction(guide, 27).invoke()
        Layout.favs.clear(); Layout.save()
        AcctAction(guide, 28).invoke()
        assertEquals(setOf("cnn"), Layout.favs)
    }

    @Test
    fun xmltvParsingReadsTimesCreditsAndGzip() {
        val xml = """<tv><programme start="20260101120000 +0100" stop="20260101123000 +0100" channel="One.Id">
            <title>Film</title><desc>About.</desc><category>Movie</category><category>Drama</category>
            <credits><director>D</director><actor>X</actor><actor>Y</actor></credits><icon src="http://i/p.jpg"/></programme>
            <programme start="20260101130000" stop="20260101140000" channel="other"><title>Other</title></programme></tv>"""
        val got = HashMap<String, List<Programme>>()
        // parse passes parsed programmes, grouped by channel, to the callback and returns how many
        // it read.
        assertEquals(2, GuideData.parse(xml.byteInputStream(), null) { got.putAll(it) })
        // Channel ids are lower-cased, so "One.Id" is found under "one.id".
        val p = got.getValue("one.id").single()
        // 12:00 at +0100 is 11:00 UTC. The second programme has no offset and is read as UTC, so
        // its 13:00 start is 7,200,000 ms later.
        assertEquals(1767265200000L, p.start); assertEquals(1800_000L, p.stop - p.start)
        assertEquals(Programme("Film", p.start, p.stop, "About.", listOf("Movie", "Drama"), listOf("X", "Y"), "D", "http://i/p.jpg"), p)
        assertEquals(1767272400000L, got.getValue("other").single().start)
        val gz = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(xml.toByteArray()) } }.toByteArray()
        got.clear()
        // Gzip input is detected from the bytes. The channel set keeps only "other", so one
        // programme is read.
        assertEquals(1, GuideData.parse(gz.inputStream(), setOf("other")) { got.putAll(it) })
        assertEquals(setOf("other"), got.keys)
    }
}
