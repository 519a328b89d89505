package com.renlator.player

import android.content.Context
import android.net.Uri
import android.util.Log
import android.util.Xml
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.net.HttpURLConnection
import java.net.URL

/**
 * One row builder per plug-in of Plugins.all. A builder reads what its card stored (see [SLOTS],
 * [ONE]) and returns Channel rows for the guide and RetroItem rows for on-demand items.
 */
object PluginsAll {
    /** Plug-ins with numbered entries: slot key prefix and the count that its n counter reads. */
    val SLOTS = mapOf(
        "pl" to ("bkx_pl" to 12), "chsrv" to ("bkx_es" to 6), "cam" to ("bkx_cam" to 12), "yt" to ("bkx_zootyt" to 12),
        "own" to ("bkx_owncst" to 6), "radio" to ("bkx_rad" to 18), "link" to ("bkx_cld" to 12), "ia" to ("bkx_ia" to 12),
        "site" to ("bkx_vid" to 12), "peer" to ("bkx_ptb" to 12), "ody" to ("bkx_ody" to 12), "pod" to ("bkx_pod" to 18),
        "funk" to ("bkx_fwl" to 6), "mix" to ("bkx_mxc" to 12),
    )

    /** Plug-ins with one entry: the key its n counter reads, holding the card's fields as JSON. */
    val ONE = mapOf(
        "xt" to "bkx_lgxu", "emby" to "bkx_embyt", "plex" to "bkx_plextok", "jelly" to "bkx_jellyt", "kodi" to "bkx_kodihost",
        "dvr" to "bkx_dvrhost", "twitch" to "bkx_twtok", "smb" to "bkx_smbaddr", "abs" to "bkx_abslgn", "navi" to "bkx_navilgn",
        "tuner" to "bkx_tun", "dlna" to "bkx_dlna",
    )

    private fun prefs(c: Context) = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)

    /** The (name, link) entries of a numbered plug-in. */
    fun entries(c: Context, key: String): List<Pair<String, String>> = slots(c, key).values.toList()

    /** The used slots of a numbered plug-in: slot number to (name, link). The playlist's slots are flags with the link beside them. */
    fun slots(c: Context, key: String): Map<Int, Pair<String, String>> {
        val (pfx, max) = SLOTS[key] ?: return emptyMap()
        val p = prefs(c)
        return (1..max).mapNotNull { i ->
            val link = if (key == "pl") (if (p.getBoolean("$pfx$i", false)) p.getString("$pfx${i}_link", "") else "")
                else p.getString("$pfx$i", "")
            if (link.isNullOrEmpty()) null else i to ((p.getString("$pfx${i}_name", "") ?: "") to link)
        }.toMap()
    }

    /** The fields that a one-entry card stored. */
    fun one(c: Context, key: String): JSONObject =
        try { JSONObject(prefs(c).getString(ONE[key], null) ?: "{}") } catch (_: Throwable) { JSONObject() }

    /** The body at [url]; with [post], that JSON is POSTed (with the [head] headers) and the answer returned. */
    internal fun fetch(url: String, c: Context? = null, post: JSONObject? = null, head: Map<String, String> = emptyMap()): String {
        if (c != null && (url.startsWith("content:") || url.startsWith("file:"))) {
            return c.contentResolver.openInputStream(Uri.parse(url))!!.bufferedReader().use { it.readText() }
        }
        val con = URL(url.trim()).openConnection() as HttpURLConnection
        con.connectTimeout = 8000; con.readTimeout = 8000
        con.setRequestProperty("User-Agent", "Mozilla/5.0 BKTV")
        head.forEach { (k, v) -> con.setRequestProperty(k, v) }
        try {
            if (post != null) { con.doOutput = true; con.setRequestProperty("Content-Type", "application/json"); con.outputStream.use { it.write(post.toString().toByteArray()) } }
            if (con.responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) throw java.io.IOException("HTTP ${con.responseCode} $url")
            return con.inputStream.bufferedReader().use { it.readText() }
        } finally { con.disconnect() }
    }

    /** The <item>s of an RSS feed as tag → text maps; "enclosure" holds the enclosure's url, "" the feed's title. */
    internal fun rss(xml: String): List<Map<String, String>> {
        val out = ArrayList<Map<String, String>>()
        val pp = Xml.newPullParser()
        pp.setInput(xml.reader())
        var cur: HashMap<String, String>? = null
        var feedTitle = ""
        var tag = ""
        while (pp.next() != XmlPullParser.END_DOCUMENT) {
            when (pp.eventType) {
                XmlPullParser.START_TAG -> {
                    tag = pp.name
                    if (tag == "item") cur = HashMap()
                    if (tag == "enclosure") cur?.put("enclosure", pp.getAttributeValue(null, "url") ?: "")
                }
                XmlPullParser.TEXT -> if (pp.text.isNotBlank()) {
                    if (cur != null) cur[tag] = (cur[tag] ?: "") + pp.text.trim()
                    else if (tag == "title" && feedTitle.isEmpty()) feedTitle = pp.text.trim()
                }
                XmlPullParser.END_TAG -> { if (pp.name == "item") { cur?.let { it[""] = feedTitle; out += it }; cur = null }; tag = "" }
            }
        }
        return out
    }

    /** The link that this thread's card is saving: its failure is thrown to the card instead of swallowed. */
    val saving = ThreadLocal<String?>()

    /** Each entry's rows: a link that fails loses only its own rows, unless it is the one being [saving]. */
    private fun each(c: Context, key: String, rows: (String, String) -> List<Any>): List<Any> = entries(c, key).flatMap { (name, link) ->
        try { rows(name, link) } catch (t: Throwable) { if (link == saving.get()) throw t; Log.w("BooKooSrc", "$key $link: $t"); emptyList() }
    }

    private fun JSONArray?.objs(): List<JSONObject> = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }
    private fun md5(t: String) = java.security.MessageDigest.getInstance("MD5").digest(t.toByteArray()).joinToString("") { "%02x".format(it) }
    /** A typed or pasted site link; without a scheme it is https. */
    private fun site(link: String) = URL(link.trim().let { if ("://" in it) it else "https://$it" })

    private fun named(name: String, link: String) = name.ifBlank { cleanName(link.substringBefore('?').trimEnd('/').substringAfterLast('/')) }

    // Playlist files and links: each ticked slot's list, as the loader parses playlists.
    fun m3uRows(c: Context): List<Any> = each(c, "pl") { _, link -> ProSources.parseM3u(fetch(link, c)) }

    // Xtream codes: the card's server and login, read by the loader's own Xtream code; the provider's movies and
    // each series' episodes, in order, come in as on-demand items.
    fun xtreamRows(c: Context): List<Any> {
        val o = one(c, "xt")
        val url = o.optString("url").trim().trimEnd('/')
        if (url.isEmpty()) return emptyList()
        val user = o.optString("user").trim(); val pass = o.optString("pass")
        val live = Loader.xtream(url, user, pass)
        val api = "$url/player_api.php?username=${Uri.encode(user)}&password=${Uri.encode(pass)}&action="
        fun item(kind: String, entry: JSONObject, id: String, show: String?) = RetroItem("xt:$kind:$id", 'f', entry.optString(if (show == null) "name" else "title"), 0,
            mediaUrl = "$url/$kind/$user/$pass/$id.${entry.optString("container_extension").ifEmpty { "mp4" }}", show = show)
        val movies = JSONArray(Loader.get(api + "get_vod_streams")).objs().map { item("movie", it, it.optString("stream_id"), null) }
        val episodes = JSONArray(Loader.get(api + "get_series")).objs().flatMap { series ->
            val seasons = JSONObject(Loader.get(api + "get_series_info&series_id=" + series.optString("series_id"))).optJSONObject("episodes") ?: JSONObject()
            seasons.keys().asSequence().sortedBy { it.toIntOrNull() ?: 0 }.flatMap { seasons.getJSONArray(it).objs().sortedBy { e -> e.optInt("episode_num") } }
                .map { item("series", it, it.optString("id"), series.optString("name")) }.toList()
        }
        return live + movies + episodes
    }


    /** The JSON at [url] with the sign-in's [auth] query added. */
    private fun get(url: String, auth: String) = JSONObject(fetch(url + (if ('?' in url) "&" else "?") + auth))

    /** The card's server address, user and password. */
    private fun login(c: Context, key: String) = one(c, key).let { Triple(it.optString("addr").trim().trimEnd('/'), it.optString("user"), it.optString("pass")) }

    // Emby and Jellyfin (one API): sign in by name, then the live TV channels and the films and episodes in series order.
    private fun mbRows(c: Context, key: String, group: String): List<Any> {
        val (base, user, pass) = login(c, key)
        if (base.isEmpty()) return emptyList()
        val session = JSONObject(fetch("$base/Users/AuthenticateByName", post = JSONObject().put("Username", user).put("Pw", pass),
            head = mapOf("X-Emby-Authorization" to "MediaBrowser Client=\"BKTV\", Device=\"TV\", DeviceId=\"bktv\", Version=\"1\"")))
        val auth = "api_key=" + session.getString("AccessToken")
        val uid = session.getJSONObject("User").getString("Id")
        fun stream(id: String) = "$base/Videos/$id/stream?static=true&$auth"
        return get("$base/LiveTv/Channels?UserId=$uid", auth).optJSONArray("Items").objs().map { Channel(it.getString("Name"), stream(it.getString("Id")), null, group, null, null, null) } +
            get("$base/Users/$uid/Items?Recursive=true&IncludeItemTypes=Movie,Episode&SortBy=SeriesSortName,ParentIndexNumber,IndexNumber,SortName", auth)
                .optJSONArray("Items").objs().map { RetroItem(it.getString("Id"), 'u', it.getString("Name"), (it.optLong("RunTimeTicks") / 10_000_000).toInt(),
                    mediaUrl = stream(it.getString("Id")), show = it.optString("SeriesName").ifEmpty { null }) }
    }

    // An Emby server at the card's address; STAND-IN: Emby Connect (no address) needs Emby's sign-in service; no rows.
    fun embyRows(c: Context): List<Any> = mbRows(c, "emby", "My Emby")
    // STAND-IN: Plex needs plex.tv sign-in and the Plex server protocol; no rows.
    fun plexRows(c: Context): List<Any> = emptyList()
    // Jellyfin: the same API as an Emby server.
    fun jellyRows(c: Context): List<Any> = mbRows(c, "jelly", "My Jellyfin")
    // STAND-IN: Kodi needs Kodi's JSON-RPC library protocol; no rows.
    fun kodiRows(c: Context): List<Any> = emptyList()
    // STAND-IN: an HDHomeRun tuner needs device discovery and its lineup protocol; no rows.
    fun tunerRows(c: Context): List<Any> = emptyList()
    // DVR boxes: Channels DVR and TVHeadend publish their lineup as an M3U (default ports 8089, 9981), "Other box" is
    // that playlist's link, NextPVR (port 8866) signs a session in with md5(":" + md5(PIN) + ":" + salt) and lists its channels.
    fun dvrRows(c: Context): List<Any> {
        val o = one(c, "dvr")
        val addr = o.optString("addr").trim().trimEnd('/')
        fun host(port: Int) = (if ("://" in addr) addr else "http://$addr").let { if (Regex(""":\d+$""").containsMatchIn(it)) it else "$it:$port" }
        return when (o.optString("kind")) {
            "Channels DVR" -> ProSources.parseM3u(fetch("${host(8089)}/devices/ANY/channels.m3u"))
            "TVHeadend" -> ProSources.parseM3u(fetch("${host(9981)}/playlist/channels"))
            "Other box (playlist link)" -> ProSources.parseM3u(fetch(addr, c))
            "NextPVR" -> {
                val h = host(8866)
                val session = JSONObject(fetch("$h/service?method=session.initiate&ver=1.0&device=bktv"))
                val sid = session.getString("sid")
                val pin = md5(":" + md5(o.optString("pin").ifEmpty { "0000" }) + ":" + session.getString("salt"))
                if (JSONObject(fetch("$h/service?method=session.login&sid=$sid&md5=$pin")).optString("stat") != "ok") error("NextPVR didn't accept that PIN")
                JSONObject(fetch("$h/service?method=channel.list&sid=$sid")).getJSONArray("channels").objs().map {
                    Channel(it.getString("channelName"), "$h/live?channel=${it.getInt("channelNumber")}&sid=$sid", null, "", null, null, null) }
            }
            // STAND-IN: a Tablo box is found and driven on the network; it says so, with no rows.
            else -> error("Tablo isn't available in this version.")
        }.map { it.copy(group = "My Network") }
    }

    // Channel servers (ErsatzTV, Tunarr, dizqueTV) publish their channels as an M3U list.
    fun chsrvRows(c: Context): List<Any> = each(c, "chsrv") { name, link ->
        val base = link.trim().trimEnd('/')
        val text = try { fetch("$base/iptv/channels.m3u") } catch (_: Throwable) { fetch("$base/api/channels.m3u") }
        ProSources.parseM3u(text).map { it.copy(group = "My Network", name = if (name.isBlank()) it.name else "${it.name} ($name)") }
    }

    // Cameras and live streams: the link is the stream.
    fun camRows(c: Context): List<Any> =
        entries(c, "cam").map { (name, link) -> Channel(named(name, link), link.trim(), null, "My Network", null, null, null) }

    // YouTube: a channel link with its UC… id loops its uploads, a playlist link its videos.
    fun ytRows(c: Context): List<Any> = entries(c, "yt").mapNotNull { (name, link) ->
        val ch = Regex("""channel/(UC[\w-]+)""").find(link)?.groupValues?.get(1)
        val pl = Regex("""[?&]list=([\w-]+)""").find(link)?.groupValues?.get(1)
        val url = when { pl != null -> "yt:pl:$pl"; ch != null -> "yt:ch:$ch"; else -> return@mapNotNull null }
        Channel(name.ifBlank { ch ?: pl!! }, url, null, "My Video Sites", null, null, null)
    }

    // STAND-IN: Twitch needs its OAuth device sign-in and Helix API; no rows.
    fun twitchRows(c: Context): List<Any> = emptyList()

    // Owncast: the site serves its live stream at /hls/stream.m3u8 and its logo at /logo.
    fun owncRows(c: Context): List<Any> = entries(c, "own").map { (name, link) ->
        val base = link.trim().trimEnd('/')
        Channel(named(name, base), "$base/hls/stream.m3u8", "$base/logo", "My Video Sites", null, null, null)
    }

    // Radio: a direct stream link, or an .m3u/.pls list whose first link is the stream.
    fun radRows(c: Context): List<Any> = each(c, "radio") { name, link ->
        val path = link.substringBefore('?').lowercase()
        val url = if (path.endsWith(".m3u") || path.endsWith(".pls"))
            fetch(link).lineSequence().map { it.trim().substringAfter('=') }.firstOrNull { it.startsWith("http") } ?: link
        else link.trim()
        listOf(Channel(named(name, link), url, null, "My Radio", null, null, null))
    }

    // STAND-IN: finding DLNA/UPnP servers needs SSDP discovery and the ContentDirectory protocol; no rows.
    fun dlnaRows(c: Context): List<Any> = emptyList()

    // Local files and USB: each picked file plays as it is.
    fun localRows(c: Context): List<Any> = (prefs(c).getStringSet("bkx_locpath", null) ?: emptySet()).sorted().map { p ->
        Channel(named("", Uri.decode(p)), p, null, "My Files", null, null, null)
    }

    // STAND-IN: a Windows/NAS share needs the SMB protocol; no rows.
    fun smbRows(c: Context): List<Any> = emptyList()

    // Cloud and video links: Dropbox and Google Drive share links become their direct download links.
    fun cldRows(c: Context): List<Any> = entries(c, "link").map { (name, link) ->
        val l = link.trim()
        val drive = Regex("""drive\.google\.com/file/d/([\w-]+)""").find(l)?.groupValues?.get(1)
        val url = when {
            drive != null -> "https://drive.google.com/uc?export=download&id=$drive"
            "dropbox.com" in l -> l.replace("dl=0", "dl=1").let { if ("dl=1" in it) it else it + (if ('?' in it) "&" else "?") + "dl=1" }
            else -> l
        }
        Channel(named(name, l), url, null, "My Cloud Links", null, null, null)
    }

    // Internet Archive: the collection's items (its search, oldest first, page by page), each with its MP4 and MP3 files.
    fun iaRows(c: Context): List<Any> = each(c, "ia") { name, link ->
        val u = site(link)
        val host = "${u.protocol}://${u.authority}"
        val col = u.path.substringAfter("/details/").substringBefore('/')
        val out = ArrayList<Any>()
        var page = 1
        do {
            val docs = JSONObject(fetch("$host/advancedsearch.php?q=collection%3A${Uri.encode(col)}&fl%5B%5D=identifier&sort%5B%5D=date+asc&rows=50&page=${page++}&output=json"))
                .getJSONObject("response").getJSONArray("docs").objs()
            for (id in docs.map { it.getString("identifier") }) {
                val m = JSONObject(fetch("$host/metadata/${Uri.encode(id)}"))
                val title = m.optJSONObject("metadata")?.optString("title").orEmpty().ifBlank { id }
                m.optJSONArray("files").objs().map { it.getString("name") to it.optString("title") }
                    .filter { (f, _) -> Regex("""\.(mp4|mp3)$""", RegexOption.IGNORE_CASE).containsMatchIn(f) }.mapTo(out) { (f, t) ->
                        RetroItem("ia:$id/$f", 'f', t.ifBlank { title }, 0, mediaUrl = "$host/download/${Uri.encode(id)}/${Uri.encode(f, "/")}", show = named(name, col)) }
            }
        } while (docs.size == 50)
        out
    }
    // STAND-IN: Vimeo, Dailymotion and Rumble: each site's player signs or hides every stream link; no rows.
    fun vdRows(c: Context): List<Any> = emptyList()

    // PeerTube: the public videos of the channel (/c/…), account (/a/…) or whole site linked, oldest first, each from its HLS list or file.
    fun ptbRows(c: Context): List<Any> = each(c, "peer") { name, link ->
        val u = site(link)
        val host = "${u.protocol}://${u.authority}"
        val p = u.path.split('/').filter { it.isNotEmpty() }
        val kind = mapOf("c" to "video-channels", "video-channels" to "video-channels", "a" to "accounts", "accounts" to "accounts")[p.firstOrNull()]
        val handle = p.getOrNull(1)?.takeIf { kind != null }
        val api = if (handle != null) "$host/api/v1/$kind/$handle/videos" else "$host/api/v1/videos"
        val out = ArrayList<Any>()
        do {
            val o = JSONObject(fetch("$api?sort=publishedAt&count=50&start=${out.size}"))
            val vs = o.getJSONArray("data").objs()
            vs.mapTo(out) { v ->
                val d = JSONObject(fetch("$host/api/v1/videos/${v.getString("uuid")}"))
                val url = d.optJSONArray("streamingPlaylists")?.optJSONObject(0)?.optString("playlistUrl") ?: d.getJSONArray("files").getJSONObject(0).getString("fileUrl")
                RetroItem("ptb:${v.getString("uuid")}", 'f', v.getString("name"), v.optInt("duration"), mediaUrl = url, show = name.ifBlank { handle ?: u.host })
            }
        } while (vs.isNotEmpty() && out.size < o.getInt("total"))
        out
    }

    /** A call of Odysee's public API (the "ody_base" setting of prefs "bookoo"); its result. */
    private fun odysee(c: Context, method: String, params: JSONObject) = JSONObject(fetch(
        (c.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getString("ody_base", null) ?: "https://api.na-backend.odysee.com") + "/api/v1/proxy?m=$method",
        post = JSONObject().put("jsonrpc", "2.0").put("method", method).put("params", params).put("id", 1))).getJSONObject("result")

    // Odysee: the channel's videos, oldest first, page by page; each one's stream link from "get".
    fun odyRows(c: Context): List<Any> = each(c, "ody") { name, link ->
        val ch = Regex("""@[^/?#]+""").find(link)?.value ?: error("not an Odysee channel link")
        val out = ArrayList<Any>()
        var page = 1; var pages = 1
        while (page <= pages) {
            val r = odysee(c, "claim_search", JSONObject().put("channel", ch).put("claim_type", JSONArray().put("stream"))
                .put("stream_types", JSONArray().put("video")).put("order_by", JSONArray().put("^release_time")).put("page", page++).put("page_size", 50))
            pages = r.getInt("total_pages")
            r.getJSONArray("items").objs().mapTo(out) { v -> val m = v.getJSONObject("value")
                RetroItem("ody:${v.getString("claim_id")}", 'f', m.optString("title", v.getString("name")), m.optJSONObject("video")?.optInt("duration") ?: 0,
                    mediaUrl = odysee(c, "get", JSONObject().put("uri", v.getString("permanent_url"))).getString("streaming_url"), show = name.ifBlank { ch.substringBefore(':') })
            }
        }
        out
    }

    // Podcast feeds: one channel per feed (its newest episode) and each episode as an on-demand item.
    fun podRows(c: Context): List<Any> = each(c, "pod") { name, link ->
        val eps = rss(fetch(link)).filter { !it["enclosure"].isNullOrBlank() }
        if (eps.isEmpty()) return@each emptyList<Any>()
        val show = name.ifBlank { eps[0][""].orEmpty() }
        listOf<Any>(Channel(show, eps[0]["enclosure"]!!, null, "My Podcasts", null, null, null)) +
            eps.reversed().map { RetroItem(it["guid"] ?: it["enclosure"]!!, 'f', it["title"].orEmpty(), 0, mediaUrl = it["enclosure"], show = show) }
    }

    // Audiobookshelf: log in, then each library's books (their tracks in order) and podcasts (their episodes, oldest first).
    fun absRows(c: Context): List<Any> {
        val (base, user, pass) = login(c, "abs")
        if (base.isEmpty()) return emptyList()
        val auth = "token=" + JSONObject(fetch("$base/login", post = JSONObject().put("username", user).put("password", pass))).getJSONObject("user").getString("token")
        return get("$base/api/libraries", auth).optJSONArray("libraries").objs().flatMap { lib ->
            get("$base/api/libraries/${lib.getString("id")}/items", auth).optJSONArray("results").objs().flatMap { li ->
                val m = get("$base/api/items/${li.getString("id")}?expanded=1", auth).getJSONObject("media")
                val parts = m.optJSONArray("episodes")?.let { e -> e.objs().sortedBy { it.optLong("publishedAt") }.map { it.put("contentUrl", it.getJSONObject("audioTrack").getString("contentUrl")) } }
                    ?: m.optJSONArray("tracks").objs().map { it.put("id", li.getString("id") + "/" + it.optInt("index")) }
                parts.map { RetroItem(it.getString("id"), 'u', it.optString("title"), it.optDouble("duration", 0.0).toInt(),
                    mediaUrl = base + it.getString("contentUrl") + "?" + auth, show = m.getJSONObject("metadata").getString("title")) }
            }
        }
    }

    // Navidrome (the Subsonic API, signed in with a salted token): its internet radio stations as channels, each album's songs.
    fun naviRows(c: Context): List<Any> {
        val (base, user, pass) = login(c, "navi")
        if (base.isEmpty()) return emptyList()
        val salt = java.util.UUID.randomUUID().toString().take(8)
        val t = md5(pass + salt)
        val auth = "u=${Uri.encode(user)}&t=$t&s=$salt&v=1.16.1&c=BKTV&f=json"
        fun call(what: String) = get("$base/rest/$what", auth).getJSONObject("subsonic-response").also {
            if (it.optString("status") != "ok") throw java.io.IOException(it.optJSONObject("error")?.optString("message") ?: "Navidrome said no")
        }
        return call("getInternetRadioStations").optJSONObject("internetRadioStations")?.optJSONArray("internetRadioStation").objs()
            .map { Channel(it.getString("name"), it.getString("streamUrl"), null, "My Radio", null, null, null) } +
            call("getAlbumList2?type=alphabeticalByName&size=500").optJSONObject("albumList2")?.optJSONArray("album").objs().flatMap { al ->
                call("getAlbum?id=${al.getString("id")}").getJSONObject("album").optJSONArray("song").objs().map {
                    RetroItem(it.getString("id"), 'u', it.getString("title"), it.optInt("duration"), mediaUrl = "$base/rest/stream?id=${it.getString("id")}&$auth", show = al.getString("name"))
                }
            }
    }
    // Funkwhale: the tracks that the site shows a visitor, oldest first, page by page.
    fun funkRows(c: Context): List<Any> = each(c, "funk") { name, link ->
        val base = link.trim().trimEnd('/')
        val out = ArrayList<Any>()
        var next: String? = "$base/api/v1/tracks/?playable=true&ordering=creation_date&page_size=50"
        while (next != null) {
            val o = JSONObject(fetch(next))
            o.getJSONArray("results").objs().mapTo(out) {
                RetroItem("fwl:${it.getString("uuid")}", 'f', it.getString("title"), 0, mediaUrl = URL(URL(base), it.getString("listen_url")).toString(), show = named(name, base)) }
            next = if (o.isNull("next")) null else o.getString("next")
        }
        out
    }
    // STAND-IN: Mixcloud: its player signs or hides every stream link; no rows.
    fun mxcRows(c: Context): List<Any> = emptyList()
}
