package com.renlator.player

import android.content.Context
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * One playable item. kind: 'y' a YouTube video ([id]), 'e' a site embed page ([file]), 'u' a
 * file of the user's own media server ([mediaUrl] with {OFF}/{TICKS}/{MS}), anything else a plain
 * video file ([mediaUrl], "{LOCAL}" = this device's file server). [src] is the credit/source line.
 */
data class RetroItem(
    val id: String,
    val kind: Char,
    val title: String,
    val durSec: Int,
    val file: String? = null,
    val src: String? = null,
    val mediaUrl: String? = null,
    val show: String? = null,
)

/** One slot of a retro lineup: [item] from [from] to [to] s, starting [startMs] into the loop; [prog] numbers the programme it belongs to. */
data class RetroSeg(val item: RetroItem, val from: Int, val to: Int, val ad: Boolean, val prog: Int, val startMs: Long)

/**
 * Scheduled ("retro") channels, url "yt:retro-KEY": each lineup is a loop of programme parts with
 * ad breaks, anchored at [ANCHOR], its programmes in the episode order the viewer picked
 * ([Ideas.orders]). Lineups come from the "web_base" setting (prefs "bookoo"), /retro/lineups.json.
 */
object Retro {
    /** Start of every lineup's loop: 2024-01-01 00:00 UTC. */
    const val ANCHOR = 1704067200000L
    @Volatile var app: Context? = null
    @Volatile var warmAsked = false
    val io: ExecutorService = Executors.newSingleThreadExecutor()

    class Lineup(val segs: List<RetroSeg>, val loopMs: Long, val block: Boolean)
    private class Src(val progs: List<Pair<RetroItem, List<Int>>>, val ads: List<RetroItem>, val block: Boolean)
    @Volatile private var lineups: Map<String, Src>? = null
    private val built = java.util.concurrent.ConcurrentHashMap<String, Lineup>()

    fun webBase(ctx: Context?): String = ctx?.getSharedPreferences("bookoo", Context.MODE_PRIVATE)
        ?.getString("web_base", null) ?: "https://www.appmaker.example"

    fun isRetro(c: Channel?): Boolean = c?.url?.startsWith("yt:retro-") == true
    fun lineup(c: Channel): Lineup? {
        val key = c.url.removePrefix("yt:retro-"); val src = lineups?.get(key) ?: return null; val order = Ideas.orders[key] ?: ""
        return built.getOrPut("$key/$order") { build(when (order) { "shuffle" -> src.progs.shuffled(java.util.Random(key.hashCode().toLong())); "newest" -> src.progs.reversed(); else -> src.progs }, src.ads, src.block) }
    }
    /** Channels drawn with their block ("_g"/"_w") logo variants. */
    fun blockLogo(c: Channel): Boolean = isRetro(c) && lineup(c)?.block == true

    /** Loads the lineups once (videos YouTube refused, prefs "bookoo_retro" "bad", are left out). */
    fun init(ctx: Context) {
        if (app == null) app = ctx.applicationContext
        if (lineups != null) return
        synchronized(this) {
            if (lineups != null) return
            val bad = ctx.getSharedPreferences("bookoo_retro", Context.MODE_PRIVATE).getStringSet("bad", emptySet()) ?: emptySet()
            val chs = try { JSONObject(YtChannels.get("${webBase(ctx)}/retro/lineups.json")).getJSONArray("channels") }
                catch (e: Exception) { Log.w("BooKooRetro", "lineups: $e"); return }
            val out = HashMap<String, Src>()
            for (i in 0 until chs.length()) {
                val ch = chs.getJSONObject(i)
                val progs = ArrayList<Pair<RetroItem, List<Int>>>(); val ads = ArrayList<RetroItem>()
                val items = ch.getJSONArray("items")
                for (k in 0 until items.length()) {
                    val o = items.getJSONObject(k)
                    val item = RetroItem(o.getString("id"), o.optString("kind", "a")[0], o.optString("title"), o.optInt("dur"),
                        o.optString("file").ifEmpty { null }, o.optString("src").ifEmpty { null },
                        o.optString("media").ifEmpty { null }, o.optString("show").ifEmpty { null })
                    if (item.kind == 'y' && item.id in bad) continue
                    if (o.optBoolean("ad")) ads += item
                    else progs += item to (o.optJSONArray("breaks")?.let { b -> (0 until b.length()).map { b.getInt(it) } } ?: emptyList())
                }
                out[ch.getString("key")] = Src(progs, ads, ch.optBoolean("block"))
            }
            lineups = out
            Log.i("BooKooRetro", "lineups: ${out.keys}")
        }
    }

    /** Each programme is cut at its breaks, with the next ad (round robin) in each break. */
    fun build(progs: List<Pair<RetroItem, List<Int>>>, ads: List<RetroItem>, block: Boolean): Lineup {
        val segs = ArrayList<RetroSeg>(); var ms = 0L; var adIdx = 0
        fun add(item: RetroItem, from: Int, to: Int, ad: Boolean, prog: Int) {
            segs += RetroSeg(item, from, to, ad, prog, ms); ms += (to - from) * 1000L
        }
        progs.forEachIndexed { p, (item, breaks) ->
            val cuts = listOf(0) + breaks.filter { it in 1 until item.durSec } + item.durSec
            for (k in 0 until cuts.size - 1) {
                add(item, cuts[k], cuts[k + 1], false, p)
                if (k < cuts.size - 2 && ads.isNotEmpty()) ads[adIdx++ % ads.size].let { add(it, 0, it.durSec, true, p) }
            }
        }
        return Lineup(segs, ms, block)
    }

    /** The segment playing on [c] at [t] and the seconds into it, or null without a lineup. */
    fun now(c: Channel, t: Long): Pair<Int, Int>? {
        val l = lineup(c) ?: return null
        if (l.segs.isEmpty() || l.loopMs <= 0) return null
        val off = Math.floorMod(t - ANCHOR, l.loopMs)
        val i = l.segs.indexOfLast { it.startMs <= off }
        return Pair(i, ((off - l.segs[i].startMs) / 1000L).toInt())
    }
}
