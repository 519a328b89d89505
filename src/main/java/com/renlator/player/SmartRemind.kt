package com.renlator.player

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reminders: one airing ("reminders" in "bookoo", layout key and start) and rules that repeat, every
 * episode of a show ("show") or every game of a team ("team"). [check] pops up what starts soon.
 */
object SmartRemind {
    data class Rule(val kind: String, val key: String, val label: String)
    private val TEAMS = Regex("\\s+(?:vs\\.?|v|at|@)\\s+", RegexOption.IGNORE_CASE)
    private val popped = HashSet<String>()

    fun rules(ctx: Context): List<Rule> {
        val a = JSONArray(ctx.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getString("smartRules", null) ?: "[]")
        return (0 until a.length()).map { a.getJSONObject(it) }.map { Rule(it.optString("kind"), it.optString("key"), it.optString("label")) }
    }

    fun saveRules(ctx: Context, rules: List<Rule>) {
        val a = JSONArray()
        for (r in rules) a.put(JSONObject().put("kind", r.kind).put("key", r.key).put("label", r.label))
        ctx.getSharedPreferences("bookoo", Context.MODE_PRIVATE).edit().putString("smartRules", a.toString()).apply()
    }

    /** Sets a reminder on [p] of [ch], then offers a rule for every episode or every game of a team in its title. */
    fun remind(a: Activity, ch: Channel, p: Programme) {
        val prefs = a.getSharedPreferences("bookoo", Context.MODE_PRIVATE)
        prefs.edit().putStringSet("reminders", prefs.getStringSet("reminders", emptySet()).orEmpty() + "${Layout.key(ch)}|${p.start}").apply()
        val teams = p.title.split(TEAMS).map { it.trim() }.filter { it.isNotEmpty() }.takeIf { it.size > 1 }.orEmpty()
        fun add(r: Rule) = saveRules(a, (rules(a) + r).distinct())
        Net.popup(a, "\u23F0 Reminder set: ${p.title}", listOf("\uD83D\uDCFA Every episode" to { add(Rule("show", p.title.lowercase(), p.title)) }) +
            teams.map { t -> "\uD83C\uDFDF Every $t game" to { add(Rule("team", t.lowercase(), t)) } })
    }

    /**
     * On the screen in front, pops up once what starts within five minutes on a guide row: a
     * reminded airing, a followed title, or a rule's show or team. OK tunes the channel.
     */
    fun check(a: AppCompatActivity) {
        if (!a.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        val prefs = a.getSharedPreferences("bookoo", Context.MODE_PRIVATE)
        val marks = prefs.getStringSet("reminders", emptySet()).orEmpty()
        val follows = prefs.getStringSet("follows", emptySet()).orEmpty()
        val rules = rules(a)
        val now = System.currentTimeMillis()
        for (ch in Repo.guideRows) for (p in Repo.programmesFor(ch)) {
            if (p.start <= now || p.start > now + 300000L) continue
            val t = p.title.lowercase()
            if ("${Layout.key(ch)}|${p.start}" !in marks && p.title !in follows && rules.none { if (it.kind == "team") t.contains(it.key) else t == it.key }) continue
            if (!popped.add("${p.title}|${p.start}")) continue
            AlertDialog.Builder(a).setTitle("\u23F0 Starting soon").setMessage("${p.title}\n${Net.hm.format(p.start)} on ${channelDisplayName(ch.name)}")
                .setPositiveButton("OK") { _, _ -> if (a is PlayerActivity) PlayerArgAction(0, a)(ch) else (a as? GuideActivity)?.play(ch) }
                .setNegativeButton("Not now", null).show()
            return
        }
    }
}
