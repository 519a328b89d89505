/*
 * LocalNews fetches the station list for the stored ZIP from the web base, keeps the answer for
 * one ZIP at a time, and picks the playing station by a wrapped index. Weather.zip supplies the
 * ZIP that keys both that request and the cache. LocalServer starts a loopback HTTP server the
 * first time base() is called. From then on each connection gets its own thread, which streams a
 * file from the allowed roots, honouring a single byte range.
 */
package com.renlator.player

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLDecoder
import org.json.JSONObject

/**
 * The Local News channel (url "localnews:"): Local Now's station pages for the user's ZIP code,
 * listed by "web_base"/localnews/stations.json; [idx] is the station playing (prefs "bookoo"
 * "localNewsIdx").
 */
object LocalNews {
    class Station(val name: String, val url: String, val match: String)

    @Volatile var idx = 0
    @Volatile private var idxRead = false
    /**
     * Only one ZIP's answer is held; a call for any other ZIP fetches again.
     */
    @Volatile private var list: Pair<String, Pair<String, List<Station>>>? = null // zip -> (slug, stations)
    val PITTSBURGH = listOf(Station("Local Now Pittsburgh", "https://localnow.com/channels/epg-local-now-pittsburgh", "Pittsburgh"))

    fun isLocal(c: Channel?): Boolean = c?.url?.startsWith("localnews:") == true

    fun ensureIdx(ctx: Context) {
        if (idxRead) return
        // The index is stored as a string; a missing or non-numeric value gives 0. It is read once
        // per process.
        idx = ctx.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getString("localNewsIdx", "0")?.toIntOrNull() ?: 0
        idxRead = true
    }

    private fun load(ctx: Context): Pair<String, List<Station>> {
        val zip = Weather.zip(ctx)
        list?.takeIf { it.first == zip }?.let { return it.second }
        return try {
            val o = JSONObject(YtChannels.get("${Retro.webBase(ctx)}/localnews/stations.json?zip=${Uri.encode(zip)}"))
            val a = o.getJSONArray("stations")
            val st = (0 until a.length()).map { a.getJSONObject(it).let { s -> Station(s.getString("name"), s.getString("url"), s.optString("match")) } }
            // A missing "slug" defaults to "pittsburgh", and an empty station list is replaced by
            // PITTSBURGH, so the list is never empty.
            val r = Pair(o.optString("slug", "pittsburgh"), st.ifEmpty { PITTSBURGH })
            list = Pair(zip, r); r
        } catch (e: Exception) {
            Log.w("BooKooYT", "local news stations: $e"); Pair("pittsburgh", PITTSBURGH)
        }
    }

    fun stations(ctx: Context): List<Station> = load(ctx).second
    fun station(ctx: Context): Station {
        ensureIdx(ctx)
        val l = stations(ctx)
        // floorMod wraps the index into range: with 3 stations, an idx of 4 gives 1 and an idx of
        // -1 gives 2.
        return l[Math.floorMod(idx, l.size)]
    }
    /** Local Now's city slug for the user's ZIP code. */
    fun slug(ctx: Context): String = load(ctx).first
    fun isPittsburgh(ctx: Context): Boolean = slug(ctx) == "pittsburgh"
}

/** The user's weather location. */
object Weather {
    /** The current conditions handed to the weather crawl. */
    class Snapshot
    fun zip(ctx: Context): String = (ctx.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getString("zip", "") ?: "").trim()
}

/**
 * Serves this device's picked video files ("bkx_locpath") on loopback, so the WebView can play
 * "{LOCAL}/path" items; HTTP GET with Range.
 */
object LocalServer {
    private var port = 0

    /**
     * Synchronized so that concurrent first calls open only one socket; a port of 0 means the
     * server is not running yet.
     */
    @Synchronized
    fun base(ctx: Context): String {
        if (port == 0) {
            val app = ctx.applicationContext
            // Port 0 asks the system for a free port; the backlog is 8, and the socket is bound to
            // loopback only.
            val ss = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
            port = ss.localPort
            // A daemon thread, so this endless accept loop does not keep the process alive.
            Thread({ while (true) { val s = ss.accept(); Thread { serve(app, s) }.start() } }, "bk-local").apply { isDaemon = true }.start()
        }
        return "http://${InetAddress.getLoopbackAddress().hostAddress}:$port"
    }

    private fun serve(ctx: Context, s: java.net.Socket) = s.use {
        // Reads the header lines up to the first blank line or the end of the stream.
        val head = s.getInputStream().bufferedReader().let { r -> generateSequence { r.readLine()?.takeIf { it.isNotEmpty() } }.toList() }
        // The path is the second token of the request line, with any query dropped and the rest
        // URL-decoded.
        val path = URLDecoder.decode(head.firstOrNull()?.split(" ")?.getOrNull(1)?.substringBefore('?') ?: "", "UTF-8")
        val roots = ctx.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getStringSet("bkx_locpath", emptySet()) ?: emptySet()
        val f = File(path)
        val out = s.getOutputStream()
        // Serves only a regular file whose canonical path starts with the canonical path of one of
        // the stored roots; anything else gets an empty 404.
        if (!f.isFile || roots.none { f.canonicalPath.startsWith(File(it).canonicalPath) }) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray()); return@use
        }
        val len = f.length()
        // "bytes=100-" on a 1000-byte file gives from=100 and to=999, so the reply carries
        // Content-Range 100-999/1000 and Content-Length 900.
        val range = head.firstOrNull { it.startsWith("Range:", true) }?.let { Regex("""bytes=(\d+)-(\d*)""").find(it) }
        val from = range?.groupValues?.get(1)?.toLong() ?: 0L
        val to = range?.groupValues?.get(2)?.toLongOrNull() ?: (len - 1)
        out.write(((if (range != null) "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes $from-$to/$len\r\n" else "HTTP/1.1 200 OK\r\n") +
            "Content-Type: video/mp4\r\nAccept-Ranges: bytes\r\nContent-Length: ${to - from + 1}\r\nConnection: close\r\n\r\n").toByteArray())
        f.inputStream().use { i ->
            i.skip(from); var left = to - from + 1; val b = ByteArray(65536)
            // Copies in chunks of at most 64 KiB until the range is sent or the file ends.
            while (left > 0) { val n = i.read(b, 0, minOf(b.size.toLong(), left).toInt()); if (n < 0) break; out.write(b, 0, n); left -= n }
        }
        out.flush()
    }
}
