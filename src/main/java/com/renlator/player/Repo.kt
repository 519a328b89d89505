package com.renlator.player

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import java.util.concurrent.ConcurrentHashMap

/**
 * The lineup in memory. [all] is what the loader fetched; [applyFilters] leaves out what
 * [Filters] hides and [applyLayout] applies [Layout]: [channels] are the filtered channels in
 * guide order (hidden ones included), [shown] and [guideRows] the ones the guide shows.
 */
object Repo {
    @Volatile var all: List<Channel> = emptyList()
    @Volatile var channels: List<Channel> = emptyList()
    @Volatile var shown: List<Channel> = emptyList()
    val guideRows: List<Channel> get() = shown
    /** Layout key → index in [channels]. */
    @Volatile var keyIdx: HashMap<String, Int>? = null
    /** Stream id (or url) → index in [channels]. */
    @Volatile var sidIdx: HashMap<String, Int>? = null
    @Volatile private var filtered: List<Channel> = emptyList()
    @Volatile private var filteredFrom: List<Channel>? = null

    /** The channel on screen and its group; also kept for the widget as "wd_last". */
    @Volatile var lastPlayed: Pair<Channel, String?>? = null
        set(v) {
            field = v
            val c = Layout.ctx ?: return
            val name = v?.first?.name?.let { channelDisplayName(it) } ?: return
            val p = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
            if (p.getString("wd_last", "") == name) return
            p.edit().putString("wd_last", name).apply()
            val ids = AppWidgetManager.getInstance(c).getAppWidgetIds(ComponentName(c, BkWidget::class.java))
            if (ids.isNotEmpty()) c.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(c, BkWidget::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        }

    private val guide = ConcurrentHashMap<String, List<Programme>>()
    private val waiting = ConcurrentHashMap<String, MutableList<() -> Unit>>()

    /** True while the guide of the current load is still coming in; clearing it lets [ensure]'s waiters go. */
    @Volatile var xmltvLoading = false
        set(v) { field = v; if (!v) waiting.keys.toList().forEach { release(it) } }

    /** Leaves out what [Filters] hides from [all], then applies the layout. */
    fun applyFilters() {
        val src = all
        val seen = HashSet<String>()
        val out = if (Filters.bypass) src else src.filter { Filters.keep(it) && (!Filters.dedupe || seen.add(dedupeKey(it))) }
        Filters.hiddenCount = src.size - out.size
        filtered = out; filteredFrom = src
        layout()
    }

    private fun dedupeKey(ch: Channel) = Layout.key(ch).replace(Filters.QUALITY, "").replace(BLANKS, " ").trim()

    /** Applies [Layout] to the filtered channels (filtering again first when [all] has changed). */
    fun applyLayout() { if (filteredFrom !== all) applyFilters() else layout() }

    private fun layout() {
        val moved = filtered.map { ch -> val k = Layout.key(ch); (Layout.chGroup[k]?.let { ch.copy(group = it) } ?: ch) to k }
        val byGroup = moved.groupBy { it.first.group }
        val groups = Layout.groupOrder.filter { it in byGroup } + byGroup.keys.filter { it !in Layout.groupOrder }
        val ordered = groups.flatMap { g ->
            val order = Layout.chOrder[g]?.withIndex()?.associate { (i, k) -> k to i } ?: emptyMap()
            byGroup.getValue(g).sortedBy { order[it.second] ?: Int.MAX_VALUE }
        }
        val c = Layout.ctx
        val dead = if (c?.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)?.getBoolean("hideDead", false) == true) Net.list(c).toHashSet() else emptySet()
        val visible = ordered.filter { (ch, k) ->
            k !in Layout.hiddenCh && ch.group !in Layout.hiddenGroups && ch.streamId !in dead
        }.map { it.first }
        keyIdx = HashMap<String, Int>().apply { ordered.forEachIndexed { i, (_, k) -> putIfAbsent(k, i) } }
        sidIdx = HashMap<String, Int>().apply { ordered.forEachIndexed { i, (ch, _) -> putIfAbsent(ch.streamId ?: ch.url, i) } }
        channels = ordered.map { it.first }; shown = visible
    }

    /** The guide's channels of one group; "All" is every shown channel, "★ Favorites" the favourites in their order. */
    fun channelsIn(group: String?): List<Channel> = when (group) {
        null, "All" -> guideRows
        "\u2605 Favorites" -> Layout.favs.mapNotNull { k -> shown.firstOrNull { Layout.key(it) == k } }
        else -> guideRows.filter { it.group == group }
    }

    /** The channel with this stream id (or url, or layout key). */
    fun findSid(sid: String?): Channel? {
        if (sid == null) return null
        val i = sidIdx?.get(sid) ?: keyIdx?.get(sid) ?: return null
        return channels.getOrNull(i)
    }

    /** The channel's guide id: its epg id, trimmed and lowercased; null without one. */
    fun gid(ch: Channel) = ch.epgId?.trim()?.lowercase()?.ifEmpty { null }

    fun programmesFor(ch: Channel): List<Programme> = gid(ch)?.let { guide[it] } ?: emptyList()

    /** Waits up to timeoutMs for the channel's guide while it is still loading. */
    fun programmesForBlocking(ch: Channel, timeoutMs: Long): List<Programme> {
        val until = System.currentTimeMillis() + timeoutMs
        while (state(ch) == GuideState.LOADING && System.currentTimeMillis() < until) Thread.sleep(50)
        return programmesFor(ch)
    }

    fun state(ch: Channel): GuideState {
        val id = gid(ch) ?: return GuideState.NONE
        return when {
            !guide[id].isNullOrEmpty() -> GuideState.READY
            xmltvLoading -> GuideState.LOADING
            else -> GuideState.NONE
        }
    }

    /** Runs done on the main thread once the channel's guide has landed (or the guide load ended). */
    fun ensure(ch: Channel, done: () -> Unit) {
        val id = gid(ch)
        if (id == null || state(ch) != GuideState.LOADING) { Loader.main.post(done); return }
        waiting.getOrPut(id) { java.util.Collections.synchronizedList(ArrayList()) }.add(done)
        if (state(ch) != GuideState.LOADING) release(id)
    }

    private fun release(id: String) { waiting.remove(id)?.toList()?.forEach { Loader.main.post(it) } }

    /** Adds one chunk of guide (epg id → programmes) and wakes the channels waiting for it. */
    fun putGuide(chunk: Map<String, List<Programme>>) {
        for ((k, l) in chunk) {
            val id = k.lowercase()
            guide[id] = (guide[id].orEmpty() + l).sortedBy { it.start }
            release(id)
        }
    }

    fun clearGuide() = guide.clear()
}
