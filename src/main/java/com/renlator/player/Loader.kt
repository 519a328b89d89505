package com.renlator.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Xml
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream

/**
 * Loads the lineup of the chosen source ("type" in "bookoo": "xtream" = a provider's Xtream-codes
 * server at [Settings.baseUrl] with [Credentials]'s user name and password, "m3u" = the playlist at
 * [Settings.baseUrl], "free" = the free lineup at [FreeLineup.url]) into [Repo], writes
 * aio_channels.json for [ChannelsProvider] and loads the guide in the background.
 */
object Loader {
    val main = Handler(Looper.getMainLooper())
    val guideGen = AtomicInteger()
    @Volatile var channelsListener: (() -> Unit)? = null
    @Volatile var epgListener: (() -> Unit)? = null

    /**
     * Fetches the lineup (again when force, or when Repo.all or Repo.channels was cleared) and returns Repo.channels.
     * Throws an IOException whose message says what went wrong (wrong password, server unreachable).
     */
    @Synchronized
    fun load(ctx: Context, force: Boolean): List<Channel> {
        val app = ctx.applicationContext
        Layout.init(app); Filters.init(app)
        if (!force && Repo.all.isNotEmpty() && Repo.channels.isNotEmpty()) { Repo.applyLayout(); return Repo.channels }
        val type = app.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getString("type", "") ?: ""
        val base = Settings.baseUrl(app)
        val t0 = SystemClock.elapsedRealtime()
        var guide = FreeLineup.Parsed(emptyList(), null, emptyList())
        when (type) {
            "xtream" -> {
                val rd = Credentials(app)
                Repo.all = xtream(base, rd.user, rd.pass) + pro(app)
                guide = FreeLineup.Parsed(emptyList(), null, listOf("$base/xmltv.php?username=${enc(rd.user)}&password=${enc(rd.pass)}"))
            }
            "m3u" -> {
                val text = get(base)
                val tvg = Regex("""(?:url-tvg|x-tvg-url)="([^"]*)"""").find(text.lineSequence().firstOrNull().orEmpty())?.groupValues?.get(1)
                Repo.all = ProSources.parseM3u(text) + pro(app)
                guide = FreeLineup.Parsed(emptyList(), null, tvg.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() })
            }
            "free" -> {
                val url = FreeLineup.url(app)
                if (url.isBlank()) throw IOException("No free lineup address set")
                pro(app)
                guide = FreeLineup.parse(get(url), url)
                IdeasTask(app, 7, guide).run()
            }
            else -> { Log.i("BooKooLoad", "no source chosen"); return emptyList() }
        }
        UserSources.merge()   // the user's own rows join Repo.all; applies the filters and layout
        Log.i("BooKooLoad", "type=$type all=${Repo.all.size} shown=${Repo.shown.size} hidden=${Filters.hiddenCount} in ${SystemClock.elapsedRealtime() - t0} ms")
        runCatching {
            val arr = JSONArray()
            for (ch in Repo.shown) arr.put(JSONObject().put("s", ch.streamId ?: ch.url).put("n", ch.name).put("c", ch.categoryName).put("l", ch.logo ?: ""))
            app.openFileOutput("aio_channels.json", Context.MODE_PRIVATE).use { it.write(arr.toString().toByteArray()) }
        }.onFailure { Log.w("BooKooLoad", "aio_channels.json: $it") }
        val epoch = guideGen.incrementAndGet()
        Repo.clearGuide(); Repo.xmltvLoading = true
        val ids = Repo.all.mapNotNullTo(HashSet(), Repo::gid)
        Thread(DeferredJob(app, guide, ids, epoch, 0), "bk-guide").start()
        return Repo.channels
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun JSONObject.str(k: String) = if (isNull(k)) "" else optString(k).trim()

    /** Live categories and streams of an Xtream-codes server; a refused login says so. */
    fun xtream(base: String, user: String, pass: String): List<Channel> {
        if (base.isBlank()) throw IOException("No server address set")
        val api = "$base/player_api.php?username=${enc(user)}&password=${enc(pass)}"
        val info = runCatching { JSONObject(get(api)) }.getOrElse { if (it is IOException) throw it else throw IOException("Not an Xtream-codes server") }
        if (info.optJSONObject("user_info")?.optInt("auth", 0) != 1) throw IOException("Wrong user name or password")
        val cats = JSONArray(get("$api&action=get_live_categories")).let { a ->
            (0 until a.length()).associate { a.getJSONObject(it).let { o -> o.str("category_id") to o.str("category_name") } }
        }
        val streams = JSONArray(get("$api&action=get_live_streams"))
        return List(streams.length()) { i ->
            val o = streams.getJSONObject(i)
            val id = o.str("stream_id")
            Channel(cleanName(o.str("name")), "$base/live/$user/$pass/$id.ts", o.str("stream_icon").ifEmpty { null },
                cats[o.str("category_id")]?.ifEmpty { null } ?: "Uncategorized", o.str("epg_channel_id").ifEmpty { null },
                id, o.str("direct_source").ifEmpty { null })
        }
    }

    /** The account's own sources (ProSources), only when unlocked; kept in pro_channels.json under their "sig". */
    private fun pro(ctx: Context): List<Channel> {
        val cr = ProSources.creds(ctx)
        val pl = ctx.getSharedPreferences("bookoo_free", 0).getString("pro_pl_url", "").orEmpty().trim()
        val usePl = pl.isNotEmpty() && ProSources.allowed(ctx)
        if (cr == null && !usePl) { ProSources.cache = emptyList(); return emptyList() }
        val list = try {
            (cr?.let { xtream(it.first.trimEnd('/'), it.second, it.third) } ?: emptyList()) +
                (if (usePl) ProSources.parseM3u(get(pl)) else emptyList())
        } catch (e: IOException) { Log.w("BooKooPro", "load: $e"); return ProSources.cachedOrDisk(ctx) }
        val arr = JSONArray()
        for (c in list) arr.put(JSONObject().put("n", c.name).put("u", c.url).put("l", c.logo ?: "").put("g", c.group)
            .put("e", c.epgId ?: "").put("s", c.streamId ?: "").put("d", c.direct ?: ""))
        runCatching { File(ctx.filesDir, "pro_channels.json").writeText(JSONObject().put("sig", ProSources.sig(ctx)).put("channels", arr).toString()) }
        ProSources.index(list); ProSources.cache = list
        return list
    }

    fun open(url: String): InputStream {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000; c.readTimeout = 30_000
        val code = try { c.responseCode } catch (e: IOException) { throw IOException("Can't reach the server (${e.message})", e) }
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) throw IOException("Wrong user name or password")
        if (code !in 200..299) throw IOException("The server answered $code")
        return c.inputStream
    }

    fun get(url: String): String = open(url).bufferedReader().use { it.readText() }

    /** Takes the guide of one chunk (epg id → programmes) of the guide load numbered epoch. */
    class LoaderStartGuidePub(val epoch: Int, val start: Long) : (Map<String, List<Programme>>) -> Unit {
        override fun invoke(chunk: Map<String, List<Programme>>) {
            if (epoch != guideGen.get()) return
            Repo.putGuide(chunk)
            Log.i("BooKooGuide", "guide chunk ${chunk.size} channels at ${SystemClock.elapsedRealtime() - start} ms")
        }
    }
}

/** Lets the held player of PlayerHandoff go when nobody took it over (id 4). */
class HeldPlayerExpiry(private val id: Int) : Runnable {
    override fun run() {
        if (id == 4) { val player = PlayerHandoff.held; PlayerHandoff.held = null; player?.release() }
    }
}

/** XMLTV guides: the free lineup's trimmed guide, or whole guide feeds of which only the lineup's channels are kept. */
object GuideData {
    /** Loads the guide already trimmed to the lineup; false when there is none. */
    fun trimmed(ctx: Context, url: String?, iconKeys: HashSet<String>, pub: Loader.LoaderStartGuidePub): Boolean {
        if (url.isNullOrBlank()) return false
        return Loader.open(url).use { parse(it, null, pub) } > 0
    }

    /** Streams each feed, keeping the programmes of the epg ids in iconKeys. */
    fun feeds(ctx: Context, urls: List<String>, iconKeys: HashSet<String>, pub: Loader.LoaderStartGuidePub) {
        for (u in urls) runCatching { Loader.open(u).use { parse(it, iconKeys, pub) } }
            .onFailure { Log.w("BooKooGuide", "feed $u: $it") }
    }

    private val TIME = ThreadLocal.withInitial { SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US) }

    fun time(s: String): Long {
        val t = s.trim()
        return TIME.get()!!.parse(if (t.length > 14) t else "${t.take(14)} +0000")!!.time
    }

    /** Parses XMLTV (plain or gzip), handing chunks to pub; returns the number of programmes. */
    fun parse(input: InputStream, keep: Set<String>?, pub: (Map<String, List<Programme>>) -> Unit): Int {
        val bin = BufferedInputStream(input)
        bin.mark(2)
        val gz = bin.read() == 0x1f && bin.read() == 0x8b
        bin.reset()
        val parser = Xml.newPullParser()
        parser.setInput(if (gz) GZIPInputStream(bin) else bin, null)
        var chunk = HashMap<String, MutableList<Programme>>()
        var n = 0; var inChunk = 0
        var id: String? = null; var start = 0L; var stop = 0L
        var title = ""; var desc: String? = null; var director: String? = null; var image: String? = null
        val cats = ArrayList<String>(); val actors = ArrayList<String>()
        while (true) {
            val ev = parser.next()
            if (ev == XmlPullParser.END_DOCUMENT) break
            if (ev == XmlPullParser.START_TAG) when (parser.name) {
                "programme" -> {
                    id = parser.getAttributeValue(null, "channel")?.trim()?.lowercase()
                    if (id != null && keep != null && id !in keep) id = null
                    start = runCatching { time(parser.getAttributeValue(null, "start")) }.getOrDefault(0L)
                    stop = runCatching { time(parser.getAttributeValue(null, "stop")) }.getOrDefault(start)
                    title = ""; desc = null; director = null; image = null; cats.clear(); actors.clear()
                }
                "title" -> if (id != null && title.isEmpty()) title = parser.nextText().trim()
                "desc" -> if (id != null && desc == null) desc = parser.nextText().trim()
                "category" -> if (id != null) cats += parser.nextText().trim()
                "actor" -> if (id != null) actors += parser.nextText().trim()
                "director" -> if (id != null && director == null) director = parser.nextText().trim()
                "icon" -> if (id != null) image = parser.getAttributeValue(null, "src")
            } else if (ev == XmlPullParser.END_TAG && parser.name == "programme") {
                val cid = id
                if (cid != null && start > 0) {
                    chunk.getOrPut(cid) { ArrayList() } += Programme(title, start, stop, desc, cats.toList(), actors.toList(), director, image)
                    n++; inChunk++
                    if (inChunk >= 2000) { pub(chunk); chunk = HashMap(); inChunk = 0 }
                }
                id = null
            }
        }
        if (chunk.isNotEmpty()) pub(chunk)
        return n
    }
}

/**
 * The free lineup: one JSON file at [url] (free/lineup.json on the stored server address) of the form
 * {"channels":[{"name","url","logo","group","id","zips":[ZIP prefixes; none = everywhere]}],
 *  "guide": the guide trimmed to these channels, "epg": [the original guide feeds]}; links may be
 * relative to the file. [forZip] keeps the channels of the stored "zip".
 */
object FreeLineup {
    class Parsed(val items: List<Pair<Channel, List<String>>>, val guide: String?, val epg: List<String>)

    fun url(ctx: Context): String = Settings.baseUrl(ctx).let { if (it.isEmpty()) "" else "$it/free/lineup.json" }

    fun parse(text: String, base: String): Parsed {
        val o = JSONObject(text)
        fun abs(u: String) = runCatching { URL(URL(base), u).toString() }.getOrDefault(u) // "yt:…", "localnews:" stay as they are
        val arr = o.optJSONArray("channels") ?: JSONArray()
        val items = List(arr.length()) { i ->
            val c = arr.getJSONObject(i)
            val zips = c.optJSONArray("zips")?.let { z -> List(z.length()) { z.getString(it) } } ?: emptyList()
            Channel(cleanName(c.optString("name")), abs(c.optString("url")), c.optString("logo").ifBlank { null }?.let { abs(it) },
                c.optString("group").ifBlank { "Free TV" }, c.optString("id").ifBlank { null }, null, null) to zips
        }
        val epg = o.optJSONArray("epg")?.let { a -> List(a.length()) { abs(a.getString(it)) } } ?: emptyList()
        return Parsed(items, o.optString("guide").ifBlank { null }?.let { abs(it) }, epg)
    }

    fun forZip(ctx: Context, parsed: Parsed): List<Channel> {
        val zip = (ctx.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getString("zip", "") ?: "").trim()
        return parsed.items.filter { (_, zips) -> zips.isEmpty() || zips.any { zip.startsWith(it) } }.map { it.first }
    }
}

/** The stored provider account ("user" / "pass" in "bookoo"). */
class Credentials(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("bookoo", Context.MODE_PRIVATE)
    val user: String = (prefs.getString("user", "") ?: "").trim()
    val pass: String = prefs.getString("pass", "") ?: ""
}

private val REGION_PREFIX = Regex("""^\s*[\[(]?[A-Za-z]{2,3}[\])]?\s*[|:]\s*""")

/** A name as the screens show it: tidied, without a leading country code such as "US | " or "UK: ". */
fun channelDisplayName(name: String): String = cleanName(name.replace(REGION_PREFIX, "")).ifEmpty { cleanName(name) }
@JvmName("channelDisplayNameOf")
fun String.channelDisplayName(): String = channelDisplayName(this)

internal val BLANKS = Regex("\\s+")

/** Collapses runs of blanks and drops separators left at either end. */
fun cleanName(name: String): String = name.replace(BLANKS, " ").trim().trim('|', '-', ':', '\u2022', ' ')
