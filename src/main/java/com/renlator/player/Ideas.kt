package com.renlator.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The viewer's own ideas: named lists of retro items, mixes, followed titles, episode orders per
 * retro channel, plus the "coming up next" bumper and next-episode chaining. Kept in "bookoo".
 */
object Ideas {
    val main = Handler(Looper.getMainLooper())
    /** Application context, set by the screens that use the no-argument members. */
    @Volatile var app: Context? = null
    val ORDER_NAMES: Map<String, String> = linkedMapOf("" to "In order", "shuffle" to "Shuffled", "newest" to "Newest first")

    private var ordersRead: MutableMap<String, String>? = null
    private var listsRead: MutableMap<String, MutableList<RetroItem>>? = null

    /** Episode order per retro channel, one of [ORDER_NAMES]' keys. */
    val orders: MutableMap<String, String>
        get() = ordersRead ?: HashMap<String, String>().also { m ->
            val p = prefs() ?: return m
            val o = JSONObject(p.getString("ideaOrders", null) ?: "{}")
            for (k in o.keys()) m[k] = o.optString(k)
            ordersRead = m
        }

    /** Lists by name; ids that no library holds any more are left out. */
    val lists: MutableMap<String, MutableList<RetroItem>>
        get() = listsRead ?: LinkedHashMap<String, MutableList<RetroItem>>().also { m ->
            val p = prefs() ?: return m
            val o = JSONObject(p.getString("ideaLists", null) ?: "{}")
            if (o.length() > 0) {
                val byId = UserSources.allItems().associateBy { it.id }
                for (k in o.keys()) {
                    val ids = o.optJSONArray(k) ?: JSONArray()
                    m[k] = (0 until ids.length()).mapNotNullTo(ArrayList()) { byId[ids.optString(it)] }
                }
            }
            listsRead = m
        }

    private fun prefs() = (app ?: Retro.app)?.getSharedPreferences("bookoo", Context.MODE_PRIVATE)

    fun dlg(activity: Activity): AlertDialog.Builder {
        app = activity.applicationContext
        return AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
    }

    fun saveOrders() {
        prefs()?.edit()?.putString("ideaOrders", JSONObject(orders).toString())?.apply()
    }

    fun saveLists() {
        val o = JSONObject()
        for ((k, v) in lists) o.put(k, JSONArray(v.map { it.id }))
        prefs()?.edit()?.putString("ideaLists", o.toString())?.apply()
    }

    /** Replaces every list; entries are items or item ids. */
    fun saveLists(ctx: Context, all: Map<String, List<*>>) {
        app = ctx.applicationContext
        val byId = UserSources.allItems().associateBy { it.id }
        listsRead = LinkedHashMap<String, MutableList<RetroItem>>().also { m ->
            for ((k, v) in all) m[k] = v.mapNotNullTo(ArrayList()) { if (it is RetroItem) it else byId[it.toString()] }
        }
        val o = JSONObject()
        for ((k, v) in all) o.put(k, JSONArray(v.map { if (it is RetroItem) it.id else it.toString() }))
        prefs()?.edit()?.putString("ideaLists", o.toString())?.apply()
    }

    /** Mixes of two channel names, read back by UserSources as one channel each. */
    fun saveMixes(ctx: Context, mixes: List<Pair<String, String>>) {
        val a = JSONArray()
        for ((x, y) in mixes) a.put(JSONArray().put(x).put(y))
        ctx.getSharedPreferences("bookoo", Context.MODE_PRIVATE).edit().putString("mixes", a.toString()).apply()
    }

    fun toast(ctx: Context, msg: String) {
        main.post { Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show() }
    }

    /** Follows or unfollows a title; true when it is followed now. */
    fun toggleFollow(ctx: Context, title: String): Boolean {
        val p = ctx.getSharedPreferences("bookoo", Context.MODE_PRIVATE)
        val set = HashSet(p.getStringSet("follows", emptySet()) ?: emptySet())
        val on = set.add(title) || !set.remove(title)
        p.edit().putStringSet("follows", set).apply()
        return on
    }

    /** What began in the last half hour on the guide's channels, newest first; picking one hands on the channel. */
    fun latestPage(activity: Activity, onPick: (Any?) -> Unit) {
        val now = System.currentTimeMillis()
        val fresh = Repo.guideRows.mapNotNull { ch -> Repo.programmesFor(ch).firstOrNull { it.start <= now && it.stop > now && now - it.start < 1800000L }?.let { ch to it } }
            .sortedByDescending { it.second.start }.take(40)
        if (fresh.isEmpty()) { Toast.makeText(activity, "Nothing has just started", Toast.LENGTH_SHORT).show(); return }
        Net.popup(activity, "Just started", fresh.map { (ch, p) ->
            "${p.title}  \u2014 ${channelDisplayName(ch.name)}, ${(now - p.start) / 60000} min ago" to { onPick(ch) }
        })
    }

    /** The "Coming up next" card of the player; a tap on it calls [onTap]. */
    fun bumper(activity: Activity, onTap: () -> Unit) {
        val card = Net.label(activity, "", 16f, Color.WHITE)
        card.visibility = View.GONE
        card.setPadding(Net.dp(activity, 14), Net.dp(activity, 8), Net.dp(activity, 14), Net.dp(activity, 8))
        card.background = Net.round(activity, -872415232, Net.ACCENT, 8, 1)
        card.setOnClickListener { onTap() }
        activity.addContentView(card, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
            topMargin = Net.dp(activity, 24); rightMargin = Net.dp(activity, 24)
        })
        val last = Ref.ObjectRef<String>()
        last.element = ""
        main.postDelayed(BumperTick(activity, { Repo.lastPlayed?.first }, last, card), 5000)
    }

    /** The episode after [item] in its show, in library order. */
    fun nextEpisode(item: RetroItem): RetroItem? {
        val show = item.show ?: return null
        val eps = UserSources.allItems().filter { it.show == show }
        val i = eps.indexOfFirst { it.id == item.id }
        return if (i >= 0) eps.getOrNull(i + 1) else null
    }

    /** Remembers a watched title (last 50), newest first. */
    fun noteTitle(ctx: Context, ch: Channel?, title: String) {
        val p = ctx.getSharedPreferences("bookoo", Context.MODE_PRIVATE)
        val old = JSONArray(p.getString("seenTitles", null) ?: "[]")
        val a = JSONArray().put(title)
        for (i in 0 until old.length()) if (old.optString(i) != title && a.length() < 50) a.put(old.optString(i))
        p.edit().putString("seenTitles", a.toString()).apply()
    }
}
