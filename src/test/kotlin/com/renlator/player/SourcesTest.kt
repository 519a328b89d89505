package com.renlator.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.concurrent.TimeUnit

/** Issues 9 and 14 (own sources) and issue 3 job 2 (the sources screen), against stubs/feeds.py, provider.py, mediaserver.py, audiobookshelf.py and navidrome.py. */
@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val free get() = app.getSharedPreferences("bookoo_free", 0)
    private val feeds by lazy { Stubs.url("feeds") }

    @Before fun reset() {
        TestReset.run()
        Repo.all = emptyList(); UserSources.cached = emptyList(); GuideExtras.news = emptyList()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: String, cond: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (true) { idle(); if (cond()) return; check(System.currentTimeMillis() < until) { "timed out waiting for $what" }; Thread.sleep(50) }
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun screen(a: Activity) = views(a.window.decorView)
    private fun button(a: Activity, text: String) = screen(a).filterIsInstance<Button>().first { it.text.toString().startsWith(text) }
    private fun card(a: Activity, name: String) = screen(a).filterIsInstance<CheckBox>().first { it.text == name }.parent as ViewGroup
    private fun sources() = Robolectric.buildActivity(SourcesActivity::class.java, Intent(app, SourcesActivity::class.java)).setup().get()
    private fun names() = Repo.all.map { it.name }

    /** Fills a card's fields in order and presses its Save. */
    private fun save(a: Activity, card: String, vararg v: String) {
        views(card(a, card)).filterIsInstance<EditText>().zip(v).forEach { (e, t) -> e.setText(t) }
        views(card(a, card)).filterIsInstance<Button>().first { it.text == "Save" }.performClick()
    }
    private fun add(a: Activity, n: String, link: String) {
        button(a, "Add a source").performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val (name, url) = views(shadowOf(d).view).filterIsInstance<EditText>()
        name.setText(n); url.setText(link)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
    }
    /** Plays the on-demand item [title] from the mix dialog's list, as the user picks it; its VOD player. */
    private fun vod(a: Activity, title: String): ExoPlayer {
        button(a, "Mixes and on-demand").performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(UserSources.allItems().indexOfFirst { it.title == title })
        val v = Robolectric.buildActivity(VodPlayerActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        return VodPlayerActivity::class.java.getDeclaredField("exo").apply { isAccessible = true }.get(v) as ExoPlayer
    }
    private fun plays(exo: ExoPlayer) {
        waitFor("ready") { exo.playbackState == Player.STATE_READY }
        waitFor("playing on") { shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS); exo.currentPosition > 0 }
        exo.release()
    }

    // Issue 9, job 1 and issue 14, point 1: cards in selected order; a refused link is said and not kept; a good one is stored under its counter's key.
    @Test fun cardIsSavedCheckedAndSaysLoaded() {
        free.edit().putString("bkx_sel", "pod,cam").commit()
        val a = sources()
        assertEquals(listOf("Podcasts and audiobooks", "Cameras and live streams"),
            screen(a).filterIsInstance<CheckBox>().take(2).map { it.text.toString() })
        val cam = card(a, "Cameras and live streams")
        val (name, link) = views(cam).filterIsInstance<EditText>()
        name.setText("Dock"); link.setText("http://127.0.0.1:1/dead.m3u8")
        views(cam).filterIsInstance<Button>().first { it.text == "Save" }.performClick()
        waitFor("unreachable said") { a.status.text == "Couldn't reach that link" }
        link.setText("$feeds/media/dock.m3u8")
        views(cam).filterIsInstance<Button>().first { it.text == "Save" }.performClick()
        val state = views(cam).filterIsInstance<TextView>().first { it.text.endsWith("set up") || it.text.startsWith("✓") }
        waitFor("card loaded") { state.text == "✓  Cameras and live streams loaded" }
        assertEquals("$feeds/media/dock.m3u8", free.getString("bkx_cam1", ""))
        assertEquals(1, Plugins.get("cam")!!.n(app))
        assertTrue("Dock" in names())
    }

    // Issue 9, job 2: the add dialog adds a playlist to the lineup; removing it takes it out again.
    @Test fun addAndRemoveChangeTheLineup() {
        val a = sources()
        add(a, "Mine", "$feeds/playlist.m3u")
        waitFor("playlist in lineup") { "Harbor View" in names() && a.status.text.startsWith("Done") }
        assertEquals("pl", Plugins.selected(app).last())
        button(a, "Mine").performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("playlist gone") { "Harbor View" !in names() && a.status.text.startsWith("Done") }
    }

    // Issue 14, point 3: a .pls link from the add dialog is a radio station, its list's stream the channel.
    @Test fun plsLinkIsARadioStation() {
        add(sources(), "Stub FM", "$feeds/radio.pls")
        waitFor("station in lineup") { "Stub FM" in names() }
        assertEquals(Channel("Stub FM", "$feeds/media/stubfm.mp3", null, "My Radio", null, null, null), Repo.all.single())
    }

    // Issue 14, point 4: Emby at a server address and Jellyfin sign in (a refused one isn't kept, issue 17 point 2); live TV joins the lineup, films and episodes (in order) are on demand, and they play.
    @Test fun embyAndJellyfinChannelsAndEpisodesPlay() {
        val ms = Stubs.url("mediaserver")
        free.edit().putString("bkx_sel", "emby,jelly").commit()
        val a = sources()
        save(a, "Emby", ms, "anna", "wrong")
        waitFor("refused") { a.status.text.startsWith("HTTP 401") }
        assertFalse(free.contains("bkx_embyt"))
        save(a, "Emby", ms, "anna", "sofa")
        waitFor("emby rows") { a.status.text == "Emby: 6 rows" }
        save(a, "Jellyfin", ms, "anna", "sofa")
        waitFor("jellyfin rows") { a.status.text == "Jellyfin: 6 rows" }
        assertEquals(listOf("Home News", "Home Sports"), Repo.all.filter { it.group == "My Emby" }.map { it.name })
        val items = UserSources.allItems()
        assertEquals(listOf("Night of the Stub", "Pilot", "The Fence", "The Storm"), items.take(4).map { it.title })
        assertEquals("The Storm", Ideas.nextEpisode(items[2])?.title)
        plays(StreamPlayer(app, false) {}.apply { play(Repo.all.first { it.name == "Home News" }) }.exo)
        plays(vod(a, "Pilot"))
    }

    // Issue 14, point 4: Audiobookshelf logs in; a book's chapters and a podcast's episodes (oldest first) are on demand and play.
    @Test fun audiobookshelfBooksAndEpisodesPlay() {
        free.edit().putString("bkx_sel", "abs").commit()
        val a = sources()
        save(a, "Audiobookshelf", Stubs.url("audiobookshelf"), "ben", "pages")
        waitFor("rows") { a.status.text == "Audiobookshelf: 4 rows" }
        val items = UserSources.allItems()
        assertEquals(listOf("Chapter 1", "Chapter 2", "Seeds", "Roses"), items.map { it.title })
        assertEquals(listOf("Chapter 2", "Roses"), listOf(items[0], items[2]).map { Ideas.nextEpisode(it)?.title })
        plays(vod(a, "Seeds"))
    }

    // Issue 14, point 4: Navidrome (Subsonic) refuses a wrong password; its radio stations join the lineup, album songs are on demand and play.
    @Test fun navidromeStationsAndSongsPlay() {
        val nd = Stubs.url("navidrome")
        free.edit().putString("bkx_sel", "navi").commit()
        val a = sources()
        save(a, "Navidrome", nd, "cara", "nope")
        waitFor("wrong login said") { a.status.text == "Wrong username or password" }
        save(a, "Navidrome", nd, "cara", "tunes")
        waitFor("rows") { a.status.text == "Navidrome: 5 rows" }
        assertEquals(listOf("Stub Jazz Radio", "Stub Talk Radio"), Repo.all.filter { it.group == "My Radio" }.map { it.name })
        assertEquals(listOf("Dawn", "First Light", "Last Light"), UserSources.allItems().map { it.title })
        assertEquals("Last Light", Ideas.nextEpisode(UserSources.allItems()[1])?.title)
        plays(vod(a, "First Light"))
    }

    // Issue 9, job 3: plug-in rows join the lineup as the user's own groups as it loads, and show in the guide.
    @Test fun rowsJoinTheLoadedLineupAsOwnGroups() {
        app.getSharedPreferences("bookoo", 0).edit().putString("type", "xtream").putString("server", Stubs.url("provider"))
            .putString("user", "demo").putString("pass", "demo").commit()
        free.edit().putString("bkx_cam1", "$feeds/media/yard.m3u8").putString("bkx_cam1_name", "Yard")
            .putString("bkx_cld1", "https://www.dropbox.com/s/x/clip.mp4?dl=0").commit()
        Bkx.init(app)
        assertTrue(Bkx.active)
        UserSources.forceRebuild(app)
        Loader.load(app, true)
        assertTrue("Yard" in names())
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        waitFor("own rows in the guide") { screen(guide).any { it is TextView && it.text.contains("Yard") } }
        assertTrue(Repo.all.any { it.streamId != null })
        assertEquals(listOf("Yard"), (Producer.instance22() as List<*>).map { (it as Channel).name })
        assertEquals("https://www.dropbox.com/s/x/clip.mp4?dl=1", (Producer.instance25() as List<*>).map { (it as Channel).url }.single())
        assertTrue(Repo.channels.any { it.name == "Yard" })
    }

    // Issue 9, job 4: a mix made in the mix dialog becomes a channel of the lineup.
    @Test fun mixAddsCombinedChannel() {
        free.edit().putString("bkx_cam1", "$feeds/media/a.m3u8").putString("bkx_cam1_name", "Alpha")
            .putString("bkx_cam2", "$feeds/media/b.m3u8").putString("bkx_cam2_name", "Beta").commit()
        UserSources.forceRebuild(app)
        val a = sources()
        button(a, "Mixes and on-demand").performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitFor("mix channel") { "Alpha + Beta" in names() }
        assertEquals("My Mixes", Repo.all.first { it.name == "Alpha + Beta" }.group)
    }

    // Issue 9, job 5: headlines fill the crawl; an empty fetch clears the old ones.
    @Test fun headlinesFillAndEmptyFetchClears() {
        free.edit().putString("news_url", "$feeds/headlines.xml").commit()
        BackgroundJob(app, 1).run()
        assertEquals(listOf("River festival opens downtown", "Snow expected in the hills tonight"), GuideExtras.news)
        free.edit().putString("news_url", "$feeds/empty.xml").commit()
        BackgroundJob(app, 1).run()
        assertEquals(emptyList<String>(), GuideExtras.news)
    }

    // Issue 9, job 6: podcast episodes are the on-demand items whose next episode the VOD player looks up.
    @Test fun feedEpisodesAreTheVodItems() {
        free.edit().putString("bkx_pod1", "$feeds/podcast.xml").commit()
        Plugins.setSelected(app, listOf("pod"))
        UserSources.forceRebuild(app)
        val first = UserSources.allItems().first { it.title == "Episode 1: Hello" }
        assertEquals("Episode 2: Sockets", Ideas.nextEpisode(first)?.title)
        assertEquals("$feeds/media/ep2.mp3", Ideas.nextEpisode(first)?.mediaUrl)
    }

    // Issue 3, job 2: the provider login is checked (wrong password, unreachable server said), stored, then its groups open.
    @Test fun providerLoginCheckedStoredAndLoads() {
        val a = sources()
        val (server, user, pass) = screen(a).filterIsInstance<EditText>()
        server.setText(Stubs.url("provider")); user.setText("demo"); pass.setText("nope")
        button(a, "Start watching").performClick()
        waitFor("wrong password said") { a.status.text == "Wrong user name or password" }
        server.setText("http://127.0.0.1:1")
        button(a, "Start watching").performClick()
        waitFor("unreachable said") { a.status.text.startsWith("Can't reach the server") }
        server.setText(Stubs.url("provider")); pass.setText("demo")
        button(a, "Start watching").performClick()
        waitFor("groups opened") { a.isFinishing }
        assertEquals(GroupsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val p = app.getSharedPreferences("bookoo", 0)
        assertEquals(listOf("xtream", Stubs.url("provider"), "demo", "demo"), listOf("type", "server", "user", "pass").map { p.getString(it, "") })
        assertEquals("provider", free.getString("acct_mode", ""))
        assertTrue(Loader.load(app, false).any { channelDisplayName(it.name) == "CNN HD" })
    }

    // Issue 3, job 2 branches: a link that is no playlist is said; the free lineup is stored with its server and mode.
    @Test fun playlistAndFreePicks() {
        val a = sources()
        button(a, "Playlist link").performClick()
        screen(a).filterIsInstance<EditText>().first().setText("$feeds/podcast.xml")
        button(a, "Start watching").performClick()
        waitFor("no playlist said") { a.status.text.startsWith("That link isn't a playlist") }
        button(a, "Free lineup").performClick()
        screen(a).filterIsInstance<EditText>().first().setText(Stubs.url("provider"))
        button(a, "Start watching").performClick()
        waitFor("loading opened") { a.isFinishing }
        assertEquals("free", app.getSharedPreferences("bookoo", 0).getString("type", ""))
        assertEquals("free", free.getString("acct_mode", ""))
    }

    // Rules: the default selection is every plug-in with items in built-in order; a saved one keeps its order, once each.
    @Test fun selectionOrderAndDefaults() {
        free.edit().putString("bkx_pod1", "x").putString("bkx_cam2", "y").commit()
        assertEquals(listOf("cam", "pod"), Plugins.selected(app))
        Plugins.setSelected(app, listOf("pod", "zz", "pod", "cam"))
        assertEquals(listOf("pod", "zz", "cam"), Plugins.selected(app))
        Plugins.setSelected(app, emptyList())
        assertEquals(emptyList<String>(), Plugins.selected(app))
    }

    // Rules: counters look only at their numbered range; a null-default counter counts a stored empty string.
    @Test fun slotCounting() {
        free.edit().putString("bkx_cam1", "a").putString("bkx_cam3", "b").putString("bkx_cam13", "c")
            .putBoolean("bkx_pl2", true).putString("bkx_abslgn", "").commit()
        assertEquals(2, Plugins.get("cam")!!.n(app))
        assertEquals(1, Plugins.get("pl")!!.n(app))
        assertEquals(1, Plugins.get("abs")!!.n(app))
        assertEquals(0, Plugins.get("navi")!!.n(app))
    }

    // Rules: at most 8 mixes, the first ones kept.
    @Test fun mixLimits() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val eight = ArrayList((1..8).map { "A$it" to "B$it" })
        Ideas.saveMixes(a, eight)
        IdeasClickListener(a, ArrayList(UserSources.mixes(a).map { it.a to it.b }), "X", arrayListOf("Y")).onClick(null, 0)
        assertEquals(eight, UserSources.mixes(a).map { it.a to it.b })
        IdeasClickListener(a, ArrayList(eight.take(7)), "X", arrayListOf("Y")).onClick(null, 0)
        assertEquals(eight.take(7) + ("X" to "Y"), UserSources.mixes(a).map { it.a to it.b })
        waitFor("mix channels rebuilt") { "X + Y" in names() }
    }

    // Rules: rows from a playlist (names, groups, logos, links) and from a feed (a channel, items oldest first); a failing link beside them loses only its own rows (issue 14, point 2).
    @Test fun rowsFromPlaylistAndFeed() {
        free.edit().putBoolean("bkx_pl1", true).putString("bkx_pl1_link", "$feeds/nope.m3u").putBoolean("bkx_pl2", true).putString("bkx_pl2_link", "$feeds/playlist.m3u")
            .putString("bkx_pod1", "$feeds/nope.xml").putString("bkx_pod2", "$feeds/podcast.xml").putString("bkx_pod2_name", "Talk").commit()
        val pl = PluginsAll.m3uRows(app).map { it as Channel }
        assertEquals(listOf("Harbor View", "Garden Hour", "Night of the Stub (1962)"), pl.map { it.name })
        assertEquals(Channel("Harbor View", "$feeds/media/harbor.ts", "$feeds/media/harbor.png", "Playlist \u2022 Local", "harbor.cam", null, null), pl[0])
        val pod = PluginsAll.podRows(app)
        assertEquals(Channel("Talk", "$feeds/media/ep3.mp3", null, "My Podcasts", null, null, null), pod[0])
        assertEquals(listOf("Episode 1: Hello", "Episode 2: Sockets", "Episode 3: Loops"), pod.drop(1).map { (it as RetroItem).title })
        assertEquals(setOf("Talk"), pod.drop(1).map { (it as RetroItem).show }.toSet())
    }
}
