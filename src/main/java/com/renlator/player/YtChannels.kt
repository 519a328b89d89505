package com.renlator.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** One upload of a YouTube channel; [durSec] 0 means the length is not known yet. */
data class YtVideo(val durSec: Int, val id: String, val title: String, val published: String?)

/**
 * YouTube channels of the lineup. Channel urls: "yt:live:CHANNEL_ID" plays the channel's live
 * stream, "yt:ch:CHANNEL_ID" its uploads and "yt:pl:PLAYLIST_ID" a playlist, as one endless loop
 * anchored at [ANCHOR].
 * The site is reached at the "yt_base" setting (prefs "bookoo"), by default YouTube itself.
 */
object YtChannels {
    /** Start of every uploads loop: 2024-01-01 00:00 UTC. */
    const val ANCHOR = 1704067200000L
    val io: ExecutorService = Executors.newFixedThreadPool(2)
    /** Live video id (null: not live) by channel id, with the time it was looked up. */
    val liveCache = ConcurrentHashMap<String, Pair<Long, String?>>()
    /** A live stream now running on an uploads channel, by source key; it plays instead of the loop. */
    val live = ConcurrentHashMap<String, YtVideo>()
    private val uploads = ConcurrentHashMap<String, List<YtVideo>>()

    /** An uploads channel ([key] "ch:ID") or a playlist ("pl:ID"); [id] is YouTube's id. */
    data class Source(val key: String, val id: String)

    /** Channels that play in a YtView: YouTube, retro and Local News. */
    fun isYt(c: Channel?): Boolean = c?.url?.startsWith("yt:") == true || LocalNews.isLocal(c) // retro urls are "yt:retro-…"
    fun isLive(c: Channel?): Boolean = c?.url?.startsWith("yt:live:") == true
    fun liveId(c: Channel?): String? = if (c != null && isLive(c)) c.url.removePrefix("yt:live:") else null
    fun source(c: Channel): Source? =
        if (c.url.startsWith("yt:ch:") || c.url.startsWith("yt:pl:")) c.url.removePrefix("yt:").let { Source(it, it.substringAfter(':')) } else null

    fun base(): String = Retro.app?.getSharedPreferences("bookoo", Context.MODE_PRIVATE)
        ?.getString("yt_base", null) ?: "https://www.youtube.com"

    internal fun get(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 8000
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
        try {
            if (c.responseCode / 100 != 2) throw java.io.IOException("HTTP ${c.responseCode} $url")
            return c.inputStream.bufferedReader().readText()
        } finally { c.disconnect() }
    }

    /** The channel's live video id from its /live page, or null when it is not live. Cached in [liveCache]. */
    fun fetchLiveId(channelId: String): String? {
        val vid = try {
            val html = get("${base()}/channel/$channelId/live")
            Regex("""rel="canonical" href="[^"]*watch\?v=([\w-]{11})""").find(html)?.groupValues?.get(1)
        } catch (e: Exception) {
            Log.w("BooKooYT", "live lookup $channelId: $e"); return null
        }
        liveCache[channelId] = Pair(System.currentTimeMillis(), vid)
        return vid
    }

    /** The channel's uploads oldest first (a playlist in its order), from the feed; lengths come from the stored lookup. */
    fun videos(source: Source): List<YtVideo> {
        uploads[source.key]?.let { return it }
        val list = try {
            val pl = source.key.startsWith("pl:")
            val xml = get("${base()}/feeds/videos.xml?${if (pl) "playlist_id" else "channel_id"}=${Uri.encode(source.id)}")
            val lens = Retro.app?.getSharedPreferences("bookoo_yt", Context.MODE_PRIVATE)
            Regex("""<entry>(.*?)</entry>""", RegexOption.DOT_MATCHES_ALL).findAll(xml).map { m ->
                val e = m.groupValues[1]
                fun tag(t: String) = Regex("<$t>(.*?)</$t>", RegexOption.DOT_MATCHES_ALL).find(e)?.groupValues?.get(1)
                val id = tag("yt:videoId") ?: ""
                YtVideo(lens?.getInt(id, 0) ?: 0, id, unescape(tag("title") ?: ""), tag("published"))
            }.filter { it.id.isNotEmpty() }.toList().let { if (pl) it else it.reversed() }
        } catch (e: Exception) {
            Log.w("BooKooYT", "uploads ${source.key}: $e"); emptyList()
        }
        if (list.isNotEmpty()) uploads[source.key] = list
        return list
    }

    private fun unescape(s: String) =
        s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")

    /** The upload after [videoId] in the channel's loop (wrapping), or the first one. */
    fun after(c: Channel, videoId: String?): YtVideo? {
        val list = source(c)?.let { videos(it) } ?: return null
        if (list.isEmpty()) return null
        val i = list.indexOfFirst { it.id == videoId }
        return list[(i + 1) % list.size]
    }

    /** Corrects the length lookup with YouTube's own duration of [videoId]. */
    fun reportDuration(c: Channel, videoId: String, seconds: Int) {
        val s = source(c) ?: return
        uploads[s.key]?.let { l -> uploads[s.key] = l.map { if (it.id == videoId) it.copy(durSec = seconds) else it } }
        Retro.app?.getSharedPreferences("bookoo_yt", Context.MODE_PRIVATE)?.edit()?.putInt(videoId, seconds)?.apply()
    }

    /** Hands [videoId] at [startSec] to the YouTube app or a browser. */
    fun openExternal(ctx: Context, videoId: String, startSec: Int) {
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$videoId&t=${startSec}s"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Throwable) {
            try { Toast.makeText(ctx, "No YouTube app or browser on this device", Toast.LENGTH_LONG).show() } catch (_: Throwable) {}
        }
    }
}
