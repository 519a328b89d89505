package com.renlator.player

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's layout of the lineup, kept as one JSON text under the "layout" pref of "bookoo":
 * favourites, hidden channels and groups, the group order, each group's channel order and the
 * channels moved to another group. Channels are named by [key].
 */
object Layout {
    val favs = LinkedHashSet<String>()
    val hiddenCh = HashSet<String>()
    val hiddenGroups = HashSet<String>()
    val groupOrder = ArrayList<String>()
    val chOrder = HashMap<String, ArrayList<String>>()
    val chGroup = HashMap<String, String>()
    @Volatile var ctx: Context? = null

    /** A channel's layout key: its tidied name, lowercased, so the layout outlives a source's ids and links. */
    fun key(ch: Channel): String = cleanName(ch.name).lowercase()

    fun init(ctx: Context) {
        this.ctx = ctx.applicationContext
        val o = runCatching { JSONObject(ctx.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getString("layout", "") ?: "") }
            .getOrElse { JSONObject() }
        fun strs(a: JSONArray?) = List(a?.length() ?: 0) { a!!.getString(it) }
        favs.clear(); favs.addAll(strs(o.optJSONArray("favs")))
        hiddenCh.clear(); hiddenCh.addAll(strs(o.optJSONArray("hiddenCh")))
        hiddenGroups.clear(); hiddenGroups.addAll(strs(o.optJSONArray("hiddenGroups")))
        groupOrder.clear(); groupOrder.addAll(strs(o.optJSONArray("groupOrder")))
        chOrder.clear(); o.optJSONObject("chOrder")?.let { m -> m.keys().forEach { chOrder[it] = ArrayList(strs(m.optJSONArray(it))) } }
        chGroup.clear(); o.optJSONObject("chGroup")?.let { m -> m.keys().forEach { chGroup[it] = m.getString(it) } }
    }

    /** Reads the stored layout again (after a restore) and re-applies it. */
    fun reload(ctx: Context) {
        init(ctx)
        Repo.applyLayout()
        Log.i("BooKooLayout", "reloaded favs=${favs.size} hidden=${hiddenCh.size}")
    }

    fun save() {
        val c = ctx ?: return
        val o = JSONObject()
            .put("favs", JSONArray(favs)).put("hiddenCh", JSONArray(hiddenCh))
            .put("hiddenGroups", JSONArray(hiddenGroups)).put("groupOrder", JSONArray(groupOrder))
            .put("chOrder", JSONObject().apply { chOrder.forEach { (g, l) -> put(g, JSONArray(l)) } })
            .put("chGroup", JSONObject(chGroup))
        c.getSharedPreferences("bookoo", Context.MODE_PRIVATE).edit().putString("layout", o.toString()).apply()
    }
}
