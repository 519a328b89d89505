package com.renlator.player

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Which channels of the lineup are left out, kept as one JSON text under the "filters" pref of
 * "bookoo". Adult/XXX channels are hidden until the user shows them.
 */
object Filters {
    val hiddenCats = HashSet<String>()
    val hiddenRegions = HashSet<String>()
    val hiddenQuality = HashSet<String>()
    val hiddenTypes = hashSetOf("Adult/XXX")
    val keywords = HashSet<String>()
    var include = ""
    var exclude = ""
    var guideOnly = false
    var dedupe = false
    var bypass = false
    /** How many channels the last [Repo.applyFilters] left out. */
    @Volatile var hiddenCount = 0
    @Volatile private var ctx: Context? = null

    private val REGION = Regex("""^\W*([A-Za-z]{2,3})\s*[|:\-/\]]""")
    internal val QUALITY = Regex("""\b(4K|UHD|FHD|HD|SD)\b""", RegexOption.IGNORE_CASE)
    private val ADULT = Regex("""\b(adult|adults|xxx|porn)\b|18\+""", RegexOption.IGNORE_CASE)

    /** A leading country code such as "UK |" or "US:" of the name or the group, upper-cased; "" without one. */
    fun region(ch: Channel): String =
        (REGION.find(ch.name) ?: REGION.find(ch.groupRaw))?.groupValues?.get(1)?.uppercase() ?: ""

    /** "4K", "FHD", "HD" or "SD" from the name; "" without a mark. */
    fun quality(ch: Channel): String =
        QUALITY.find(ch.name)?.value?.uppercase()?.let { if (it == "UHD") "4K" else it } ?: ""

    fun types(ch: Channel): Set<String> =
        if (ADULT.containsMatchIn(ch.groupRaw) || ADULT.containsMatchIn(ch.name)) setOf("Adult/XXX") else emptySet()

    private fun terms(s: String) = s.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }

    /** Whether one channel passes the filters (dedupe and bypass are applied over the whole list by Repo). */
    fun keep(ch: Channel): Boolean {
        val name = ch.name.lowercase()
        val text = "$name ${ch.group.lowercase()}"
        if (ch.groupRaw in hiddenCats || ch.group in hiddenCats) return false
        if (!Profiles.allows(ctx, ch)) return false
        if (hiddenRegions.isNotEmpty() && region(ch) in hiddenRegions) return false
        if (hiddenQuality.isNotEmpty() && quality(ch) in hiddenQuality) return false
        if (types(ch).any { it in hiddenTypes }) return false
        if (keywords.any { it.isNotBlank() && name.contains(it.lowercase()) }) return false
        val inc = terms(include)
        if (inc.isNotEmpty() && inc.none { text.contains(it) }) return false
        if (terms(exclude).any { text.contains(it) }) return false
        if (guideOnly && ch.epgId.isNullOrBlank()) return false
        return true
    }

    fun init(ctx: Context) {
        this.ctx = ctx.applicationContext
        val o = runCatching { JSONObject(ctx.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getString("filters", "") ?: "") }
            .getOrElse { JSONObject().put("types", JSONArray(listOf("Adult/XXX"))) }
        fun set(s: HashSet<String>, k: String) { s.clear(); o.optJSONArray(k)?.let { a -> for (i in 0 until a.length()) s += a.getString(i) } }
        set(hiddenCats, "cats"); set(hiddenRegions, "regions"); set(hiddenQuality, "quality"); set(hiddenTypes, "types"); set(keywords, "keywords")
        include = o.optString("include"); exclude = o.optString("exclude")
        guideOnly = o.optBoolean("guideOnly"); dedupe = o.optBoolean("dedupe"); bypass = o.optBoolean("bypass")
    }

    fun save() {
        val c = ctx ?: return
        val o = JSONObject().put("cats", JSONArray(hiddenCats)).put("regions", JSONArray(hiddenRegions))
            .put("quality", JSONArray(hiddenQuality)).put("types", JSONArray(hiddenTypes)).put("keywords", JSONArray(keywords))
            .put("include", include).put("exclude", exclude)
            .put("guideOnly", guideOnly).put("dedupe", dedupe).put("bypass", bypass)
        c.getSharedPreferences("bookoo", Context.MODE_PRIVATE).edit().putString("filters", o.toString()).apply()
    }
}
