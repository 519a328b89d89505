/*
 * Robolectric tests that drive the chat screen, the settings hub and the sources screen against a
 * local social service whose address is stored under "social_url" before each test. Small helpers
 * walk the view tree depth-first to read or click text, act on whichever AlertDialog opened last,
 * and poll with `until`, which drains the main looper until a condition holds or 10 seconds pass.
 * Account state is forced by writing Pro's private flags through reflection. Menu choices are
 * picked by position, so the tests depend on each dialog's item order.
 */
package com.renlator.player

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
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

/** Issue 8: chat rooms, parties, shared lineups, presence and remote control on stubs/social.py; the account stand-in's refusals. */
@RunWith(RobolectricTestRunner::class)
class SocialTest {
    /**
     * A getter, so the application is fetched again on every access rather than captured once when
     * the test object is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The id "1001" is what the party "play" message, the presence record and the remote call all
     * carry; the full name goes through channelDisplayName wherever a screen line is expected.
     */
    private val ch = Channel("US| Test News HD", "http://x/1.ts", null, "News", null, "1001", null)

    @Before fun setUp() {
        TestReset.run()
        // Written after the reset so the reset cannot undo it; commit() writes synchronously, so
        // the address is stored before any activity is built.
        app.getSharedPreferences("bookoo_free", 0).edit().putString("social_url", Stubs.url("social")).commit()
    }

    /** Test-only: the account stand-in's state, which no app code changes. */
    private fun account(signed: Boolean, paid: Boolean) {
        // Passing null as the receiver works only for static fields, so both flags must be static
        // on Pro; they are set one after the other.
        for ((f, v) in listOf("signed" to signed, "paid" to paid))
            Pro::class.java.getDeclaredField(f).apply { isAccessible = true }.setBoolean(null, v)
    }

    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Uses idle() rather than idleFor(), so only tasks that are already due run and the
            // looper clock is not pushed forward.
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            // The pause gives background threads time to finish network calls before the next
            // drain and check.
            Thread.sleep(20)
        }
    }

    /**
     * Button and EditText extend TextView, so their labels and typed text appear in the list, in
     * depth-first order.
     */
    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /**
     * Returns the first exact match in depth-first order, or null; click() dereferences it with
     * !!, so a missing label fails the test at once.
     */
    private fun find(v: View, text: String): TextView? = when (v) {
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        is TextView -> v.takeIf { it.text.toString() == text }
        else -> null
    }

    private fun screen(a: Activity) = texts(a.window.decorView).joinToString("\n")
    /**
     * Draining the looper after the click lets any posted UI work finish before the next assertion
     * runs.
     */
    private fun click(a: Activity, text: String) { find(a.window.decorView, text)!!.performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun pick(i: Int) { shadowOf(dialog()).clickOnItem(i); shadowOf(Looper.getMainLooper()).idle() }
    private fun type(text: String) {
        (shadowOf(dialog()).view as ViewGroup).let { box -> (0 until box.childCount).map { box.getChildAt(it) }.filterIsInstance<EditText>().first().setText(text) }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
    }

    private fun social(): SocialActivity = Robolectric.buildActivity(SocialActivity::class.java).setup().get()
    private fun chat(room: String) = Social.messages(room)

    @Test fun roomShowsMessagesAndWhoIsOnline() {
        Social.post(app, "general", listOf("kind" to "text", "text" to "hello from the stub"))
        val hub = Robolectric.buildActivity(SettingsHubActivity::class.java).setup().get()
        // Reaches the chat screen the way a user does, then builds SocialActivity from the intent
        // the hub started.
        click(hub, "\uD83D\uDCAC  Chat and parties")
        val a = Robolectric.buildActivity(SocialActivity::class.java, shadowOf(hub).nextStartedActivity).setup().get()
        until { screen(a).contains("hello from the stub") }
        assertEquals("general", a.room)
        assertTrue(screen(a), screen(a).contains("Chat: everyone"))
        assertTrue(screen(a), screen(a).contains("Online: " + Social.name(app)))
    }

    @Test fun partiesMakeJoinBringAndLeave() {
        val a = social()
        click(a, "Party"); pick(0)
        val code = a.room.removePrefix("party-")
        assertEquals(5, code.length)
        assertTrue(code.all { it in ALPHABET })
        assertEquals("Party code: $code", shadowOf(dialog()).title.toString())
        assertEquals(code, Social.party(a))

        // Joining trims, upper-cases and keeps letters and digits; an empty code changes nothing.
        click(a, "Party"); pick(1); type(" ab-12 ")
        assertEquals("party-AB12", a.room)
        // " -- " keeps no letters or digits, so the code is empty and the room stays "party-AB12".
        click(a, "Party"); pick(1); type(" -- ")
        assertEquals("party-AB12", a.room)

        // Bringing everyone needs a channel watched.
        click(a, "Party"); pick(3)
        assertEquals("Watch a channel first, then come back and press this.", a.status.text.toString())
        Repo.lastPlayed = ch to "News"
        click(a, "Party"); pick(3)
        // Success means the party room holds a message of kind "play" whose id is "1001", which
        // comes from Repo.lastPlayed.
        until { chat("party-AB12").any { it.optString("kind") == "play" && it.optString("id") == "1001" } }

        click(a, "Party"); pick(4)
        assertEquals("general", a.room)
        assertEquals("", Social.party(a))
    }

    @Test fun aBroughtChannelIsNamedAndAClickTunesIt() {
        // Makes ch the only known channel, so the "play" message's id "1001" can be matched to it.
        Repo.all = listOf(ch); Repo.applyFilters()
        Social.setParty(app, "AB12")
        Social.post(app, "party-AB12", listOf("kind" to "play", "id" to "1001"))
        val a = social()
        val line = Social.name(app) + ": \u25B6 come to my channel: " + channelDisplayName(ch.name)
        until { screen(a).contains(line) }
        var tuned: Channel? = null
        // Replaces playback with a capture, so the test sees which Channel the click would tune
        // without starting a player.
        Net.play = { _, c -> tuned = c }
        click(a, line)
        assertEquals(ch, tuned)
    }

    @Test fun sharedLineupsListAndRefusals() {
        val a = social()
        // Writes a lineup record straight into the BktvChat collection, so the list has an entry
        // this test did not share through the UI.
        Social.call("items", JSONObject().put("dataCollectionId", "BktvChat").put("dataItem", JSONObject()
            .put("data", JSONObject().put("kind", "lineup").put("code", "K7QX2M").put("title", "Retro night"))))
        click(a, "Shared lineups")
        until { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "Shared lineups" } == true }
        val rows = shadowOf(dialog()).items.map { it.toString() }
        assertTrue(rows.toString(), "Retro night" in rows)
        // The last row is the share entry, which asks for sign-in while the account is signed out.
        pick(rows.size - 1)
        assertEquals("Sign in with your account to share a lineup.", a.status.text.toString())
        click(a, "Shared lineups")
        // Waits for the list to reload with the same number of rows and for the previous status
        // line to clear.
        until { shadowOf(dialog()).items.size == rows.size && a.status.text.isEmpty() }
        pick(rows.indexOf("Retro night"))
        assertEquals("Importing a lineup needs Veltrix Pro.", a.status.text.toString())
    }

    @Test fun presenceShowsThisDeviceWatching() {
        Repo.lastPlayed = ch to "News"
        // Job 4 is expected to publish presence; single() then fails unless exactly one record
        // exists for this device's cid.
        BackgroundJob(app, 4).run()
        val me = Social.query("BktvPresence", JSONObject().put("cid", Social.cid(app))).single()
        assertEquals("1001", me.optString("watching"))
        val a = social()
        until { screen(a).contains(Social.name(app) + " (watching " + channelDisplayName(ch.name) + ")") }
    }

    @Test fun remoteSendAnswersSignIn() {
        val a = social()
        Repo.channels = listOf(ch)
        click(a, "Send a channel to my devices"); pick(0)
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Sign in with your account first.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun cloudSyncSaveRestoreAndSwitch() {
        val s = Robolectric.buildActivity(SourcesActivity::class.java).setup().get()
        click(s, "Account sync"); pick(0)
        until { s.status.text.startsWith("Could not save") }
        assertTrue(s.status.text.contains("needs to be signed into it"))
        click(s, "Account sync"); pick(1)
        until { s.status.text.toString() == "Sign in with your account first." }
        click(s, "Account sync"); pick(2)
        assertEquals("Automatic sync is now off.", s.status.text.toString())
        // The default of true means this passes only if cl_on was actually written as false.
        assertFalse(app.getSharedPreferences("bookoo_free", 0).getBoolean("cl_on", true))
        click(s, "Account sync")
        // The third item's label reflects the current state, so the menu has to be reopened to
        // read it.
        assertEquals("Automatic sync: off", shadowOf(dialog()).items[2].toString())
        pick(2)
        assertTrue(s.status.text.startsWith("Automatic sync is now on"))
    }

    /** Nothing stored passes the stand-in: it stays signed out and unpaid, so the Pro jobs refuse. */
    @Test fun standInRefusesWhateverIsStored() {
        // Stores a refresh token, the pro mode and provider credentials, then checks that none of
        // them grant sign-in, unlock or credentials.
        app.getSharedPreferences("bookoo_free", 0).edit().putString("acct_refresh", "tok").putString("acct_mode", "pro")
            .putString("pro_xt_url", "http://x").putString("pro_xt_user", "u").putString("pro_xt_pass", "p").commit()
        assertFalse(Pro.signedIn(app)); assertFalse(Pro.unlocked(app))
        assertNull(ProSources.creds(app))
        assertFalse(Net.refresh(app))
        val a = Robolectric.buildActivity(SocialActivity::class.java).setup().get()
        val offer = MovieOffer(a) { _, _, _ -> }
        // btnPlay is private, so it is read through reflection; GONE means the play option is
        // hidden while unpaid.
        val play = MovieOffer::class.java.getDeclaredField("btnPlay").apply { isAccessible = true }.get(offer) as View
        assertEquals(View.GONE, play.visibility)
        assertEquals("Sign in with your account first.", Remote.send(app, "tune", "1001", "Test"))
    }

    /** Signed in (test only), the stand-in service still has no account: remote, share and import stop at it. */
    @Test fun signedInStillStopsAtTheService() {
        account(signed = true, paid = true)
        // Even with both flags forced on, the remote call stops at the service and returns its
        // unreachable message.
        assertEquals("Your account couldn't be reached. Try again in a moment.", Remote.send(app, "tune", "1001", "Test"))
        val a = social()
        // Called with no shared entries, the listener opens the naming dialog that type() fills in
        // and confirms.
        IdeasClickListener(null, 7, a).onClick(null, 0)
        type("My lineup")
        until { a.status.text.toString() == "Could not share: Sign in with your account first." }
        // Called with a shared entry, the same listener opens an import confirmation titled with
        // that entry's name.
        IdeasClickListener(listOf(Social.Shared("K7QX2M", "Retro night")), 7, a).onClick(null, 0)
        assertEquals("Import \"Retro night\"?", shadowOf(dialog()).title.toString())
    }
}
