package com.renlator.player

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The user's own sources: the rows of the selected plug-ins (cached in memory and in
 * user_sources.json), the mixes, shared lineups and headlines. Their channels join Repo.all.
 */
object UserSources {
    /** A combined channel of two channels, stored by Ideas.saveMixes as a pair of names. */
    class Mix(val id: String, val a: String, val b: String)

    /** Sources that failed to play, by source key ("live:<stream id>"), with the reason. */
    object Failures {
        val why = ConcurrentHashMap<String, String>()
        fun failReason(key: String): String = why[key].orEmpty()
    }

    /** Rows of the selected plug-ins from the last build. */
    @Volatile var cached: List<Channel> = emptyList()
    @Volatile private var items: List<RetroItem> = emptyList()
    @Volatile private var mixCh: List<Channel> = emptyList()
    @Volatile private var sig: String? = null
    /** What the last merge put into Repo.all. */
    @Volatile private var merged: List<Channel> = emptyList()

    /** The user's channels: plug-in rows and mixes. */
    val channels: List<Channel> get() = cached + mixCh

    /** The on-demand items (podcast episodes …) of the last build. */
    fun allItems(): List<RetroItem> = items

    /** Brings the user's channels up to date in the background. */
    fun refresh(c: Context) {
        val ctx = c.applicationContext
        Thread({ try { update(ctx) } catch (t: Throwable) { Log.w("BooKooSrc", "refresh: $t") } }, "bk-sources").start()
    }

    /** Rebuilds when the sources changed since the last build, else puts them back in the lineup if a load left them out. */
    internal fun update(c: Context) {
        if (sig != signature(c)) forceRebuild(c)
        else if (!Repo.all.toHashSet().containsAll(channels)) merge()
    }

    /** Builds every selected plug-in's rows now (network I/O) and puts them in the lineup. */
    fun forceRebuild(c: Context) {
        val ctx = c.applicationContext
        val s = signature(ctx)
        val rows = ArrayList<Any>()
        for (key in Plugins.selected(ctx)) {
            val p = Plugins.get(key) ?: continue
            try { rows.addAll(p.rows(ctx)) } catch (t: Throwable) { Log.w("BooKooSrc", "${p.key} rows: $t") }
        }
        val chs = rows.filterIsInstance<Channel>().distinctBy { Layout.key(it) }
        items = rows.filterIsInstance<RetroItem>()
        cached = chs
        sig = s
        mixCh = mixChannels(ctx)
        save(ctx)
        merge()
    }

    /** Replaces the user's channels of Repo.all with the current ones and tells the guide. */
    internal fun merge() = synchronized(Loader) {
        val now = channels
        val old = merged.toHashSet() + now
        Repo.all = Repo.all.filter { it !in old } + now
        merged = now
        Repo.applyFilters(); Repo.applyLayout()
        Loader.channelsListener?.let { l -> Loader.main.post { l() } }
    }

    private fun mixChannels(c: Context): List<Channel> = mixes(c).map { m ->
        val base = cached.firstOrNull { it.name == m.a } ?: Repo.all.firstOrNull { it.name == m.a }
        Channel("${m.a} + ${m.b}", base?.url ?: "mix:${m.id}", base?.logo, "My Mixes", null, null, null)
    }

    // Everything the rows are built from: the selection and each plug-in's stored values.
    private fun signature(c: Context): String {
        val all = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).all.filterKeys { it.startsWith("bkx_") && !it.startsWith("bkx_drop") }
        return (all.toSortedMap().toString() + mixes(c).joinToString { it.id }).hashCode().toString()
    }

    private fun save(c: Context) {
        val a = JSONArray()
        for (ch in cached) a.put(JSONArray().put(ch.name).put(ch.url).put(ch.logo ?: "").put(ch.group).put(ch.epgId ?: ""))
        File(c.filesDir, "user_sources.json").writeText(JSONObject().put("sig", sig).put("rows", a).toString())
    }

    /** The rows of the last build from disk, when none are in memory yet. */
    internal fun load(c: Context) {
        if (cached.isNotEmpty()) return
        try {
            val f = File(c.filesDir, "user_sources.json")
            if (!f.exists()) return
            val o = JSONObject(f.readText())
            val a = o.getJSONArray("rows")
            cached = List(a.length()) { i ->
                val r = a.getJSONArray(i)
                Channel(r.getString(0), r.getString(1), r.getString(2).ifBlank { null }, r.getString(3), r.getString(4).ifBlank { null }, null, null)
            }
            sig = o.optString("sig")
            mixCh = mixChannels(c)
        } catch (t: Throwable) { Log.w("BooKooSrc", "read cache: $t") }
    }

    fun mixes(c: Context): List<Mix> {
        val a = try { JSONArray(c.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getString("mixes", "[]")) } catch (_: Throwable) { JSONArray() }
        return (0 until a.length()).map { val p = a.getJSONArray(it); Mix(p.getString(0) + "\u0001" + p.getString(1), p.getString(0), p.getString(1)) }
    }

    fun mixWrite(c: Context, list: List<Mix>) = Ideas.saveMixes(c, list.map { it.a to it.b })

    /** Imports a shared lineup: its lists replace the same plug-ins' entries. Null when done, else why not. */
    fun shareImport(c: Context, code: String): String? {
        val item = try { Social.query("BktvChat", JSONObject().put("kind", "lineup").put("code", code)).firstOrNull() }
            catch (t: Throwable) { return "Could not reach the lineup: ${t.message}" } ?: return "No lineup with that code"
        val lists = item.optJSONObject("lists") ?: return "That lineup is empty"
        val e = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit()
        val sel = Plugins.selected(c)
        for (key in lists.keys()) {
            val (pfx, max) = PluginsAll.SLOTS[key] ?: continue
            val a = lists.getJSONArray(key)
            for (i in 1..max) {
                val r = if (i <= a.length()) a.getJSONArray(i - 1) else null
                e.putString("$pfx$i", r?.optString(1).orEmpty()).putString("$pfx${i}_name", r?.optString(0).orEmpty())
            }
            if (key !in sel) sel += key
        }
        e.commit()
        Plugins.setSelected(c, sel)
        return null
    }

    /** Headline titles for the guide's crawl, from the "news_url" feed. */
    fun headlines(c: Context): List<String> {
        val url = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getString("news_url", null)?.ifBlank { null }
            ?: "https://feeds.npr.org/1001/rss.xml"
        return PluginsAll.rss(PluginsAll.fetch(url)).mapNotNull { it["title"]?.ifBlank { null } }.take(20)
    }

    /** True for an HLS (.m3u8) stream link. */
    fun hlsStream(url: String): Boolean = url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)

    /** True when a provider login is stored. */
    fun hasSub(c: Context): Boolean = Credentials(c).user.isNotEmpty() && Credentials(c).pass.isNotEmpty()
}
