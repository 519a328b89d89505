package com.renlator.player

import android.content.Context
import android.os.Build
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/** Letters and digits of party and lineup codes. */
const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

/**
 * The social back end: presence, chat rooms, parties, shared lineups and remote control, kept as
 * items of data collections. Its address is the "social_url" setting of bookoo_free.
 */
object Social {
    const val BASE = "https://www.wixapis.com/wix-data/v2"
    @Volatile private var app: Context? = null

    /** A lineup someone shared; [code] fetches it. */
    data class Shared(val code: String, val title: String)

    /** The channel this device is watching, as Repo.lastPlayed holds it. */
    val nowSid: String get() = Repo.lastPlayed?.first?.let { it.streamId ?: it.url }.orEmpty()
    val nowName: String get() = Repo.lastPlayed?.first?.let { channelDisplayName(it.name) }.orEmpty()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).also { app = ctx.applicationContext }

    /** This device's id, made once. */
    fun cid(ctx: Context): String = prefs(ctx).getString("soc_cid", null)
        ?: UUID.randomUUID().toString().also { prefs(ctx).edit().putString("soc_cid", it).apply() }

    fun name(ctx: Context): String = prefs(ctx).getString("soc_name", null)?.ifBlank { null } ?: Build.MODEL

    /** The party code this device is in; blank when none. */
    fun party(ctx: Context): String = prefs(ctx).getString("soc_party", "").orEmpty()
    fun setParty(ctx: Context, code: String) { prefs(ctx).edit().putString("soc_party", code).apply() }

    /** Posts [path] of the back end; its answer, or null when it refused. Throws when it can't be reached. */
    fun call(path: String, payload: JSONObject): JSONObject? {
        val base = app?.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)?.getString("social_url", null)?.ifBlank { null } ?: BASE
        val c = URL(base.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10000; c.readTimeout = 10000
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(payload.toString().toByteArray()) }
            if (c.responseCode !in 200..299) { Log.w("BooKooSocial", "$path: HTTP ${c.responseCode}"); return null }
            return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
        } finally { c.disconnect() }
    }

    /** One chat record from this device into [room]; [fields] give kind, text, id …. */
    fun post(ctx: Context, room: String, fields: List<Pair<String, String>>): JSONObject? {
        val data = JSONObject().put("room", room).put("name", name(ctx)).put("cid", cid(ctx))
        for ((k, v) in fields) data.put(k, v)
        return call("items", JSONObject().put("dataCollectionId", "BktvChat").put("dataItem", JSONObject().put("data", data)))
    }

    /** The items of [collection] whose data has these values, oldest first. */
    fun query(collection: String, filter: JSONObject, limit: Int = 50): List<JSONObject> {
        val r = call("items/query", JSONObject().put("dataCollectionId", collection)
            .put("query", JSONObject().put("filter", filter).put("paging", JSONObject().put("limit", limit))))
            ?: throw IllegalStateException("the chat server refused")
        val items = r.optJSONArray("dataItems") ?: JSONArray()
        return (0 until items.length()).map { items.getJSONObject(it).optJSONObject("data") ?: JSONObject() }
    }

    fun messages(room: String): List<JSONObject> = query("BktvChat", JSONObject().put("room", room))

    /** Devices whose presence was saved in the last [minutes]. */
    fun online(minutes: Int = 10): List<JSONObject> {
        val since = System.currentTimeMillis() - minutes * 60_000L
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return query("BktvPresence", JSONObject().put("room", "app")).filter {
            val d = it.optJSONObject("_updatedDate")?.optString("\$date").orEmpty()
            (try { f.parse(d)?.time } catch (_: Exception) { null } ?: 0L) >= since
        }
    }

    /** The lineups shared for everyone. */
    fun shared(): List<Shared> = query("BktvChat", JSONObject().put("kind", "lineup"))
        .map { Shared(it.optString("code"), it.optString("title")) }
}
