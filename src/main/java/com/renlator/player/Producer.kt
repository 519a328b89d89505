/*
 * Producer is a zero-argument function object whose result depends only on its id. Id 0 makes a
 * bold condensed typeface, and id 1 collects Layout keys of the user channels into a set. Id 5
 * runs an optional logging audit of movie detection, and ids 21 to 28 filter cached user sources
 * by group name. The remaining ids return Unit, null or an empty list. The companion keeps one
 * shared instance for each id from 0 to 29, and id 29 falls through to the empty-list branch.
 */
package com.renlator.player

import android.graphics.Typeface
import android.util.Log

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class Producer(arity: Int, val id: Int) : Lambda<Any?>(arity), Function0<Any?> {
    override fun invoke(): Any? {
        return when (id) {
            0 -> Typeface.create("sans-serif-condensed", Typeface.BOLD)
            1 -> UserSources.channels.mapTo(HashSet()) { Layout.key(it) }
            2 -> Unit
            3 -> Unit
            4 -> Unit
            // Debug audit of movie detection, switched on by the "debug.bookoo.movies" system property.
            5 -> {
                // The property is read by running getprop and reading its output. Only an exact
                // "1" after trimming enables the audit, and any exception, such as exec being
                // refused, leaves it off.
                val enabled = try {
                    Runtime.getRuntime().exec(arrayOf("getprop", "debug.bookoo.movies")).let { p ->
                        try { p.inputStream.bufferedReader().use { it.readText() } } finally { p.destroy() }
                    }.trim() == "1"
                } catch (e: Exception) {
                    false
                }
                if (enabled) {
                    var waited = 0
                    // When enabled, this blocks the calling thread. It polls once a second for up
                    // to 90 seconds while XMLTV is loading, then always waits another 20 seconds,
                    // so the worst case is about 110 seconds before the audit starts.
                    while (Repo.xmltvLoading && waited < 90) {
                        Thread.sleep(1000)
                        waited++
                    }
                    Thread.sleep(20000)
                    Log.i("BooKooMovie", "AUDIT start rows=${Repo.guideRows.size}")
                    var have = 0
                    var cats = 0
                    var movies = 0
                    var index = 0
                    for (ch in Repo.guideRows) {
                        // index advances for every row, skipped ones included, so the logged
                        // #index is the row's 1-based position in guideRows.
                        index++
                        val programmes = Repo.programmesFor(ch).ifEmpty { try { Repo.programmesForBlocking(ch, 2500L) } catch (e: Exception) { emptyList() } }
                        // Programmes come from the cache first, and otherwise from a blocking
                        // fetch limited to 2500 ms whose errors become an empty list. Rows with no
                        // current programme are left out of every counter.
                        val (cur, _) = Net.nowNext(programmes)
                        if (cur == null) continue
                        have++
                        if (cur.categories.isNotEmpty()) cats++
                        val verdict = MovieDetect.check(ch, cur)
                        if (verdict.isMovie) {
                            // Every movie is counted, but only the first 25 are logged
                            // individually.
                            movies++
                            if (movies <= 25) {
                                Log.i("BooKooMovie", "AUDIT movie #$index " + channelDisplayName(ch.name) + " '" + cur.title + "' cats=" + (cur.categories) + " why=" + verdict.reason)
                            }
                        }
                    }
                    // have counts rows with a current programme, cats counts those whose current
                    // programme has categories, and movies counts those MovieDetect flagged.
                    Log.i("BooKooMovie", "AUDIT channels-with-now=$have withCategories=$cats movies=$movies")
                }
                Unit
            }
            6 -> OfficialLive.LIST.take(0).map { Channel(it.name, "yt:live:${it.channelId}", it.logo, it.group, null, "yt-live-${it.key}", null) }
            7 -> Unit
            8 -> Unit
            9 -> Unit
            10 -> Unit
            // Ids 11 to 18, like id 20, produce null rather than Unit.
            11, 12, 13, 14, 15, 16, 17, 18 -> null
            19 -> Unit
            20 -> null
            21 -> UserSources.cached.filter { it.group == "My Files" }
            22 -> UserSources.cached.filter { it.group == "My Network" }
            23 -> UserSources.cached.filter { it.group == "My Video Sites" }
            24 -> emptyList<Any?>()
            25 -> UserSources.cached.filter { it.group == "My Cloud Links" }
            26 -> UserSources.cached.filter { it.group == "My Kodi" }
            27 -> UserSources.cached.filter { it.group == "My Emby" }
            // Id 28 is the only filter that accepts two groups.
            28 -> UserSources.cached.filter { it.group == "My Plex" || it.group == "Plex Free Movies" }
            else -> emptyList<Any?>()
        }
    }

    companion object {
        @JvmField val instance0 = Producer(0, 0)
        @JvmField val instance1 = Producer(0, 1)
        @JvmField val instance2 = Producer(0, 2)
        @JvmField val instance3 = Producer(0, 3)
        @JvmField val instance4 = Producer(0, 4)
        @JvmField val instance5 = Producer(0, 5)
        @JvmField val instance6 = Producer(0, 6)
        @JvmField val instance7 = Producer(0, 7)
        @JvmField val instance8 = Producer(0, 8)
        @JvmField val instance9 = Producer(0, 9)
        @JvmField val instance10 = Producer(0, 10)
        @JvmField val instance11 = Producer(0, 11)
        @JvmField val instance12 = Producer(0, 12)
        @JvmField val instance13 = Producer(0, 13)
        @JvmField val instance14 = Producer(0, 14)
        @JvmField val instance15 = Producer(0, 15)
        @JvmField val instance16 = Producer(0, 16)
        @JvmField val instance17 = Producer(0, 17)
        @JvmField val instance18 = Producer(0, 18)
        @JvmField val instance19 = Producer(0, 19)
        @JvmField val instance20 = Producer(0, 20)
        @JvmField val instance21 = Producer(0, 21)
        @JvmField val instance22 = Producer(0, 22)
        @JvmField val instance23 = Producer(0, 23)
        @JvmField val instance24 = Producer(0, 24)
        @JvmField val instance25 = Producer(0, 25)
        @JvmField val instance26 = Producer(0, 26)
        @JvmField val instance27 = Producer(0, 27)
        @JvmField val instance28 = Producer(0, 28)
        @JvmField val instance29 = Producer(0, 29)
    }
}
