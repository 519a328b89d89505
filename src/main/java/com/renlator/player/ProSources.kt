/*
 * Keeps the channel list for the paid source, loads it from a saved JSON file, sorts each channel
 * into a genre, and parses M3U playlists. `cachedOrDisk` reads the file only while `cache` is
 * empty, and only if the file's saved signature equals `sig` for the current stored source
 * settings. Each load passes the list through `index`, which refills `autoGroup` and `provGroup`
 * before `cache` is set. Channels from `parseM3u` get groups of the form "Playlist • name", and
 * `index` removes that prefix before matching `RULES`.
 */
package com.renlator.player

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object ProSources {
    /**
     * Empty means nothing is loaded yet, so `cachedOrDisk` goes on to read the file.
     */
    @Volatile var cache: List<Channel> = listOf()
    val autoGroup = ConcurrentHashMap<String, String>()   // channel key -> genre category
    val provGroup = ConcurrentHashMap<String, String>()   // channel key -> provider's category

    /**
     * True when unlocked, or when signed in with a non-blank `pro_pl_url`. `creds` asks only for
     * unlocked.
     */
    fun allowed(context: Context): Boolean =
        Pro.unlocked(context) ||
            (Pro.signedIn(context) && !context.getSharedPreferences("bookoo_free", 0).getString("pro_pl_url", "").orEmpty().isBlank())

    // Order matters: the first genre whose pattern matches wins.
    val RULES: List<Pair<String, Regex>> = listOf(
        "Sports & Outdoors" to Regex("""\b(nfl|nba|mlb|nhl|ncaa|wnba|mls|ufc|wwe|aew|boxing|mma|ppv|pay per view|sport|sports|espn|dazn|soccer|football|baseball|basketball|hockey|golf|racing|nascar|f1|formula|tennis|fight|outdoor|hunting|fishing|bein|fubo)\b"""),
        "News & Weather" to Regex("""\b(news|weather|cnn|msnbc|cnbc|bloomberg|business|politic|newsmax|c span|nbc news|abc news|cbs news|fox news|headline)\b"""),
        "Movies" to Regex("""\b(movie|movies|film|films|cinema|cine|hbo|showtime|starz|cinemax|premium|premiere|vod|box office|4k)\b"""),
        "Kids & Family" to Regex("""\b(kids|kid|cartoon|cartoons|disney|nick|nickelodeon|junior|child|children|family|boomerang|pbs kids|baby|anime)\b"""),
        "Music" to Regex("""\b(music|mtv|vevo|radio|concert|hits|vh1|cmt|karaoke|jazz|rock|country music)\b"""),
        "Docs & Learning" to Regex("""\b(doc|docs|documentary|documentaries|discovery|history|nat geo|national geographic|science|learn|learning|education|animal|nature|crime|investigation|biography|smithsonian)\b"""),
        "Food, Home & Travel" to Regex("""\b(food|cook|cooking|chef|travel|home|garden|hgtv|lifestyle|tlc|diy|tasty|recipe|fashion|design)\b"""),
        "Classic TV" to Regex("""\b(classic|classics|retro|oldies|vintage|western|westerns|sitcom|sitcoms|70s|80s|90s|nostalgia)\b"""),
    )

    // Words naming a non-English language or region.
    val NON_EN_WORD = Regex("""\b(spanish|espanol|latino|latin|french|francais|german|deutsch|italian|italiano|portuguese|brasil|brazil|arabic|turkish|turk|hindi|indian|urdu|bangla|bengali|tamil|telugu|punjabi|pakistan|russian|polish|polska|dutch|nederland|greek|albania|albanian|romanian|bulgarian|serbian|croatian|bosnian|hungarian|czech|slovak|ukrain|persian|farsi|iran|israel|hebrew|korean|japan|japanese|chinese|mandarin|cantonese|vietnam|thai|filipino|tagalog|indonesia|malay|swedish|norwegian|danish|finnish|afrikaans|africa|latam|mexico|colombia|argentina|chile|peru)\b""")

    // A leading country/language code prefix such as "FR |" or "DE:".
    val NON_EN_CODE = Regex("""^\W*(es|fr|de|it|pt|br|tr|ar|ru|pl|nl|gr|al|ro|bg|rs|hr|ba|hu|cz|sk|ua|ir|il|kr|jp|cn|vn|th|ph|id|my|se|no|dk|fi|za|mx|co|ar|cl|pe|in|pk|bd|lk|ng|ke)\s*[|:\-/\]]""",
        RegexOption.IGNORE_CASE)

    // Characters from non-Latin scripts (Greek, Cyrillic, Hebrew, Arabic, Indic, Thai, CJK, Hangul ...).
    val NON_LATIN = Regex("""[\u0370-\u03FF\u0400-\u04FF\u0590-\u06FF\u0700-\u08FF\u0900-\u0DFF\u0E00-\u0EFF\u1100-\u11FF\u3040-\u30FF\u3400-\u9FFF\uAC00-\uD7AF]""")

    fun sig(context: Context): String =
        listOf("pro_xt_url", "pro_xt_user", "pro_xt_pass", "pro_pl_url")
            .joinToString("\u0001") { context.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getString(it, "") ?: "" }
            .hashCode().toString()

    /**
     * Returns null unless unlocked and all three values are present. The url and user are trimmed,
     * but the password is used exactly as stored.
     */
    fun creds(context: Context): Triple<String, String, String>? {
        if (!Pro.unlocked(context)) return null
        val p = context.getSharedPreferences("bookoo_free", 0)
        val s = (p.getString("pro_xt_url", "") ?: "").trim()
        val u = (p.getString("pro_xt_user", "") ?: "").trim()
        val pw = p.getString("pro_xt_pass", "") ?: ""
        return if (s.isNotEmpty() && u.isNotEmpty() && pw.isNotEmpty()) Triple(s, u, pw) else null
    }

    /**
     * Returns an empty list when the file is missing, its signature differs, or reading or parsing
     * throws, which is logged. The short keys n, u, l, g, e, s and d fill the `Channel` fields in
     * order, and blank optional fields become null. `index` runs before `cache` is assigned, so
     * the group maps are filled by the time the cache is non-empty.
     */
    fun cachedOrDisk(context: Context): List<Channel> {
        if (cache.isNotEmpty()) return cache
        return try {
            val f = File(context.filesDir, "pro_channels.json")
            if (!f.exists()) return emptyList()
            val root = JSONObject(f.readText())
            if (root.optString("sig") != sig(context)) return emptyList()
            val arr = root.getJSONArray("channels")
            List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                Channel(o.optString("n"), o.optString("u"), o.optString("l").ifBlank { null },
                    o.optString("g"), o.optString("e").ifBlank { null }, o.optString("s").ifBlank { null }, o.optString("d").ifBlank { null })
            }.also { index(it); cache = it }
        } catch (t: Throwable) { Log.w("BooKooPro", "read cache: $t"); emptyList() }
    }

    /**
     * Example: "FR | Sports-HD!" becomes "fr sports hd". Letters outside a-z, such as accented
     * ones, also become spaces.
     */
    internal fun classify(raw: String): String {
        return raw.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()
    }

    /**
     * Both maps are built locally first and then copied in. A repeated key keeps the category of
     * the last channel with that key.
     */
    fun index(channels: List<Channel>) {
        val nextAuto = HashMap<String, String>()
        val nextProv = HashMap<String, String>()
        for (ch in channels) {
            // Pittsburgh channels and provider "local(s)" categories go to "Locals"; otherwise the
            // provider's category is matched first, then the channel name.
            val group = classify(ch.group.substringAfter("\u2022 ", ch.group))
            val name = classify(ch.name)
            // A name such as "Pittsburgh News" gives Locals, even though it also matches "news". A
            // group of "movies" with the name "ESPN" gives Movies, because the group is tested
            // first.
            val cat = when {
                name.contains("pittsburgh") -> "Locals"
                Regex("""\blocals?\b""").containsMatchIn(group) -> "Locals"
                else -> RULES.firstOrNull { it.second.containsMatchIn(group) }?.first
                    ?: RULES.firstOrNull { it.second.containsMatchIn(name) }?.first
                    ?: "Comedy & Entertainment"
            }
            val k = Layout.key(ch)
            nextAuto[k] = cat
            // The raw provider group is stored, including any "Playlist • " prefix.
            nextProv[k] = ch.group
        }
        autoGroup.clear(); autoGroup.putAll(nextAuto)
        provGroup.clear(); provGroup.putAll(nextProv)
    }

    /** Minimal #EXTM3U / #EXTINF parser. */
    fun parseM3u(text: String): ArrayList<Channel> {
        val out = ArrayList<Channel>()
        var pendingInfo: String? = null
        // An #EXTINF line is held until the next http(s) line. Other lines that are neither URLs
        // nor # lines are skipped.
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("#EXTINF") -> pendingInfo = line
                line.isEmpty() || line.startsWith("#") -> {}
                line.startsWith("http://") || line.startsWith("https://") -> {
                    // Clearing the held info means a URL with no #EXTINF of its own gets empty
                    // attributes and a name taken from the URL.
                    val info = pendingInfo.orEmpty(); pendingInfo = null
                    val attrs = mutableMapOf<String, String>()
                    // Keys are lowercased, and a repeated attribute keeps its last value.
                    Regex("""([\w-]+)="([^"]*)"""").findAll(info).forEach { attrs[it.groupValues[1].lowercase()] = it.groupValues[2] }
                    val comma = info.substringAfterLast(',', "").trim()
                    val name = cleanName(comma.ifEmpty { attrs["tvg-name"].orEmpty() }.ifEmpty { line.substringAfterLast('/', line) })
                    // A missing or blank group-title becomes "Channels", giving "Playlist •
                    // Channels". A blank logo or tvg-id becomes null.
                    out += Channel(name, line, attrs["tvg-logo"]?.ifBlank { null },
                        ("Playlist \u2022 " + (attrs["group-title"]?.ifBlank { null } ?: "Channels")),
                        attrs["tvg-id"]?.ifBlank { null }, null, null)
                }
            }
        }
        return out
    }
}
