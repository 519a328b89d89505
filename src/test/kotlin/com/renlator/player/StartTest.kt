/*
 * Launches MainActivity with a launcher or deep-link intent and checks which screen it starts
 * next, with the account, saved channel and start counter in shared preferences as input. Each
 * test begins with TestReset.run, since the app's singleton objects keep lineup and network state
 * across tests in one sandbox. Helpers store an xtream account on the provider server from Stubs
 * and can load its lineup into memory. A poll of the main looper then waits for a started intent,
 * whose target class and extras are read.
 */
package com.renlator.player

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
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
import org.robolectric.shadows.ShadowToast

/** Issue 2's launcher start, and issue 3's first start (job 1) and next-start routing (job 4). */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun prefs(name: String = "bookoo") = app.getSharedPreferences(name, 0)

    @Before
    fun reset() {
        // Without this, Repo and Net would carry over lineups and deep-link ids from the previous
        // test.
        TestReset.run()
    }

    private fun launcher() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /**
     * setup() runs create, start and resume, so the launch routing has run or been posted when
     * this returns; each call is a separate launch against the same preferences.
     */
    private fun start(i: Intent = launcher()): MainActivity = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()

    /**
     * Polls for up to 15 s. Each round drains the main looper so results posted by background
     * loads are delivered, and returns the first non-null value; on timeout check throws
     * IllegalStateException naming what was awaited.
     */
    private fun <T> waitFor(what: String, f: () -> T?): T {
        val until = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            f()?.let { return it }
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * Robolectric removes each started intent from its queue as it is read, so successive calls
     * return successive launches in order.
     */
    private fun next(): Intent = waitFor("a started activity") { shadowOf(app).nextStartedActivity }

    private fun Intent.cls() = component!!.className

    /**
     * The password "wrong" gives a login that fails with the wrong-password message; a null mode
     * leaves acct_mode untouched instead of writing it.
     */
    private fun source(pass: String = "demo", mode: String? = "provider") {
        prefs().edit().putString("type", "xtream").putString("server", Stubs.url("provider"))
            .putString("user", "demo").putString("pass", pass).commit()
        if (mode != null) prefs("bookoo_free").edit().putString("acct_mode", mode).commit()
    }

    /** The stub's lineup in memory, as a previous start left it. */
    private fun lineup() { source(); Loader.load(app, true) }

    /**
     * Collects text depth-first from every TextView, hidden and blank ones included; buttons are
     * TextViews, so their labels appear too.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the first TextView, Button included, whose text equals the label exactly, or null
     * when none does.
     */
    private fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun theLauncherStartReachesItsFirstScreen() {
        start()
        assertEquals(SourcesActivity::class.java.name, next().cls())
    }

    @Test
    fun safeStartCountsUnfinishedLaunchesAndSkipsTheIntro() {
        // A clean start arms the breaker, stores the count as the string "0" and shows the splash
        // intro rather than the boot text.
        val first = start()
        assertTrue(prefs().getBoolean("safeStartupArmed", false))
        assertEquals("0", prefs().getString("safeStartupFails", null))
        assertNotNull("branded intro on a clean start", first.splash)
        assertFalse(first.cover!!.getChildAt(0) is Brand3DTextView)

        // The breaker was never cleared (the guide clears it), so the next launches count up.
        val second = start()
        // The second launch finds the breaker still armed, counts one failed start, skips the
        // splash and puts a Brand3DTextView first on the cover.
        assertEquals("1", prefs().getString("safeStartupFails", null))
        assertNull(second.splash)
        val boot = second.cover!!.getChildAt(0)
        assertTrue(boot is Brand3DTextView)
        assertEquals("RenlaTor loading", boot.contentDescription)
        start()
        assertEquals("2", prefs().getString("safeStartupFails", null))

        // A count that is not a number is expected to act as zero, so this launch stores "1".
        prefs().edit().putString("safeStartupFails", "x").commit()
        start()
        assertEquals("1", prefs().getString("safeStartupFails", null))

        // A finished launch (flag cleared) starts from 0 again, with the intro.
        prefs().edit().putBoolean("safeStartupArmed", false).commit()
        assertNotNull(start().splash)
        assertEquals("0", prefs().getString("safeStartupFails", null))
    }

    @Test
    fun backKeysAreSwallowedWithTheHomeHint() {
        val a = start()
        // Back, gamepad B, Escape and Delete are consumed on both edges, but only key-up shows the
        // hint; the toast is reset per key so each check sees that key's own toast.
        for (k in listOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_DEL)) {
            ShadowToast.reset()
            assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, k)))
            assertNull("no toast on key-down", ShadowToast.getTextOfLatestToast())
            assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, k)))
            assertEquals("Use Home to leave RenlaTor", ShadowToast.getTextOfLatestToast())
        }
        // Back that reaches the dispatcher (gesture, system back) is swallowed the same way.
        ShadowToast.reset()
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals("Use Home to leave RenlaTor", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
    }

    @Test
    fun aFailedLoadShowsTheErrorBoxAndRetryLoadsAgain() {
        // With a rejected password the start shows an error box on the cover and opens no other
        // screen.
        source(pass = "wrong")
        val a = start()
        val box = waitFor("the error box") { a.errorBox }
        assertTrue(texts(box).toString(), texts(box).any { "Wrong user name or password" in it })
        assertTrue(box.parent === a.cover)
        assertNull(shadowOf(app).nextStartedActivity)

        prefs().edit().putString("pass", "demo").commit()
        // The retry picks up the corrected password; the box leaves the cover at once, before the
        // new load finishes.
        find(box, "Retry")!!.performClick()
        assertNull(a.errorBox)
        assertNull(box.parent)
        val i = next()
        assertEquals(LoadingActivity::class.java.name, i.cls())
        assertTrue(Repo.channels.isNotEmpty())
        assertNull(a.errorBox)
    }

    @Test
    fun aDeepLinkWinsOnceThenTheUsualStartFollows() {
        lineup()
        // A stream_id extra for a known channel opens the player directly, while MainActivity
        // itself is not finishing.
        start(launcher().putExtra("stream_id", "103")).also { assertFalse(it.isFinishing) }
        var i = next()
        assertEquals(PlayerActivity::class.java.name, i.cls())
        assertEquals("103", i.getStringExtra("sid"))
        // idx is a position in Repo.channels, so it must name the channel whose stream id is 103.
        assertEquals("World News 24", Repo.channels[i.getIntExtra("idx", -1)].name)
        // The deep-link id is cleared once used, so the plain start below takes the usual route
        // through LoadingActivity.
        assertNull(Net.streamId)

        start()
        assertEquals(LoadingActivity::class.java.name, next().cls())

        start(launcher().putExtra(SearchManager.QUERY, "cnn"))
        i = next()
        assertEquals(GuideActivity::class.java.name, i.cls())
        assertEquals("cnn", i.getStringExtra("query"))

        // An unknown stream id becomes a guide search without a query.
        start(launcher().putExtra("stream_id", "999"))
        i = next()
        assertEquals(GuideActivity::class.java.name, i.cls())
        assertNull(i.getStringExtra("query"))
    }

    @Test
    fun theSavedChannelAndGroupOpenInTheGuideThroughLoading() {
        lineup()
        Settings.setLastStream(app, "201", "Sports")
        start()
        val i = next()
        assertEquals(LoadingActivity::class.java.name, i.cls())
        // A launcher start with a saved channel goes through LoadingActivity, carrying the stream
        // id, its group, the channel's index and launcherGuide set to true.
        assertEquals("201", i.getStringExtra("startupStreamId"))
        assertEquals("Sports", i.getStringExtra("group"))
        // The default -2 keeps a missing extra from matching the -1 that indexOfFirst returns when
        // no channel has id 201.
        assertEquals(Repo.channels.indexOfFirst { it.streamId == "201" }, i.getIntExtra("idx", -2))
        assertTrue(i.getBooleanExtra("launcherGuide", false))

        // LoadingActivity passes the stream id and group on to the guide and finishes; its screen
        // shows a text ending in "channels".
        val loading = Robolectric.buildActivity(LoadingActivity::class.java, i).setup().get()
        val g = next()
        assertEquals(GuideActivity::class.java.name, g.cls())
        assertEquals("201", g.getStringExtra("startupStreamId"))
        assertEquals("Sports", g.getStringExtra("group"))
        assertTrue(loading.isFinishing)
        assertTrue(texts(loading.window.decorView).toString(), texts(loading.window.decorView).any { it.endsWith("channels") })

        // A stream id without a launcher start (the now grid) opens the player on it.
        Robolectric.buildActivity(LoadingActivity::class.java,
            Intent(app, LoadingActivity::class.java).putExtra("startupStreamId", "601")).setup()
        // Without launcherGuide the same startupStreamId opens the player instead of the guide.
        val p = next()
        assertEquals(PlayerActivity::class.java.name, p.cls())
        assertEquals("601", p.getStringExtra("sid"))
    }

    @Test
    fun aSavedGroupIsKeptOnlyWhenItHoldsTheChannel() {
        lineup()
        val cnn = Repo.channels.first { it.streamId == "101" }
        // The saved id may be the layout key; "Sports" does not hold CNN, and "Nope" is no group.
        prefs().edit().putString("lastSid", Layout.key(cnn)).putString("lastGrp", "Sports").commit()
        // The layout key saved as lastSid still resolves to stream 101, and the group is dropped
        // because Sports doesn't contain that channel.
        start()
        var i = next()
        assertEquals("101", i.getStringExtra("startupStreamId"))
        assertNull(i.getStringExtra("group"))
        prefs().edit().putString("lastGrp", "Nope").commit()
        start()
        i = next()
        assertNull(i.getStringExtra("group"))
        prefs().edit().putString("lastGrp", "All").commit()
        start()
        assertEquals("All", next().getStringExtra("group"))
    }

    @Test
    fun withoutASavedChannelTheStartFallsBack() {
        lineup()
        // First the provider's first channel.
        start()
        var i = next()
        // The fallback channel is the provider's first, which here is also the first in
        // Repo.shown.
        assertEquals(Net.channels().first().streamId, i.getStringExtra("startupStreamId"))
        assertEquals(Repo.shown.first().streamId, i.getStringExtra("startupStreamId"))

        // A playlist lineup has no stream ids: then the most recent channel, then the first shown.
        Repo.all = listOf("Alpha", "Beta", "Gamma").map { Channel(it, "http://x/$it", null, "News", null, null, null) }
        Repo.applyFilters()
        // recents holds newline-separated layout keys with an empty first entry; Gamma is listed
        // before Alpha and is the one expected, so the first listed recent that exists wins.
        prefs().edit().putString("recents", "\n" + Layout.key(Repo.all[2]) + "\n" + Layout.key(Repo.all[0])).commit()
        start()
        i = next()
        assertEquals(Repo.channels.indexOfFirst { it.name == "Gamma" }, i.getIntExtra("idx", -1))
        prefs().edit().remove("recents").commit()
        start()
        assertEquals(Repo.channels.indexOf(Repo.shown.first()), next().getIntExtra("idx", -1))

        // With no account mode stored the start goes to the sources screen.
        prefs("bookoo_free").edit().remove("acct_mode").commit()
        // Without acct_mode the stored account is not used and the start returns to the sources
        // screen.
        start()
        assertEquals(SourcesActivity::class.java.name, next().cls())
    }
}
