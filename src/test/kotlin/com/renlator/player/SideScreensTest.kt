/*
 * Robolectric tests for the screens around the player: the now-playing grid with its trailers, the
 * groups and order editors, the settings hub and kids profiles. lineup resets state, fills Repo
 * with six fixed channels in five groups, builds a guide where only CNN and TCM have programmes
 * (TCM's a 1922 film), and points trailer lookups at the stub server. Screens are driven through
 * their visible text: texts collects every TextView in a view tree, click presses the first whose
 * text contains a string, and the helpers run the main looper afterwards so posted work lands
 * before the asserts.
 */
package com.renlator.player

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SideScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Captured once per test instance; the guide's times and every "on now" check are relative to
     * it.
     */
    private val now = System.currentTimeMillis()

    /**
     * The sid fills two fields and the URL, so the guide map below can be keyed by sid.
     */
    private fun ch(name: String, group: String, sid: String) = Channel(name, "http://x/$sid", null, group, sid, sid, null)
    private val cnn = ch("CNN", "News", "1")
    private val bbc = ch("BBC World", "News", "2")
    private val tcm = ch("TCM", "Movies", "3")
    private val espn = ch("ESPN", "Sports", "4")
    private val toons = ch("Cartoon Network", "Entertainment", "5")
    private val nick = ch("Nick Jr", "Kids & Family", "6")

    @Before
    fun lineup() {
        TestReset.run()
        // Net.play null means there is no guide to tune through; the first test sets it to a
        // lambda.
        Layout.init(app); Filters.init(app); Bkx.init(app); Net.play = null
        // Repo.shown is rebuilt from Repo.all through the filters and then the layout.
        Repo.all = listOf(cnn, bbc, tcm, espn, toons, nick); Repo.applyFilters(); Repo.applyLayout()
        Repo.clearGuide()
        // Only CNN ("1") and TCM ("3") get programmes; the other channels have none.
        Repo.putGuide(mapOf(
            "1" to listOf(Programme("Newsroom", now - 600_000, now + 600_000)),
            "3" to listOf(Programme("Nosferatu (1922)", now - 600_000, now + 5_400_000, categories = listOf("Movie"))),
        ))
        app.getSharedPreferences("bookoo", 0).edit().putString("trailerBase", Stubs.url("trailers")).commit()
    }

    /**
     * Builds and resumes the activity, then runs queued main-looper work.
     */
    private fun <T : Activity> start(c: Class<T>, i: Intent = Intent(app, c)): T =
        Robolectric.buildActivity(c, i).setup().get().also { looper.idle() }

    /**
     * Polls in real time for up to 10 s with 30 ms sleeps, running the looper each pass; check
     * throws "timed out" at the limit.
     */
    private fun waitFor(ok: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!ok()) { check(System.currentTimeMillis() < until) { "timed out" }; Thread.sleep(30); looper.idle() }
    }

    /**
     * EditText and Button are TextViews, so they are collected too.
     */
    private fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Matches by substring and takes the first hit in depth-first order.
     */
    private fun click(a: Activity, text: String) =
        texts(a.window.decorView).first { it.text.contains(text) }.performClick().also { looper.idle() }

    /**
     * Renders cell i through the adapter with no recycled view and returns its texts in order.
     */
    private fun cell(g: GridView, i: Int) = texts(g.adapter.getView(i, null, g)).map { it.text.toString() }

    @Test
    fun nowGridShowsWhatIsOnPlaysAMoviesTrailerAndTunes() {
        val a = start(NowGridActivity::class.java)
        val g = a.grid
        // One cell per shown channel, six in all.
        assertEquals(6, g.adapter.count)
        assertEquals(listOf("CNN", "Newsroom"), cell(g, 0))
        // A channel with no guide entry reads "No guide".
        assertEquals(listOf("ESPN", "No guide"), cell(g, 3))
        // Selecting TCM's cell makes it the selection and starts a trailer lookup for the film on
        // now.
        g.setSelection(2); looper.idle()
        assertEquals(2, a.sel)
        waitFor { a.trailer?.showing == true }
        assertTrue(shadowOf(a.trailer!!.web).lastLoadDataWithBaseURL.data.contains("nosferatu-1922.m4v"))
        // With the guide running, a click tunes through it and closes the grid.
        var tuned: Channel? = null
        // With Net.play set, the grid hands the clicked channel to it and finishes.
        Net.play = { _, c -> tuned = c }
        g.performItemClick(null, 0, 0)
        assertEquals(cnn, tuned); assertTrue(a.isFinishing)
        // Without it, the player starts through LoadingActivity on that stream.
        Net.play = null
        val b = start(NowGridActivity::class.java)
        b.grid.performItemClick(null, 1, 1)
        val next = shadowOf(b).nextStartedActivity
        assertEquals(LoadingActivity::class.java.name, next.component!!.className)
        assertEquals("2", next.getStringExtra("startupStreamId"))
    }

    @Test
    fun aTrailerFoundAfterTheSelectionMovedIsDropped() {
        val a = start(NowGridActivity::class.java)
        // A result for position 2 arrives while the selection is 4, so it is not shown.
        val v = MovieDetect.check(tcm, Programme("Charade", now, now + 6_000_000, categories = listOf("Movie")))
        a.sel = 4
        NowGridTrailerResult(a, 2, "https://trailers.example.com/charade-1963.m4v", v, a.grid).run()
        assertNull(a.trailer)
        // The search matches the title and a year within one, so a remake is not taken for the film.
        assertEquals("https://trailers.example.com/nosferatu-2024.m4v", TrailerFinder.find(app, "Nosferatu", "2023"))
        assertEquals("https://trailers.example.com/nosferatu-1922.m4v", TrailerFinder.find(app, "Nosferatu", "1922"))
        // 1979 is more than a year from both films, so nothing matches.
        assertNull(TrailerFinder.find(app, "Nosferatu", "1979"))
        assertNull(TrailerFinder.find(app, "Night of the Living", null))
    }

    private fun groups(hub: Boolean): GroupsActivity {
        val a = start(GroupsActivity::class.java, Intent(app, GroupsActivity::class.java).putExtra("hub", hub))
        // Waits until groupOrder has been filled after setup.
        waitFor { a.groupOrder.isNotEmpty() }
        return a
    }

    @Test
    fun groupsScreenKeepsDropsAndMovesChannelsForTheLineup() {
        val a = groups(hub = true)
        // Groups are listed alphabetically, and every channel starts kept.
        assertEquals(listOf("Entertainment", "Kids & Family", "Movies", "News", "Sports"), a.groupOrder)
        assertTrue(a.all.all { it.keep })
        click(a, "Sports")                                   // drop the group
        click(a, "▸ Channels")                               // open Entertainment
        click(a, "Cartoon Network")                          // drop one channel
        // Move BBC World into a new group.
        val bbcE = a.all.first { it.ch == bbc }
        // Picking the index one past the existing groups asks for a new group's name in a dialog.
        IdeasClickListener(a, 1, bbcE).onClick(null, a.groupOrder.size)
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        texts(d.window!!.decorView).filterIsInstance<EditText>().first().setText("World")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); looper.idle()
        assertTrue("World" in a.open)
        click(a, "Save")
        assertTrue(a.isFinishing)
        val p = app.getSharedPreferences("bookoo_free", 0)
        // The dropped group is stored by name, and dropped channels by key: ESPN along with Sports
        // and Cartoon Network on its own.
        assertEquals(setOf("Sports"), p.getStringSet("bkx_dropg", null))
        assertEquals(setOf(Layout.key(espn), Layout.key(toons)), p.getStringSet("bkx_drop", null))
        assertEquals(listOf("News", "World"), Repo.shown.filter { it.name in setOf("CNN", "BBC World") }.map { it.group })
        assertFalse(Repo.shown.any { it.name == "ESPN" || it.name == "Cartoon Network" })
        // The next visit starts from what was stored (the move too); keeping everything shows the channels again.
        val b = groups(hub = true)
        // The second visit reads back the drops and the move.
        assertEquals(false, b.groupKeep["Sports"]); assertFalse(b.all.first { it.ch == toons }.keep)
        assertEquals("World", b.all.first { it.ch == bbc }.group)
        click(b, "Keep everything"); click(b, "Save")
        assertEquals(6, Repo.shown.size)
        assertEquals("World", Repo.shown.first { it.name == "BBC World" }.group)
    }

    @Test
    fun tickingADroppedGroupBackOnKeepsItsChannels() {
        val a = groups(hub = true)
        click(a, "Sports"); click(a, "Save")
        assertFalse(Repo.shown.any { it.name == "ESPN" })
        val b = groups(hub = true)
        click(b, "Sports")
        // Ticking Sports back on shows "1 of 1", so ESPN is kept again.
        assertTrue(texts(b.window.decorView).any { it.text.contains("Sports   (1 of 1)") })
        click(b, "Save")
        assertTrue(Repo.shown.any { it.name == "ESPN" })
    }

    @Test
    fun groupsThenOrderSavesTheGroupOrder() {
        val g = groups(hub = false)
        // Kids & Family is dropped first, so it is absent from the order list.
        click(g, "Kids & Family"); click(g, "Next: put them in order")
        val i = shadowOf(g).nextStartedActivity
        val a = start(OrderActivity::class.java, i)
        assertEquals(listOf("Entertainment", "Movies", "News", "Sports"), a.groups)
        a.list.performItemClick(null, 2, 2)                   // pick News
        assertEquals(2, a.picked)
        // News starts at index 2: two clicks reach the top and the third leaves it there.
        click(a, "▲ Up"); click(a, "▲ Up"); click(a, "▲ Up")  // stops at the top
        assertEquals(listOf("News", "Entertainment", "Movies", "Sports"), a.groups)
        // A typed position is 1-based; text that is no number does nothing.
        val f = EditText(app)
        // "x" changes nothing; "3" moves the picked group to position 3, index 2.
        f.setText("x"); IdeasClickListener(f, 3, a).onClick(null, 0)
        f.setText("3"); IdeasClickListener(f, 3, a).onClick(null, 0)
        assertEquals(listOf("Entertainment", "Movies", "News", "Sports"), a.groups)
        a.list.performItemClick(null, 2, 2)                   // a second tap lets go
        assertEquals(-1, a.picked)
        // With nothing picked, Down leaves the order unchanged.
        click(a, "▼ Down")
        click(a, "Save and watch")
        assertEquals(listOf("Entertainment", "Movies", "News", "Sports"), Layout.groupOrder)
        assertEquals(LoadingActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Shown channels follow the saved group order, with Kids & Family left out.
        assertEquals(listOf("Cartoon Network", "TCM", "CNN", "BBC World", "ESPN"), Repo.shown.map { it.name })
    }

    @Test
    fun settingsHubReachesTheSettingsScreens() {
        val a = start(SettingsHubActivity::class.java)
        val want = listOf("Sources" to SourcesActivity::class.java, "Channels and groups" to GroupsActivity::class.java,
            "Group order" to OrderActivity::class.java, "Profiles" to SettingsSetupActivity::class.java,
            "Chat and parties" to SocialActivity::class.java)
        for ((label, cls) in want) {
            click(a, label)
            assertEquals(cls.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun aKidsProfileShowsOnlyKidsAndFamilyChannelsWhileOn() {
        val a = start(SettingsSetupActivity::class.java)
        click(a, "Make a Kids profile")
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        texts(d.window!!.decorView).filterIsInstance<EditText>().first().setText("Mia")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); looper.idle()
        assertEquals("Made. Only Kids & Family channels show in it.", ShadowToast.getTextOfLatestToast())
        // Making the profile does not switch to it, so all six channels still show.
        assertEquals(6, Repo.shown.size)
        click(a, "Mia")
        // By group, else by name: Cartoon Network's group says nothing, its name says kids.
        assertEquals(listOf("Cartoon Network", "Nick Jr"), Repo.shown.map { it.name }.sorted())
        // Names are compared ignoring case; the message quotes the name as given.
        assertEquals("There is already a profile called mia.", Profiles.add(app, "mia", true))
        click(a, "Everyone")
        assertEquals(6, Repo.shown.size)
    }
}
