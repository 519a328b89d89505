package com.renlator.player

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Viewing profiles, kept as "profiles" (a JSON list of name and kids flag) in "bookoo_free" with
 * the one in use as "profile". While a kids-only profile is in use only Kids & Family channels
 * pass [Filters.keep].
 */
object Profiles {
    private fun prefs(c: Context) = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)

    /** Every profile as name to kidsOnly, in the order they were made. */
    fun all(c: Context): List<Pair<String, Boolean>> {
        val a = runCatching { JSONArray(prefs(c).getString("profiles", "") ?: "") }.getOrElse { JSONArray() }
        return List(a.length()) { a.getJSONObject(it).let { o -> o.getString("name") to o.optBoolean("kids") } }
    }

    /** Null when the profile was made, else why not. */
    fun add(ctx: Context, name: String, kidsOnly: Boolean): String? {
        val list = all(ctx)
        if (list.any { it.first.equals(name, true) }) return "There is already a profile called $name."
        val a = JSONArray()
        (list + (name to kidsOnly)).forEach { a.put(JSONObject().put("name", it.first).put("kids", it.second)) }
        prefs(ctx).edit().putString("profiles", a.toString()).apply()
        return null
    }

    /** The profile in use, "" for none. */
    fun current(c: Context): String = prefs(c).getString("profile", "") ?: ""

    /** Switches to a profile ("" for none) and re-applies the filters to the lineup. */
    fun use(c: Context, name: String) {
        val kids = all(c).any { it.first == name && it.second }
        prefs(c).edit().putString("profile", name).putBoolean("profile_kids", kids).apply()
        Repo.applyFilters(); Repo.applyLayout()
    }

    /** Whether a channel may show under the profile in use: with a kids-only one, only Kids & Family channels. */
    fun allows(c: Context?, ch: Channel): Boolean =
        c == null || !prefs(c).getBoolean("profile_kids", false) || genre(ch) == "Kids & Family"

    /** The genre that ProSources' rules give the channel's group, else its name. */
    private fun genre(ch: Channel): String? {
        val g = ProSources.classify(ch.groupRaw); val n = ProSources.classify(ch.name)
        return (ProSources.RULES.firstOrNull { it.second.containsMatchIn(g) } ?: ProSources.RULES.firstOrNull { it.second.containsMatchIn(n) })?.first
    }
}
