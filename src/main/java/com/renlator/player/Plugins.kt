/*
 * Describes every content source the player can connect to as one entry in a fixed list, and keeps
 * the user's chosen set and order of source cards in the app's private preferences. Each entry
 * bundles display text, the inputs it asks for, a connect mode, a counter and a row builder that
 * hands off to PluginsAll. The counter reads saved preferences to tell how much of that source is
 * set up. The counters feed selected(), which falls back to every source with a nonzero count
 * until setSelected() has saved an order. reach() is a separate blocking network probe that checks
 * a pasted link answers and, when given a marker, that its opening bytes contain it.
 */
package com.renlator.player

import android.content.Context
import android.content.SharedPreferences

/**
 * Catalogue of content sources. Every source is one Plugin: a stable key, a
 * name, a one-line summary, help text, the fields it asks for, how it
 * connects, a count of what is set up for it and a row builder.
 */
object Plugins {
    /**
     * One input a source asks for. Within each source's own list the ids are distinct, but they
     * repeat across sources (addr, user, pass, name, link), so an id only means something together
     * with its source's key. A non-null choices list means the value is one of those strings
     * rather than free text; in this catalogue only the DVR source's kind field has one. secret
     * and optional default to false, so a Field built with just an id and a hint is a required
     * plain entry.
     */
    data class Field(
        val id: String,
        val hint: String,
        val secret: Boolean = false,
        val optional: Boolean = false,
        val choices: List<String>? = null
    )
    /**
     * A source entry. key is the identifier stored in the bkx_sel list and looked up by get(), so
     * renaming a key means a saved selection no longer matches it. n reads preferences on every
     * call and caches nothing. It returns 0 or 1 for sources with a single login or address, or
     * the number of filled numbered slots for list sources. rows delegates to PluginsAll and is
     * typed List<Any>, so callers must know which row objects to expect. In the catalogue fav is
     * true only for the playlist entry, tested is false for six entries and syncable is false for
     * fourteen.
     */
    data class Plugin(
        val key: String,
        val name: String,
        val fav: Boolean,
        val syncable: Boolean,
        val tested: Boolean,
        val summary: String,
        val help: String,
        val fields: List<Field>,
        val connectMode: String, // "fields" | "file" | "plex" | "find" | "twitch" | "files"
        val n: (Context) -> Int,
        val rows: (Context) -> List<Any>
    )

    // 1 when the value is set, else 0.
    private fun oneIfSet(v: String): Int = if (v.isNotEmpty()) 1 else 0

    /**
     * The same file name is also written out literally in selected,
     * setSelected and the playlist counter, so all of them read one file and must change together.
     */
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)

    /**
     * The built-in order matters because selected() uses it when nothing has been saved. All 27
     * keys are distinct, so get() finds at most one entry. Slot sources check each numbered key on
     * its own, so gaps are allowed: with bkx_cam1 and bkx_cam3 filled and the rest empty, the
     * camera count is 2. Slot ranges differ per source (1..6, 1..12 or 1..18). Local files give 1
     * for any non-empty path set, however many paths it holds. Audiobookshelf and Navidrome give 1
     * whenever their login key exists, even if it holds an empty string.
     */
    val all: List<Plugin> = listOf(
        Plugin(
            "pl", "Playlist (M3U)", fav = true, syncable = true, tested = true,
            summary = "Live channels or a list of movies, shows or music files. " +
                "Need: an .m3u link or file. Install: tick, paste the link or pick the file.",
            help = "Your provider or your own playlist gives you a link ending in " +
                ".m3u or .m3u8 (or a file). Paste the link below, or press Choose " +
                "file to pick the file from this device. Live channels go in the " +
                "guide; movies, episodes and music files in it work too.",
            connectMode = "file",
            fields = listOf(Field("link", "Playlist link (https://…m3u)", optional = true)),
            n = { c -> (1..12).count { c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getBoolean("bkx_pl$it", false) } },
            rows = { c ->
                PluginsAll.m3uRows(c)
            }
        ),
        Plugin(
            "xt", "Xtream codes", fav = false, syncable = true, tested = true,
            summary = "Need: server address, username and password from your provider. " +
                "Install: tick and type them in.",
            help = "Your IPTV provider sends you three things: a server address " +
                "(like http://example.com:8080), a username and a password. Type " +
                "them exactly as sent. Live TV goes in the guide; their movies and " +
                "series come in too.",
            connectMode = "fields",
            fields = listOf(
                Field("url", "Server address (http://host:port)"),
                Field("user", "Username"),
                Field("pass", "Password", secret = true)
            ),
            n = { c -> oneIfSet(prefs(c).getString("bkx_lgxu", "")!!) },
            rows = { c ->
                PluginsAll.xtreamRows(c)
            }
        ),
        Plugin(
            "emby", "Emby", fav = false, syncable = true, tested = true,
            summary = "Need: an Emby Connect account or a server address. " +
                "Install: tick and sign in.",
            help = "Use your Emby Connect email (or username) and password, the " +
                "same as the Emby app. If you'd rather sign in straight to a " +
                "server, also fill in its address, like http://192.168.1.20:8096. " +
                "Your libraries become channels and on-demand shows.",
            connectMode = "fields",
            fields = listOf(
                Field("addr", "Server address (optional)", optional = true),
                Field("user", "Emby Connect email or username"),
                Field("pass", "Password", secret = true)
            ),
            n = { c -> oneIfSet(prefs(c).getString("bkx_embyt", "")!!) },
            rows = { c ->
                PluginsAll.embyRows(c)
            }
        ),
        Plugin(
            "plex", "Plex", fav = false, syncable = true, tested = true,
            summary = "Need: a Plex account with a server. Install: tick, then " +
                "enter the code at plex.tv/link.",
            help = "Press Get code. On any phone or computer go to plex.tv/link, " +
                "sign in to Plex and type the code shown here. This card turns " +
                "green when Plex accepts it. You need a Plex Media Server running " +
                "somewhere.",
            connectMode = "plex",
            fields = emptyList(),
            n = { c -> oneIfSet(prefs(c).getString("bkx_plextok", "")!!) },
            rows = { c ->
                PluginsAll.plexRows(c)
            }
        ),
        Plugin(
            "jelly", "Jellyfin", fav = false, syncable = true, tested = true,
            summary = "Need: your Jellyfin server address and login. " +
                "Install: tick and sign in.",
            help = "Type your Jellyfin server's address (usually " +
                "http://your-pc:8096) and the username and password you use " +
                "in Jellyfin.",
            connectMode = "fields",
            fields = listOf(
                Field("addr", "Server address (http://host:8096)"),
                Field("user", "Username"),
                Field("pass", "Password", secret = true)
            ),
            n = { c -> oneIfSet(prefs(c).getString("bkx_jellyt", "")!!) },
            rows = { c ->
                PluginsAll.jellyRows(c)
            }
        ),
        Plugin(
            "kodi", "Kodi", fav = false, syncable = false, tested = true,
            summary = "Need: Kodi with remote control via HTTP on. " +
                "Install: tick and enter the box's address.",
            help = "In Kodi go to Settings › Services › Control and turn on " +
                "Allow remote control via HTTP. Note the port (usually 8080). " +
                "Type the Kodi box's address here, like 192.168.1.50:8080, " +
                "plus the username and password if you set one.",
            connectMode = "fields",
            fields = listOf(
                Field("host", "Kodi address (192.168.1.50:8080)"),
                Field("user", "Username (if set)", optional = true),
                Field("pass", "Password (if set)", secret = true, optional = true)
            ),
            n = { c -> oneIfSet(prefs(c).getString("bkx_kodihost", "")!!) },
            rows = { c ->
                PluginsAll.kodiRows(c)
            }
        ),
        Plugin(
            "tuner", "HDHomeRun antenna", fav = false, syncable = true, tested = false,
            summary = "Need: an HDHomeRun tuner on your Wi-Fi. " +
                "Install: tick; it finds the tuner by itself.",
            help = "Plug your HDHomeRun into your router and connect an antenna. " +
                "Leave the address empty and it's found automatically, or type " +
                "its address if it isn't.",
            connectMode = "fields",
            fields = listOf(Field("addr", "Tuner address (optional)", optional = true)),
            n = { c -> if (prefs(c).getBoolean("bkx_tunonce", false)) 1 else 0 },
            rows = { c ->
                PluginsAll.tunerRows(c)
            }
        ),
        Plugin(
            "dvr", "DVR box", fav = false, syncable = true, tested = true,
            summary = "Channels DVR, TVHeadend, Tablo or NextPVR. Need: the box's " +
                "address. Install: tick, pick your box, type its address.",
            help = "Pick which box you have, then type its address on your " +
                "network (like 192.168.1.50). For 'Other box' paste its playlist " +
                "link. Tablo can be left empty to find it. NextPVR needs its PIN " +
                "(0000 unless you changed it).",
            connectMode = "fields",
            fields = listOf(
                Field("kind", "Box type",
                    choices = listOf("Channels DVR", "TVHeadend",
                        "Other box (playlist link)", "Tablo", "NextPVR")),
                Field("addr", "Box address (192.168.1.50)", optional = true),
                Field("pin", "NextPVR PIN (0000)", optional = true)
            ),
            n = { c -> oneIfSet(prefs(c).getString("bkx_dvrhost", "")!!) },
            rows = { c ->
                PluginsAll.dvrRows(c)
            }
        ),
        Plugin(
            "chsrv", "Channel servers", fav = false, syncable = true, tested = false,
            summary = "ErsatzTV, Tunarr or dizqueTV. Need: the server address. " +
                "Install: tick and paste it.",
            help = "If you run ErsatzTV, Tunarr or dizqueTV on your PC, type " +
                "its address: ErsatzTV is usually http://your-pc:8409, Tunarr " +
                "and dizqueTV http://your-pc:8000.",
            connectMode = "fields",
            fields = listOf(Field("name", "Name to show in the guide"),
                Field("link", "Server address (http://192.168.1.20:8409)")),
            n = { c -> (1..6).count { prefs(c).getString("bkx_es$it", "")!!.isNotEmpty() } },
            rows = { c ->
                PluginsAll.chsrvRows(c)
            }
        ),
        Plugin(
            "cam", "Cameras and live streams", fav = false, syncable = true, tested = false,
            summary = "Need: an .m3u8 or rtsp:// stream link. " +
                "Install: tick, name it, paste the link.",
            help = "Paste the stream link of a camera or live stream. Security " +
                "cameras usually give an rtsp:// link in their app or settings; " +
                "web streams end in .m3u8.",
            connectMode = "fields",
            fields = listOf(Field("name", "Name to show in the guide"),
                Field("link", "Stream link (https://…m3u8 or rtsp://…)")),
            n = { c -> (1..12).count { prefs(c).getString("bkx_cam$it", "")!!.isNotEmpty() } },
            rows = { c ->
                PluginsAll.camRows(c)
            }
        ),
        Plugin(
            "yt", "YouTube", fav = false, syncable = true, tested = true,
            summary = "Need: a playlist link or a channel link with UC… in it. " +
                "Install: tick, name it, paste the link.",
            help = "Open the YouTube playlist or channel in a browser and copy " +
                "the address. Playlist links (…list=PL…) and channel links with " +
                "the ID (youtube.com/channel/UC…) work; @name links don't.",
            connectMode = "fields",
            fields = listOf(Field("name", "Name to show in the guide"),
                Field("link", "YouTube playlist or channel link")),
            n = { c -> (1..12).count { prefs(c).getString("bkx_zootyt$it", "")!!.isNotEmpty() } },
            rows = { c ->
                PluginsAll.ytRows(c)
            }
        ),
        Plugin(
            "twitch", "Twitch", fav = false, syncable = true, tested = false,
            summary = "Need: a Twitch account and a free Client ID from " +
                "dev.twitch.tv. Install: tick, paste the ID, enter the code.",
            help = "Go to dev.twitch.tv/console, choose Register Your " +
                "Application, set Client Type to Public, and copy its Client " +
                "ID into the box. Press Get code, then go to twitch.tv/activate " +
                "and type the code. Channels you follow show while they're live.",
            connectMode = "twitch",
            fields = listOf(Field("cid", "Your Twitch Client ID")),
            n = { c -> oneIfSet(prefs(c).getString("bkx_twtok", "")!!) },
            rows = { c ->
                PluginsAll.twitchRows(c)
            }
        ),
        Plugin(
            "own", "Owncast", fav = false, syncable = true, tested = false,
            summary = "Need: an Owncast stream's address. Install: tick and paste it.",
            help = "Paste the web address of an Owncast stream site (https://…).",
            connectMode = "fields",
            fields = listOf(Field("name", "Name to show in the guide"),
                Field("link", "Owncast address (https://…)")),
            n = { c -> (1..6).count { prefs(c).getString("bkx_owncst$it", "")!!.isNotEmpty() } },
            rows = { c ->
                PluginsAll.owncRows(c)
            }
        ),
        Plugin(
            "radio", "Radio stations", fav = false, syncable = true, tested = false,
            summary = "Need: a station's stream link. Install: tick, name it, paste the link.",
            help = "Find the station's direct stream link (often ends in .mp3, " +
                ".aac or .m3u; sites like radio-browser.info list them) and paste it.",
            connectMode = "fields",
            fields = listOf(Field("name", "Name to show in the guide"),
                Field("link", "Station stream link")),
            n = { c -> (1..18).count { prefs(c).getString("bkx_rad$it", "")!!.isNotEmpty() } },
            rows = { c ->
                PluginsAll.radRows(c)
            }
        ),
        Plugin(
            "dlna", "DLNA media servers", fav = false, syncable = false, tested = true,
            summary = "MythTV, Serviio, Gerbera, NAS boxes. Need: the server on " +
                "your Wi-Fi. Install: tick; it finds them.",
            help = "Turn on media sharing (DLNA / UPnP) in your media server, " +
                "NAS or Windows. Nothing to type: when you load, every server on " +
                "this Wi-Fi is found and each video folder becomes a channel.",
            connectMode = "find",
            fields = emptyList(),
            n = { c -> if (prefs(c).getBoolean("bkx_dlnaonce", false)) 1 else 0 },
            rows = { c ->
                PluginsAll.dlnaRows(c)
            }
        ),
        Plugin(
            "local", "Local files and USB", fav = false, syncable = false, tested = true,
            summary = "Need: videos on this device or a USB stick. " +
                "Install: tick and pick files or a folder.",
            help = "Plug in the USB stick if you're using one, then press " +
                "Choose files or Choose folder and pick your videos. MP4 files " +
                "work best.",
            connectMode = "files",
            fields = emptyList(),
            n = { c -> if (prefs(c).getStringSet("bkx_locpath", null)?.isNotEmpty() == true) 1 else 0 },
            rows = { c ->
                PluginsAll.localRows(c)
            }
        ),
        Plugin(
            "smb", "Network share", fav = false, syncable = false, tested = true,
            summary = "Need: a shared folder on your PC or NAS. " +
                "Install: tick and type \\\\PC\\Folder.",
            help = "On your PC right-click the video folder › Properties › " +
                "Sharing › Share. Type it here as \\\\PCNAME\\FolderName. Leave " +
                "the username and password empty if it's shared with everyone.",
            connectMode = "fields",
            fields = listOf(
                Field("addr", "Shared folder (\\\\MYPC\\Videos)"),
                Field("user", "Username (optional)", optional = true),
                Field("pass", "Password (optional)", secret = true, optional = true)
            ),
            n = { c -> oneIfSet(prefs(c).getString("bkx_smbaddr", "")!!) },
            rows = { c ->
                PluginsAll.smbRows(c)
            }
        ),
        Plugin(
            "link", "Cloud and video links", fav = false, syncable = false, tested = true,
            summary = "Dropbox, Google Drive or direct links. " +
                "Need: a share link. Install: tick and paste it.",
            help = "In Dropbox or Google Drive choose Share › Copy link on a " +
                "video (set to 'anyone with the link'), or paste any direct " +
                "link to a video file.",
            connectMode = "fields",
            fields = listOf(Field("name", "Name to show in the guide"),
                Field("link", "Share link or direct video link")),
            n = { c -> (1..12).count { prefs(c).getString("bkx_cld$it", "")!!.isNotEmpty() } },
            rows = { c ->
                PluginsAll.cldRows(c)
            }
        ),
        Plugin(
            "ia", "Internet Archive", fav = false, syncable = false, tested = true,
            summary = "Need: an archive.org collection link. Install: tick and paste it.",
            help = "Find a collection on archive.org (old TV, films, cartoons…) " +
                "and paste its address, like archive.org/details/classic_tv.",
            connectMode = "fields",
            fields = listOf(Field("name", "Name to show in the guide"),
                Field("link", "archive.org collection link")),
            n = { c -> (1..12).count { prefs(c).getString("bkx_ia$it", "")!!.isNotEmpty() } },
            rows = { c ->
                PluginsAll.iaRows(c)
            }
        ),
        Plugin(
            "site", "Vimeo, Dailymotion, Rumble", fav = false, syncable = false, tested = true,
            summary = "Need: a video or playlist link. Install: tick and paste it.",
            help = "Copy the address of a video, channel or playlist on Vimeo, " +
                "Dailymotion or Rumble and paste it.",
            connectMode = "fields",
            fields = listOf(Field("name", "Name to show in the guide"),
                Field("link", "Video or playlist link")),
            n = { c -> (1..12).count { prefs(c).getString("bkx_vid$it", "")!!.isNotEmpty() } },
            rows = { c ->
                PluginsAll.vdRows(c)
            }
        ),
        Plugin(
            "peer", "PeerTube", fav = false, syncable = false, tested = true,
            summary = "Need: a PeerTube channel or site link. Install: tick and paste it.",
            help = "Copy the address of a PeerTube channel, account or whole " +
                "site and paste it.",
            connectMode = "fields",
            fields = listOf(Field("name", "Name to show in the guide"),
                Field("link", "PeerTube link")),
            n = { c -> (1..12).count { prefs(c).getString("bkx_ptb$it", "")!!.isNotEmpty() } },
            rows = { c ->
                PluginsAll.ptbRows(c)
            }
        ),
        Plugin(
            "ody", "Odysee", fav = false, syncable = false, tested = true,
            summary = "Need: an odysee.com/@Name link. Install: tick and paste it.",
            help = "Open the channel on odysee.com and copy its address " +
                "(odysee.com/@Name).",
            connectMode = "fields",
            fields = listOf(Field("name", "Name to show in the guide"),
                Field("link", "Odysee channel link")),
            n = { c -> (1..12).count { prefs(c).getString("bkx_ody$it", "")!!.isNotEmpty() } },
            rows = { c ->
                PluginsAll.odyRows(c)
            }
        ),
        Plugin(
            "pod", "Podcasts and audiobooks", fav = false, syncable = false, tested = true,
            summary = "Podcast, LibriVox or Castopod feeds. " +
                "Need: the RSS link. Install: tick and paste it.",
            help = "Copy the show's RSS feed link (podcast sites show it as RSS; " +
                "a LibriVox book page has an RSS link). Video podcasts play as video.",
            connectMode = "fields",
            fields = listOf(Field("name", "Name to show in the guide"),
                Field("link", "Feed (RSS) link")),
            n = { c -> (1..18).count { prefs(c).getString("bkx_pod$it", "")!!.isNotEmpty() } },
            rows = { c ->
                PluginsAll.podRows(c)
            }
        ),
        Plugin(
            "abs", "Audiobookshelf", fav = false, syncable = false, tested = true,
            summary = "Need: your Audiobookshelf server address and login. " +
                "Install: tick and sign in.",
            help = "Type your Audiobookshelf server's address (usually " +
                "http://your-pc:13378) and your username and password.",
            connectMode = "fields",
            fields = listOf(
                Field("addr", "Server address (http://host:13378)"),
                Field("user", "Username"),
                Field("pass", "Password", secret = true)
            ),
            n = { c -> if (prefs(c).getString("bkx_abslgn", null) != null) 1 else 0 },
            rows = { c ->
                PluginsAll.absRows(c)
            }
        ),
        Plugin(
            "navi", "Navidrome", fav = false, syncable = false, tested = true,
            summary = "Need: your Navidrome server address and login. " +
                "Install: tick and sign in.",
            help = "Type your Navidrome server's address (usually " +
                "http://your-pc:4533) and your username and password.",
            connectMode = "fields",
            fields = listOf(
                Field("addr", "Server address (http://host:4533)"),
                Field("user", "Username"),
                Field("pass", "Password", secret = true)
            ),
            n = { c -> if (prefs(c).getString("bkx_navilgn", null) != null) 1 else 0 },
            rows = { c ->
                PluginsAll.naviRows(c)
            }
        ),
        Plugin(
            "funk", "Funkwhale", fav = false, syncable = false, tested = true,
            summary = "Need: a Funkwhale site address. Install: tick and paste it.",
            help = "Paste the address of a Funkwhale music site (https://…).",
            connectMode = "fields",
            fields = listOf(Field("name", "Name to show in the guide"),
                Field("link", "Funkwhale site address")),
            n = { c -> (1..6).count { prefs(c).getString("bkx_fwl$it", "")!!.isNotEmpty() } },
            rows = { c ->
                PluginsAll.funkRows(c)
            }
        ),
        Plugin(
            "mix", "Mixcloud", fav = false, syncable = false, tested = true,
            summary = "Need: a mixcloud.com/Name link. Install: tick and paste it.",
            help = "Open the DJ or station on mixcloud.com and copy its " +
                "address (mixcloud.com/Name).",
            connectMode = "fields",
            fields = listOf(Field("name", "Name to show in the guide"),
                Field("link", "Mixcloud link")),
            n = { c -> (1..12).count { prefs(c).getString("bkx_mxc$it", "")!!.isNotEmpty() } },
            rows = { c ->
                PluginsAll.mxcRows(c)
            }
        ),
    )

    /**
     * Linear search over all by key. It returns null for any key that is not in the catalogue,
     * including an unknown key read back from bkx_sel, because selected() returns stored keys
     * without checking them against this list. Callers must handle null.
     */
    fun get(key: String): Plugin? = all.firstOrNull { it.key == key }

    // Which plug-in cards show, and in what order, saved as comma-joined keys.
    fun selected(c: Context): java.util.ArrayList<String> {
        // When no selection is saved, the default below is computed from the live counters on
        // every call and is never written back. A counter that throws is treated as zero, so one
        // failing source cannot stop the list from loading.
        val p = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
        // A null here means no selection was ever saved. An empty string is a saved, empty choice,
        // and the line below treats it differently from null.
        val s = p.getString("bkx_sel", null)
        // Blank pieces are dropped, so "pl,,xt" or a trailing comma gives [pl, xt]. A saved empty
        // string gives an empty list rather than the defaults. Keys come back in stored order,
        // unchecked against all. A fresh ArrayList is built on every call, so changing it does not
        // touch what is stored.
        if (s != null) return java.util.ArrayList(s.split(",").filter { it.isNotBlank() })
        // No saved selection yet: every plug-in that has items is selected,
        // in built-in order.
        return java.util.ArrayList(all.filter { pl ->
            try { pl.n(c) > 0 } catch (_: Throwable) { false } }.map { it.key })
    }

    /**
     * Saves the card order. Duplicates are removed, keeping the first occurrence, so [xt, pl, xt]
     * is stored as "xt,pl". Keys must not contain commas, or they come back from selected() as
     * several keys. Passing an empty list stores an empty string, which selected() then reads as
     * an empty selection rather than falling back to the sources with a nonzero count.
     */
    fun setSelected(c: Context, keys: List<String>) {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so a selected() call straight after this already sees the new order.
        c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit().putString("bkx_sel", keys.distinct().joinToString(",")).apply()
    }

    /**
     * Checks that a link answers and, when [marker] is given, that the start
     * of its body contains it (case-insensitive). Returns null when the link
     * is fine or is not an http link, else a short reason to show the user.
     * Any failure counts as unreachable. Does network I/O (8 s connect/read
     * timeouts), so call it off the UI thread.
     */
    fun reach(url: String, marker: String?): String? {
        // Spaces and line breaks around a pasted link are ignored before any check.
        val u = url.trim()
        if (!u.startsWith("http")) return null
        // Every exception on the way lands in the catch below and gives the one generic message,
        // whatever the cause: a malformed URL, a name that doesn't resolve, a timeout or a read
        // error.
        return try {
            // The cast holds for both http and https links, since the https connection class
            // extends HttpURLConnection.
            val con = java.net.URL(u).openConnection() as java.net.HttpURLConnection
            // Timeouts are in milliseconds. Connecting gives up after 8 seconds, and each later
            // read may wait up to 8 seconds for data, so a slow body can take longer than 8
            // seconds in total.
            con.connectTimeout = 8000
            con.readTimeout = 8000
            // Lets the connection follow redirects itself instead of handing back the redirect
            // status as the answer.
            con.instanceFollowRedirects = true
            // Request headers and timeouts must all be set before responseCode is first read,
            // because that read opens the connection and later changes are refused.
            con.setRequestProperty("User-Agent", "Mozilla/5.0 BKTV")
            // Reading responseCode sends the request. Any status of 400 or above is reported with
            // its number; for example, a 404 gives "That link answered with error 404". The
            // connection is closed before returning. Lower codes carry on.
            if (con.responseCode >= java.net.HttpURLConnection.HTTP_BAD_REQUEST) return "That link answered with error ${con.responseCode}".also { con.disconnect() }
            // Without a marker, a status below 400 is enough for the link to pass.
            if (marker != null) {
                // Read at most 256 KB so a huge body cannot stall the check.
                val head = con.inputStream.use { ins ->
                    val buf = ByteArray(256 * 1024)
                    // read counts the bytes filled so far, and each pass asks only for the room
                    // that is left in the buffer.
                    var read = 0
                    // A single read can return fewer bytes than asked, so the loop keeps going
                    // until the buffer is full or the stream ends. A 300 KB body fills all 262144
                    // bytes and the rest is never read. A 10 KB body stops at end of stream with
                    // read at 10240.
                    while (read < buf.size) {
                        // n is how many bytes this one call delivered, which may be less than
                        // requested.
                        val n = ins.read(buf, read, buf.size - read)
                        // A negative count means end of stream, so what has been read so far is
                        // used.
                        if (n < 0) break
                        read += n
                    }
                    // Only the bytes actually read are decoded, always as UTF-8, whatever charset
                    // the server declares.
                    String(buf, 0, read, Charsets.UTF_8)
                }
                // The match ignores case. Text that appears only after the first 256 KB is never
                // seen, so a marker there is reported as missing.
                if (!head.contains(marker, ignoreCase = true))
                    return "That link isn't a playlist (no channels or videos found in it)".also { con.disconnect() }
            }
            // Releases the connection on the success path; the error paths above close it in their
            // own returns.
            con.disconnect()
            // null is the "link is fine" result that callers test for; any other result is a
            // reason to show the user.
            null
        } catch (_: Throwable) {
            "Couldn't reach that link"
        }
    }
}
