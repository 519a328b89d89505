package com.renlator.player

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Programme metadata lookup via TVmaze (https://www.tvmaze.com):
 *  - api.tvmaze.com/singlesearch/shows?q=    (single best show, with `embed=cast`)
 *  - Title normalization + junk-token stripping, and a skip list for news, sports
 *    and shopping titles that never need a lookup.
 *  - Successes and misses are both cached, and every outbound request runs on
 *    one serial background thread.
 */
object Meta {
    data class Info(
        val title: String,
        val actors: List<String>,
        val year: String?,
        val genres: List<String>,
        val imageUrl: String?,
        val summary: String?,
        val source: String,
        val sourceUrl: String,
    )

    val io = Executors.newSingleThreadExecutor { r -> Thread(r, "meta").apply { isDaemon = true; priority = Thread.NORM_PRIORITY - 1 } }
    val main = Handler(Looper.getMainLooper())

    /**
     * ConcurrentHashMap rejects null values, so misses are stored as this sentinel.
     */
    val MISS = Any()
    val cache = ConcurrentHashMap<String, Any>()
    val seq = AtomicLong(0)

    val skipRx = Regex(
        "\\b(news|breaking|weather|sportscenter|live\\s*game|kickoff|press conference|local news|" +
        "cnn|msnbc|fox news|espn game|nfl network|mlb network|nhl network|nba tv|" +
        "ppv|pay.?per.?view|shopping|auction|infomercial)\\b", RegexOption.IGNORE_CASE)
    val junk = Regex("\\b(uhd|fhd|hd|sd|4k|hevc|h265|backup|\\+1|east|west)\\b", RegexOption.IGNORE_CASE)
    val yearRx = Regex("\\((\\d{4})\\)")

    fun cacheKey(title: String): String {
        val (name, year) = normalize(title)
        // For example, "Show (2019) HD" gives the key "show|2019". Keys are capped at 120
        // characters.
        return ("${name.lowercase()}${year?.let { "|$it" } ?: ""}").take(120)
    }

    /**
     * Shows the guide fallback at once, then after [cooldownMs] looks the title up
     * on TVmaze and reports the merged result. Only the most recent call's
     * callbacks run.
     *
     * A miss negative-caches, so repeat focus costs nothing.
     */
    fun enrich(rawTitle: String, fallback: Programme?, cooldownMs: Long,
               done: (Long, Info?) -> Unit): Long {
        // Every call takes a new token; any callback whose token is no longer current is dropped,
        // so only the latest focused title ever reaches `done`.
        val mySeq = seq.incrementAndGet()
        // Guide fallback is known immediately; show it instantly instead of blank.
        val fb: Info? = fallback?.let {
            // A guide entry with no cast, director, image or description counts as no fallback. A
            // director alone keeps it, though Info has no field for it.
            if (it.actors.isEmpty() && it.director == null && it.image.isNullOrBlank() && it.desc.isNullOrBlank()) null
            else Info(it.title, it.actors, null, emptyList(), it.image, it.desc, "TVmaze", "https://www.tvmaze.com")
        }
        if (fb != null && (fb.actors.isNotEmpty() || fb.imageUrl != null)) main.post { if (mySeq == seq.get()) done(mySeq, fb) }
        // This posts even when fb is null, so the caller gets an immediate result for the new
        // token.
        main.post { if (mySeq == seq.get()) done(mySeq, fb) }

        val (title, year) = normalize(rawTitle)
        if (title.length < 2) { cache.putIfAbsent(cacheKey(rawTitle), MISS); return mySeq }
        if (skipRx.containsMatchIn(rawTitle) || skipRx.containsMatchIn(title)) { cache.putIfAbsent(cacheKey(rawTitle), MISS); return mySeq }

        val key = cacheKey(rawTitle)
        // A cached Info is used as is, while a cached MISS falls back to fb.
        cache[key]?.let { hit ->
            main.postDelayed({ if (mySeq == seq.get()) done(mySeq, (hit as? Info) ?: fb) }, 0)
            return mySeq
        }

        main.postDelayed({
            // Rechecked after the cooldown, so fast focus changes are dropped before any network
            // request is made.
            if (mySeq != seq.get()) return@postDelayed
            io.execute {
                val r = try { fetchTvMaze(title, year) } catch (_: Exception) { null }
                // Exceptions and rejected matches both store MISS, so a failed lookup is not
                // retried for that key while the entry stays cached.
                cache[key] = r ?: MISS
                // Merge with the guide fallback: guide cast, image and plot win, TVmaze fills
                // the rest; without a TVmaze record the fallback is reported as is.
                val merged = if (fb == null) r else
                    r?.let { m -> Info(m.title.ifBlank { fb.title }, fb.actors.ifEmpty { m.actors }, m.year ?: fb.year,
                        m.genres.ifEmpty { fb.genres }, fb.imageUrl ?: m.imageUrl,
                        fb.summary?.takeIf { it.isNotBlank() } ?: m.summary,
                        if (m.actors.isNotEmpty() || m.imageUrl != null) m.source else fb.source, m.sourceUrl) } ?: fb
                main.post { if (mySeq == seq.get()) done(mySeq, merged) }
            }
        }, cooldownMs)
        return mySeq
    }

    fun normalize(raw: String): Pair<String, String?> {
        // Remove decorative Unicode superscript/sub/mod-letter characters
        var s = raw.replace(Regex("[\u02B0-\u02FF\u1D2C-\u1D6A\u1D9B-\u1DBF\u2070-\u209F]+"), " ").trim()
        val year = yearRx.find(s)?.groupValues?.get(1)
        s = yearRx.replace(s, " ")
        // The split only happens on separators with whitespace on both sides, so hyphenated names
        // stay whole. For example, "Doctor Who UHD (2005) - Series 1" becomes "Doctor Who" with
        // year "2005".
        s = s.split(Regex("\\s+[-\u2013:|]\\s+")).first().trim()
        s = s.replace(junk, " ").replace(Regex("\\s{2,}"), " ").trim()
        return s to year
    }

    fun fetchTvMaze(query: String, year: String?): Info? {
        val url = "https://api.tvmaze.com/singlesearch/shows?q=${URLEncoder.encode(query, "UTF-8")}&embed=cast"
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000; readTimeout = 8000
            setRequestProperty("User-Agent", "RenlaTor/5.6 (Android TV guide metadata; +https://www.appmaker.example)")
            setRequestProperty("Accept", "application/json")
            instanceFollowRedirects = true
        }
        val code = try { c.responseCode } catch (_: Exception) { return null }
        if (code == HttpURLConnection.HTTP_NOT_FOUND) { c.disconnect(); return null }
        if (code !in 200..299) { c.disconnect(); return null }
        // Read or parse failures here are not caught in this method and propagate to the caller.
        val body = c.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(body)
        val name = json.optString("name")
        val premiered = json.optString("premiered")
        // Validate title match isn't wildly off.
        val queryNorm = query.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()
        val nameNorm = name.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()
        // Titles with no ASCII letters or digits normalize to empty and are rejected.
        if (queryNorm.isEmpty() || nameNorm.isEmpty()) return null
        val qWords = queryNorm.split(" ").filter { it.length > 1 }.toSet()
        val nWords = nameNorm.split(" ").filter { it.length > 1 }.toSet()
        // Allow partial overlap (IPTV titles are often abbreviated or have countries appended).
        val overlap = qWords.intersect(nWords).size.toDouble()
        // Words of one character are ignored. For example, "doctor who uk" against "doctor who"
        // overlaps 2 of 3 words, giving 0.67, but is still accepted because one string contains
        // the other.
        val ratio = overlap / maxOf(qWords.size, nWords.size).coerceAtLeast(1)
        if (ratio < 0.8 && (!queryNorm.contains(nameNorm) && !nameNorm.contains(queryNorm))) return null
        // If we have a year and TVmaze has one, require the same year.
        if (year != null && premiered.length >= 4) {
            if (premiered.take(4) != year) return null
        }
        val cast = mutableListOf<String>()
        val castArr = json.optJSONObject("_embedded")?.optJSONArray("cast")
        // Only the first 8 cast entries are read, and entries without a name still count toward
        // that limit.
        if (castArr != null) for (i in 0 until minOf(castArr.length(), 8)) {
            val name = castArr.optJSONObject(i)?.optJSONObject("person")?.optString("name")?.trim()
            if (!name.isNullOrBlank()) cast.add(name)
        }
        val genres = mutableListOf<String>()
        val gArr = json.optJSONArray("genres")
        if (gArr != null) for (i in 0 until gArr.length()) gArr.optString(i).let { if (it.isNotBlank()) genres.add(it) }
        val image = json.optJSONObject("image")
        val poster = image?.optString("medium").orEmpty().takeIf { it.isNotBlank() }
            ?: image?.optString("original").orEmpty().takeIf { it.isNotBlank() }
        val plot = json.optString("summary").replace(Regex("<[^>]+>"), " ")
            .replace(Regex("\\s+"), " ").trim().takeIf { it.isNotBlank() }
        val yearOut = premiered.take(4).takeIf { it.length == 4 }
        val pageUrl = json.optString("url").takeIf { it.isNotBlank() } ?: "https://www.tvmaze.com"
        return Info(name, cast, yearOut, genres, poster, plot, "TVmaze", pageUrl)
    }
}
