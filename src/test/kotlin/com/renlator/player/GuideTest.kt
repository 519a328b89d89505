/*
 * Robolectric tests that drive GuideActivity over a lineup served by the local provider stub.
 * Before each test, shared state is reset, tvmaze lookups are routed to a loopback stub, an xtream
 * source pointing at the stub is saved, the lineup is loaded, and the setup waits until the guide
 * data has arrived. Each test builds the activity with guide(), walks its view tree with views,
 * texts and cells, answers list dialogs with pick and positive, and reads started intents from the
 * shadow activity. Timed behaviour such as the preview debounce and number entry is reached by
 * idling the main looper for fixed durations.
 */
package com.renlator.player

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GuideTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Idling this shadow looper runs the work that the activity and loaders have posted to the
     * main thread; the tests do this after every action.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * The provider stub's base URL, set in lineup(); it is used to build the stream URLs the tests
     * expect.
     */
    private lateinit var base: String

    @Before
    fun lineup() {
        // The reset has to come first, so that no lineup, layout, filter or guide data from an
        // earlier test is still in place when the new source loads.
        TestReset.run()
        routeTvmaze()
        base = Stubs.url("provider")
        // apply() updates the in-memory preferences at once, so Loader.load on the next line
        // already sees the new source.
        app.getSharedPreferences("bookoo", 0).edit().putString("type", "xtream").putString("server", base)
            .putString("user", "demo").putString("pass", "demo").apply()
        Loader.load(app, true)
        // The XMLTV guide keeps loading after load returns, so the setup waits until that load has
        // finished and the first row has programmes.
        waitFor { !Repo.xmltvLoading && Repo.programmesFor(Repo.guideRows[0]).isNotEmpty() }
    }

    /**
     * Polls the condition every 50 ms and idles the looper between polls, so main-thread callbacks
     * posted by background work get to run. It fails with "timed out" after 15 s, and the final
     * idle runs whatever the last step posted.
     */
    private fun waitFor(ok: () -> Boolean) {
        val until = System.currentTimeMillis() + 15000
        while (!ok()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(50); looper.idle()
        }
        looper.idle()
    }

    /**
     * setup() takes the activity through create, start and resume, and the idle afterwards runs
     * the work that onCreate posted.
     */
    private fun guide(i: Intent = Intent(app, GuideActivity::class.java)): GuideActivity =
        Robolectric.buildActivity(GuideActivity::class.java, i).setup().get().also { looper.idle() }

    /**
     * Lists a view and every descendant depth-first, parents before their children.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Channel cells are recognised by the type of their focus listener; the first test checks that
     * there is one per guide row.
     */
    private fun cells(a: Activity) = views(a.window.decorView).filter { it.onFocusChangeListener is ShowCurrentFocusListener }
    /**
     * Returns the first guide row whose name contains the text, and throws NoSuchElementException
     * when no row matches.
     */
    private fun ch(name: String) = Repo.guideRows.first { it.name.contains(name) }
    /**
     * Each call consumes the next recorded start, and it returns null when nothing has been
     * started since the last call.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity

    /** Picks the entry starting with [label] in the latest list dialog. */
    private fun pick(label: String) {
        val d = ShadowDialog.getLatestDialog()
        // Handles both the platform AlertDialog and the AppCompat one, since the guide shows both
        // kinds.
        val lv = (d as? android.app.AlertDialog)?.listView ?: (d as androidx.appcompat.app.AlertDialog).listView
        // Matching uses contains, so the first entry whose text includes the label wins, and the
        // test fails if no entry matches.
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString().contains(label) }
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, i.toLong())
        looper.idle()
    }

    /**
     * Assumes that the latest dialog is an AppCompat AlertDialog; any other kind throws
     * ClassCastException here.
     */
    private fun positive() {
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
    }

    @Test
    fun gridHasOneRowPerChannelAndProgrammesPlacedByTime() {
        // now is read before the activity is built so that gridStart below uses the same half hour
        // as the activity, unless a half-hour boundary passes in between.
        val now = System.currentTimeMillis()
        val a = guide()
        assertEquals(Repo.guideRows, a.guideRows)
        assertEquals(Repo.guideRows.size, cells(a).size)
        assertTrue(MovieOffer.guideReady)
        assertTrue(texts(a).contains("Newsroom"))
        // Each lane holds its programmes side by side: width per ms is the same for every cell,
        // and each starts where the one before it stops.
        val pxPerMs = Net.dp(a, 240) / 1800000f
        // The grid starts one half hour before the current one. For example, at 10:47 the time is
        // rounded down to 10:30 and the grid starts at 10:00. The scale is 240 dp per 1,800,000
        // ms.
        val gridStart = now - now % 1800000L - 1800000L
        // The channel column and the lanes sit side by side: col | gridHsv(gridCol(lane 0, lane 1 ...)).
        val body = cells(a)[0].parent.parent as ViewGroup
        // The lane is reached by the path body child 1 (the horizontal scroller), then its column,
        // then lane 0.
        val lane = ((body.getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as LinearLayout
        // Programmes that ended before the grid start are not drawn, so after this filter the
        // lane's children match progs index for index.
        val progs = Repo.programmesFor(Repo.guideRows[0]).filter { it.stop > gridStart }
        var x = 0
        for (i in 0 until lane.childCount) {
            val lp = lane.getChildAt(i).layoutParams as LinearLayout.LayoutParams
            // x adds each cell's left margin and then its width, so at this point it is the cell's
            // left edge. A programme that began before the grid is clamped to gridStart.
            x += lp.leftMargin
            val p = progs[i]
            assertEquals(p.title, (lane.getChildAt(i) as TextView).text)
            assertEquals(GuideActivity.x(pxPerMs, gridStart, maxOf(p.start, gridStart)), x)
            x += lp.width
        }
    }

    @Test
    fun infoStripShowsFocusedProgrammeWithTvmazeArt() {
        val cartoon = ch("Cartoon")
        // The idx extra is an index into Repo.channels, not into guideRows.
        val a = guide(Intent(app, GuideActivity::class.java).putExtra("idx", Repo.channels.indexOf(cartoon)))
        assertTrue(texts(a).contains("Morning Cartoons"))
        // time passes while waiting: the grid rebuilt after the Retro warm-up looks the art up again after its cooldown
        waitFor { looper.idleFor(Duration.ofMillis(100)); texts(a).any { it.startsWith("2019") } }
        // The year and genre line comes from the tvmaze stub, so it only appears once the lookup
        // polled for above has answered.
        assertTrue(texts(a).contains("2019  \u2022  Children, Animation"))
        assertTrue(texts(a).any { it.contains("Mel Blanc") })
        // The minute refresh of the same programme keeps the cast.
        a.updTick.run()
        // updTick is run directly instead of waiting a minute; the cast has to survive the redraw
        // of the same programme.
        assertTrue(texts(a).any { it.contains("Mel Blanc") })
    }

    // Issue 17, point 3: rows airing one title each show their own "Next:" line and description.
    @Test
    fun rowsAiringOneTitleShowTheirOwnNextAndDescription() {
        val now = System.currentTimeMillis()
        val news = ch("World News")
        Repo.clearGuide()
        // Both channels air the same title at the same time with different descriptions and next
        // titles, so only a lookup per row gives each row its own text.
        Repo.putGuide(mapOf(
            "wn24" to listOf(Programme("Friends", now - 60_000, now + 600_000, "The news desk's pick"), Programme("Grand Prix Replay", now + 600_000, now + 1_200_000)),
            "classics" to listOf(Programme("Friends", now - 60_000, now + 600_000, "The classic sitcom"), Programme("Casablanca (1942)", now + 600_000, now + 1_200_000))))
        val a = guide(Intent(app, GuideActivity::class.java).putExtra("idx", Repo.channels.indexOf(ch("Movie Classics"))))
        assertTrue(texts(a).contains("The classic sitcom"))
        // Focusing a cell fires its focus listener, and the idle lets the info strip redraw for
        // that row.
        cells(a)[Repo.guideRows.indexOf(news)].requestFocus(); looper.idle()
        assertTrue(texts(a).contains("The news desk's pick"))
        assertTrue(texts(a).any { it.contains("Next: ") && it.endsWith("Grand Prix Replay") })
    }

    /** Moving on to a row with no stream id (a camera of the user's own) lets go of the channel that was playing. */
    @Test
    fun previewPlaysFocusedChannelAfterDebounce() {
        // commit() writes synchronously, so forceRebuild next reads the camera source and adds a
        // "Door" row that has no stream id.
        app.getSharedPreferences("bookoo_free", 0).edit().putString("bkx_sel", "cam")
            .putString("bkx_cam1", "rtsp://127.0.0.1:9/door").putString("bkx_cam1_name", "Door").commit()
        UserSources.forceRebuild(app)
        val a = guide()
        val first = Repo.guideRows[0]
        assertEquals(first, a.preview.target)
        // The target is set at once, but no player exists until the debounce has passed.
        assertNull(a.preview.sp)
        // 700 ms is enough for the debounce, after which the preview player opens the xtream live
        // URL of the first row.
        looper.idleFor(Duration.ofMillis(700))
        val uri = a.preview.sp!!.exo.currentMediaItem!!.localConfiguration!!.uri.toString()
        assertEquals("$base/live/demo/demo/${first.streamId}.ts", uri)
        cells(a)[Repo.guideRows.indexOf(ch("Door"))].requestFocus(); looper.idleFor(Duration.ofMillis(700))
        // On a row without a stream id, the status says so, and both the player and the view's
        // player are released.
        assertEquals("No stream ID", a.preview.status.text.toString())
        assertNull(a.preview.sp)
        assertNull(a.preview.pv.player)
    }

    @Test
    fun okOpensPlayerOrHandsThePickBack() {
        var a = guide()
        cells(a)[1].performClick()
        val i = started(a)
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        assertEquals(Repo.guideRows[1].streamId, i.getStringExtra("sid"))
        // -2 as the default tells a missing extra apart from -1. The idx comes from Repo.channels,
        // which can differ from the row's position in the guide.
        assertEquals(Repo.channels.indexOf(Repo.guideRows[1]), i.getIntExtra("idx", -2))
        assertEquals(Repo.guideRows[1].group, i.getStringExtra("group"))

        // With fromPlayer set, OK returns the pick as the activity result and finishes, instead of
        // starting a new player.
        a = guide(Intent(app, GuideActivity::class.java).putExtra("fromPlayer", true))
        cells(a)[2].performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(Repo.guideRows[2].streamId, shadowOf(a).resultIntent.getStringExtra("sid"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun digitsPlayTheTypedRowOrSayThereIsNone() {
        val a = guide()
        for (k in listOf(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2)) a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, k))
        // Typed digits collect in the badge, which has a trailing underscore while entry is open.
        assertEquals("Channel  12_", a.numberBadge.text.toString())
        assertEquals(View.VISIBLE, a.numberBadge.visibility)
        // After 1600 ms the entry closes. There is no row 12, so only a toast appears and nothing
        // starts.
        looper.idleFor(Duration.ofMillis(1600))
        assertEquals("No channel 12", ShadowToast.getTextOfLatestToast())
        assertNull(started(a))
        // Numbers are 1-based, so typing 3 tunes guideRows[2].
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3))
        looper.idleFor(Duration.ofMillis(1600))
        assertEquals(Repo.guideRows[2].streamId, started(a).getStringExtra("sid"))
    }

    @Test
    fun typedNumberTunesTheRowBadgedWithItUnderAFilter() {
        val a = guide()
        // AcctAction(a, 2) opens the genre menu, and picking Sports narrows the rows.
        AcctAction(a, 2)(); pick("Sports")
        val racing = ch("Racing")
        // The racing cell's single TextView holds the number badged on it under the filter. Each
        // character of it is typed as KEYCODE_0 plus the digit's value.
        val badge = views(cells(a)[a.guideRows.indexOf(racing)]).filterIsInstance<TextView>().single().text.toString()
        for (d in badge) a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + (d - '0')))
        looper.idleFor(Duration.ofMillis(1600))
        assertEquals(racing.streamId, started(a).getStringExtra("sid"))
    }

    @Test
    fun searchDeepLinkListsMatchesAndPlaysThePick() {
        val a = guide(Intent(app, GuideActivity::class.java).putExtra("query", "cartoon"))
        // The query extra opens the search dialog after a delay, with the query already in its
        // text field.
        looper.idleFor(Duration.ofMillis(700))
        val d = ShadowDialog.getLatestDialog()
        assertEquals("cartoon", views(d.window!!.decorView).filterIsInstance<EditText>().single().text.toString())
        val lv = views(d.window!!.decorView).filterIsInstance<ListView>().single()
        val labels = (0 until lv.adapter.count).map { lv.adapter.getItem(it).toString() }
        // The list mixes channel entries, which carry a leading marker, with programme entries.
        assertTrue(labels.any { it.startsWith("\u25B6") && it.contains("Cartoon Fun") })
        assertTrue(labels.any { it.contains("Morning Cartoons") })
        val i = labels.indexOfFirst { it.contains("Morning Cartoons") }
        // Picking a programme entry tunes the channel that airs it and dismisses the dialog.
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, i.toLong())
        assertEquals(ch("Cartoon").streamId, started(a).getStringExtra("sid"))
        assertFalse(d.isShowing)
    }

    @Test
    fun genreFilterNarrowsRowsToTheKind() {
        val a = guide()
        AcctAction(a, 2)()
        pick("Sports")
        assertEquals(Repo.guideRows.filter { it.group == "Sports" }, a.guideRows)
        // The stub lineup has two Sports rows.
        assertEquals(2, cells(a).size)
        AcctAction(a, 2)()
        pick("All channels")
        assertEquals(Repo.guideRows, a.guideRows)
    }

    @Test
    fun channelPopupFollowsAndHidesChannels() {
        val a = guide()
        val espn = ch("ESPN")
        a.chPopup(espn)
        pick("Follow")
        // Follow saves a follow for the channel's current show and confirms it with this toast.
        assertEquals("Following SportsCenter. A pop-up comes up when it's on soon.", ShadowToast.getTextOfLatestToast())
        a.chPopup(espn)
        pick("Hide this channel")
        // Hiding stores the channel's layout key and removes the row from Repo.guideRows. The
        // guide then restarts itself with a focusIdx extra.
        assertTrue(Layout.key(espn) in Layout.hiddenCh)
        assertFalse(espn in Repo.guideRows)
        val i = started(a)
        assertEquals(GuideActivity::class.java.name, i.component!!.className)
        assertTrue(i.getIntExtra("focusIdx", -1) >= 0)
    }

    @Test
    fun channelPopupMarksAFavourite() {
        val a = guide()
        val espn = ch("ESPN")
        a.chPopup(espn); pick("Add to favorites")
        assertEquals(listOf(espn), Repo.channelsIn("\u2605 Favorites"))
        // Favourites persist inside the "layout" string in the bookoo preferences, which contains
        // the channel's key.
        assertTrue(app.getSharedPreferences("bookoo", 0).getString("layout", "")!!.contains(Layout.key(espn)))
        // A favourite row's badge is the favourite marker followed by its 1-based row number.
        assertTrue(texts(a).contains("\u2605${Repo.guideRows.indexOf(espn) + 1}"))
        a.chPopup(espn); pick("Remove from favorites")
        assertTrue(Layout.favs.isEmpty())
    }

    @Test
    fun aReminderSavesARuleWhosePopUpTunesTheChannel() {
        val espn = ch("ESPN")
        val now = System.currentTimeMillis()
        Repo.clearGuide()
        // The game that matches the rule starts in two minutes and the long-pressed one in an
        // hour, so only the first is close enough for the tick's pop-up.
        Repo.putGuide(mapOf(espn.epgId!! to listOf(Programme("Heat at Lakers", now + 120_000, now + 3_600_000), Programme("Lakers vs Celtics", now + 3_600_000, now + 7_200_000))))
        val a = guide()
        views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == "Lakers vs Celtics" }.performLongClick()
        pick("Remind me"); pick("Every Lakers game")
        // "Every Lakers game" saves a team rule whose key is the lower-cased team name.
        assertEquals(listOf(SmartRemind.Rule("team", "lakers", "Lakers")), SmartRemind.rules(a))
        // The rule's next game starts in two minutes: the guide's tick pops it up, OK tunes it.
        a.updTick.run()
        // OK on the pop-up tunes the channel airing the game.
        positive()
        assertEquals(espn.streamId, started(a).getStringExtra("sid"))
    }

    @Test
    fun movieTrailerPausesThePreviewUntilItCloses() {
        // Points trailer lookups at the trailers stub.
        app.getSharedPreferences("bookoo", 0).edit().putString("trailerBase", Stubs.url("trailers")).apply()
        val movie = ch("Movie Classics")
        val now = System.currentTimeMillis()
        Repo.clearGuide()
        // The Movie category is what makes the channel pop-up offer a trailer.
        Repo.putGuide(mapOf(movie.epgId!! to listOf(Programme("Charade (1963)", now - 600_000, now + 6_000_000, categories = listOf("Movie")))))
        val a = guide(Intent(app, GuideActivity::class.java).putExtra("idx", Repo.channels.indexOf(movie)))
        a.chPopup(movie)
        pick("Watch the trailer")
        // The trailer is fetched in the background, so the test polls for it.
        waitFor { a.trailer != null }
        assertTrue(a.trailer!!.showing)
        // trailerResume remembers which channel to go back to, and the preview is blocked while
        // the trailer shows.
        assertEquals(movie, a.trailerResume)
        assertTrue(a.preview.blocked)
        // A full Back press (down, then up) closes the trailer rather than the activity, clears
        // trailerResume and unblocks the preview on the same channel.
        for (act in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) a.dispatchKeyEvent(KeyEvent(act, KeyEvent.KEYCODE_BACK))
        assertFalse(a.isFinishing)
        assertNull(a.trailerResume)
        assertFalse(a.preview.blocked)
        assertEquals(movie, a.preview.target)
    }

    @Test
    fun manageChannelsMovesAndHidesWithTheRemote() {
        val a = guide()
        val news = Repo.all.filter { it.group == "News" }
        a.manageChannels(news[0])
        val d: Dialog = ShadowDialog.getLatestDialog()
        // As the assertions below show, centre, down and centre move the first News channel one
        // place down, right hides it, and back closes the dialog.
        for (k in listOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BACK))
            d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, k))
        looper.idle()
        assertEquals(Layout.key(news[1]), Layout.chOrder["News"]!![0])
        assertEquals(Layout.key(news[0]), Layout.chOrder["News"]!![1])
        assertTrue(Layout.key(news[0]) in Layout.hiddenCh)
        assertFalse(news[0] in a.guideRows)
    }

    @Test
    fun theGuideShowsAChangedLineupOnceBackInFront() {
        // The controller is kept so that the guide can be paused and resumed around the groups
        // screen.
        val c = Robolectric.buildActivity(GuideActivity::class.java, Intent(app, GuideActivity::class.java)).setup()
        val a = c.get().also { looper.idle() }
        // GuideChannelAction(..., 3) opens the options menu, and "Channels and groups" starts
        // GroupsActivity, which is then built from that started intent.
        GuideChannelAction(a, Repo.guideRows[0], 3)(); pick("Channels and groups")
        val g = Robolectric.buildActivity(GroupsActivity::class.java, started(a)).setup().get()
        // The groups screen loads its group list asynchronously.
        waitFor { g.groupOrder.isNotEmpty() }
        c.pause()
        for (t in listOf("Sports", "Save")) views(g.window.decorView).filterIsInstance<TextView>().first { it.text.contains(t) }.performClick()
        // Resuming the guide brings in the lineup saved on the groups screen, so no Sports row
        // remains and the number of cells matches the rows again.
        c.resume(); looper.idle()
        assertFalse(a.guideRows.any { it.group == "Sports" })
        assertEquals(Repo.guideRows.size, cells(a).size)
        // The reorder / hide dialog shows its change as it closes.
        a.chPopup(Repo.guideRows[0]); pick("Reorder / hide")
        // Right hides a channel, and back closes the dialog, which rebuilds the rows.
        val d = ShadowDialog.getLatestDialog()
        for (k in listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BACK)) d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, k))
        looper.idle()
        assertEquals(Repo.guideRows, a.guideRows)
        assertEquals(Repo.guideRows.size, cells(a).size)
    }

    @Test
    fun optionsMenuChangesFiltersAndLayout() {
        val a = guide()
        val menu = { GuideChannelAction(a, Repo.guideRows[0], 3)() }
        assertFalse(Repo.guideRows.any { it.name == "Night XXX" })
        // Showing adult channels needs confirmation, hence positive().
        menu(); pick("Adult channels: hidden"); positive()
        assertTrue(a.guideRows.any { it.name == "Night XXX" })
        menu(); pick("Reset channel filters")
        assertFalse(a.guideRows.any { it.name == "Night XXX" })

        // Marks a favourite before the backup, so that the restore can be seen to bring it back.
        val fav = Layout.key(Repo.guideRows[1])
        Layout.favs.add(fav); Layout.save()
        menu(); pick("Back up channel layout")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved: "))
        // Changes the layout after the backup by hiding a row and dropping all favourites, so that
        // the restore has something to undo.
        Layout.hiddenCh.add(Layout.key(Repo.guideRows[0])); Layout.favs.clear(); Layout.save(); Repo.applyLayout()
        menu(); pick("Restore channel layout")
        // Restoring also restarts the guide, as the toast says.
        assertEquals("Restored \u2014 restarting guide", ShadowToast.getTextOfLatestToast())
        assertTrue(Layout.hiddenCh.isEmpty())
        assertEquals(setOf(fav), Layout.favs.toSet())

        menu(); pick("Restore hidden channels")
        menu(); pick("Reset channel layout"); positive()
        assertTrue(Layout.favs.isEmpty())

        menu(); pick("Channel filters: on")
        // Pausing filters sets Filters.bypass, which brings every channel into the rows; choosing
        // the same entry again, now labelled "paused", turns filtering back on.
        assertTrue(Filters.bypass)
        assertEquals(Repo.all.size, a.guideRows.size)
        menu(); pick("Channel filters: paused")
        assertFalse(Filters.bypass)

        menu(); pick("Screensaver")
        // The Screensaver entry toggles the screensaver, and the toast reports the new state.
        assertEquals("Screensaver off", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun smartReminderIsStoppedFromTheMenu() {
        val a = guide()
        SmartRemind.saveRules(a, listOf(SmartRemind.Rule("show", "friends", "Friends"), SmartRemind.Rule("team", "lakers", "Lakers")))
        GuideChannelAction(a, Repo.guideRows[0], 3)()
        // The menu entry shows the number of saved rules. Picking a rule in the next list stops it
        // and leaves the others.
        pick("Smart reminders (2 saved)")
        pick("Every Lakers game")
        assertEquals(listOf("friends"), SmartRemind.rules(a).map { it.key })
        assertEquals("Stopped: Lakers", ShadowToast.getTextOfLatestToast())
    }

    /** The guide's background work: the home-screen rows hear of the lineup, and headlines that land fill the crawl. */
    @Test
    fun backgroundWorkPublishesRowsAndFillsTheCrawl() {
        // The crawl's headlines come from a feed on the feeds stub.
        app.getSharedPreferences("bookoo_free", 0).edit().putString("news_url", Stubs.url("feeds") + "/headlines.xml").apply()
        var published = 0
        // Counts change notifications on the provider's channels URI, which the guide sends when
        // it publishes the lineup.
        app.contentResolver.registerContentObserver(Uri.parse("content://${ChannelsProvider.AUTHORITY}/channels"), false,
            object : ContentObserver(null) { override fun onChange(self: Boolean) { published++ } })
        val a = guide()
        assertTrue(published > 0)
        // The crawl joins the headlines with a spaced separator.
        val crawl = "River festival opens downtown   \u2022   Snow expected in the hills tonight"
        waitFor { texts(a).contains(crawl) }
        // It stays on screen when the guide is built again.
        AcctAction(a, 2)(); pick("Sports")
        // Rebuilding the guide through the genre filter keeps the crawl text.
        assertTrue(texts(a).contains(crawl))
    }

    @Test
    fun crashDialogIsShownOnce() {
        // A saved crash message makes the guide show it once.
        app.getSharedPreferences("bookoo", 0).edit().putString("safeLastCrash", "java.lang.IllegalStateException: boom").apply()
        guide()
        looper.idleFor(Duration.ofMillis(1600))
        val d = ShadowDialog.getLatestDialog()
        assertTrue(views(d.window!!.decorView).filterIsInstance<TextView>().any { it.text.contains("boom") })
        // After showing the message, the guide clears the saved crash to an empty string, so the
        // next guide shows nothing.
        assertEquals("", app.getSharedPreferences("bookoo", 0).getString("safeLastCrash", null))
        // Resetting the shadow dialogs makes the null check below refer only to the second guide.
        ShadowDialog.reset()
        guide()
        looper.idleFor(Duration.ofMillis(1600))
        assertNull(ShadowDialog.getLatestDialog())
    }

    companion object {
        /** Sends Meta's requests for api.tvmaze.com to stubs/tvmaze.py on loopback; other https hosts stay unreachable in tests. */
        @Volatile private var tvmaze: String? = null

        /**
         * The handler factory can be set only once per JVM, and a second call throws an Error that
         * runCatching absorbs; the tvmaze field also keeps repeat calls from trying again.
         * Non-https protocols get null and so keep their default handlers. For https, only
         * api.tvmaze.com is served, by rewriting the request to the stub's base plus the path and
         * query (URL.file); every other host fails with IOException.
         */
        fun routeTvmaze() {
            if (tvmaze != null) return
            tvmaze = Stubs.url("tvmaze")
            runCatching {
                URL.setURLStreamHandlerFactory { proto ->
                    if (proto != "https") null else object : URLStreamHandler() {
                        override fun openConnection(u: URL): URLConnection {
                            if (u.host != "api.tvmaze.com") throw java.io.IOException("no network in tests: ${u.host}")
                            return URL(tvmaze + u.file).openConnection()
                        }
                    }
                }
            }
        }
    }
}
