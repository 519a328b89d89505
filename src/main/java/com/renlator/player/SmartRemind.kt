package com.renlator.player

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Reminder rules that repeat: every episode of a show ("show") or every game of a team ("team"). */
object SmartRemind {
    data class Rule(val kind: String, val key: String, val label: String)

    fun rules(ctx: Context): List<Rule> {
        val a = JSONArray(ctx.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getString("smartRules", null) ?: "[]")
        return (0 until a.length()).map { a.getJSONObject(it) }.map { Rule(it.optString("kind"), it.optString("key"), it.optString("label")) }
    }

    fun saveRules(ctx: Context, rules: List<Rule>) {
        val a = JSONArray()
        for (r in rules) a.put(JSONObject().put("kind", r.kind).put("key", r.key).put("label", r.label))
        ctx.getSharedPreferences("bookoo", Context.MODE_PRIVATE).edit().putString("smartRules", a.toString()).apply()
    }
}
