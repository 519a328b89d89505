package com.renlator.player

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Issue 14, point 4: the open sites' and DVR boxes' cards, from the sources screen to rows that play, against their stubs/. */
@RunWith(RobolectricTestRunner::class)
class SitesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun reset() = TestReset.run()

    private fun waitFor(what: String, stepMs: Long = 0, cond: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            if (cond()) return
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }; Thread.sleep(20)
        }
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun sources(key: String): SourcesActivity {
        Plugins.setSelected(app, listOf(key))
        return Robolectric.buildActivity(SourcesActivity::class.java).setup().get()
    }

    /** Fills the card's fields in order (and picks [kind]), presses Save and returns what the screen says. */
    private fun save(a: SourcesActivity, vararg fields: String, kind: Int? = null): String {
        val card = views(a.window.decorView).filterIsInstance<CheckBox>().first { it.text == Plugins.get(Plugins.selected(app)[0])!!.name }.parent as ViewGroup
        kind?.let { views(card).filterIsInstance<Spinner>().single().setSelection(it) }
        views(card).filterIsInstance<EditText>().zip(fields).forEach { (e, t) -> e.setText(t) }
        views(card).filterIsInstance<Button>().first { it.text == "Save" }.performClick()
        waitFor("saved") { !a.status.text.startsWith("Checking") }
        return a.status.text.toString()
    }

    private fun shows() = UserSources.allItems().groupBy({ it.show }, { it.title })

    /** The player gets ready on the stand-in's bytes and its clock runs. */
    private fun plays(exo: Player) {
        waitFor("ready", 100) { exo.playbackState == Player.STATE_READY }
        val at = exo.currentPosition
        waitFor("playing", 100) { exo.currentPosition > at + 1000 }
        exo.release()
    }

    /** Plays [title] as the user does: Mixes and on-demand, then the item; the VOD player opens on it. */
    private fun playsItem(a: SourcesActivity, title: String) {
        views(a.window.decorView).filterIsInstance<Button>().first { it.text == "Mixes and on-demand" }.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(UserSources.allItems().indexOfFirst { it.title == title })
        val vod = Robolectric.buildActivity(VodPlayerActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        plays(VodPlayerActivity::class.java.getDeclaredField("exo").apply { isAccessible = true }.get(vod) as ExoPlayer)
    }

    // Funkwhale: the site's public, playable tracks in order, chained as one show.
    @Test fun funkwhaleTracks() {
        val a = sources("funk")
        assertEquals("Funkwhale: 3 rows", save(a, "Loopback FM", Stubs.url("funkwhale") + "/"))
        assertEquals(mapOf("Loopback FM" to listOf("Harbor Lights", "Paper Boats", "Night Shift")), shows())
        assertEquals("Paper Boats", Ideas.nextEpisode(UserSources.allItems()[0])?.title)
        playsItem(a, "Night Shift")
    }

    // PeerTube: a channel link gives that channel's public videos, an account link all its channels', oldest first.
    @Test fun peertubeChannelAndAccount() {
        val pt = Stubs.url("peertube")
        val a = sources("peer")
        save(a, "Garden", "$pt/c/maria_garden/videos")
        assertEquals("PeerTube: 7 rows", save(a, "", "$pt/a/maria"))
        assertEquals(mapOf("Garden" to listOf("Seeds in Spring", "Raised Beds", "Tomato Care"),
            "maria" to listOf("Seeds in Spring", "Bread at Home", "Raised Beds", "Tomato Care")), shows())
        playsItem(a, "Bread at Home")
    }

    // Internet Archive: the collection's items by date, each with its MP4/MP3 files.
    @Test fun archiveCollection() {
        val a = sources("ia")
        save(a, "", Stubs.url("archive") + "/details/classic_tv")
        assertEquals(mapOf("classic_tv" to listOf("Cartoon Hour", "Loopback Theater", "The Stub Family: The Move", "The Stub Family: The Socket")), shows())
        playsItem(a, "The Stub Family: The Move")
    }

    // Odysee: an odysee.com/@Name link gives the channel's videos, oldest first, through the API that "ody_base" names;
    // a link without "@" is refused with the builder's message and not stored (issue 17, point 1).
    @Test fun odyseeChannel() {
        app.getSharedPreferences("bookoo", 0).edit().putString("ody_base", Stubs.url("odysee")).commit()
        val a = sources("ody")
        save(a, "", "odysee.com/@StubKitchen")
        assertEquals("not an Odysee channel link", save(a, "", "odysee.com/HarbourCooks"))
        assertEquals(listOf("odysee.com/@StubKitchen"), PluginsAll.entries(app, "ody").map { it.second })
        assertEquals(mapOf("@StubKitchen" to listOf("Pancakes at Dawn", "Bread Basics", "Soup 101")), shows())
        playsItem(a, "Soup 101")
    }

    // DVR boxes: each kind's lineup joins the guide; NextPVR refuses a wrong PIN and the working box stays (issue 17, point 2), then its channels play with the right one; Tablo says it isn't there.
    @Test fun dvrBoxes() {
        val dvr = Stubs.url("dvr")
        val a = sources("dvr")
        fun lineup(kind: Int, addr: String, pin: String = "") = save(a, addr, pin, kind = kind).let { Repo.all.map { it.name } }
        assertEquals(listOf("KDKA-HD", "WTAE-HD", "WPXI-HD"), lineup(0, dvr.removePrefix("http://")))
        assertEquals(listOf("Arte HD", "Euronews"), lineup(1, dvr))
        assertEquals(listOf("Harbor View", "Garden Hour", "Night of the Stub (1962)"), lineup(2, Stubs.url("feeds") + "/playlist.m3u"))
        assertEquals("NextPVR didn't accept that PIN", save(a, dvr, "1234", kind = 4))
        UserSources.forceRebuild(app)
        assertEquals(listOf("Harbor View", "Garden Hour", "Night of the Stub (1962)"), Repo.all.map { it.name })
        assertEquals(listOf("BBC One", "BBC Two", "Channel 4"), lineup(4, dvr, "4321"))
        assertEquals(setOf("My Network"), Repo.all.map { it.group }.toSet())
        plays(StreamPlayer(app, false) {}.apply { play(Repo.all[1]) }.exo)
        assertEquals("Tablo isn't available in this version.", save(a, "", kind = 3))
    }
}
