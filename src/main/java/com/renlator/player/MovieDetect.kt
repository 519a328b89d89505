package com.renlator.player

import android.content.Context

/**
 * Decides whether a programme on a channel looks like a movie, from its title, description,
 * runtime and EPG categories, and from the channel's name and group.
 */
object MovieDetect {
    /**
     * title holds the cleaned title, and reason is a readable trace of the deciding rule.
     */
    data class Verdict(val reason: String, val title: String, val year: String?, val isMovie: Boolean)

    // Sports/news/talk titles — never treated as films.
    private val sportsNewsRx = Regex(
        "\\b(news|newscast|live:|sports?|football|basketball|baseball|soccer|hockey|nfl|nba|mlb|nhl|ncaa|" +
            "ufc|wwe|boxing|tennis|golf|racing|nascar|f1|mma|wrestling|game\\s*day|kickoff|pre-?game|" +
            "post-?game|highlights|talk|weather|paid programming|infomercial|shopping)\\b",
        RegexOption.IGNORE_CASE
    )
    // "X vs Y" / "X @ Y" / "X at Y" — a game, not a film.
    private val vsRx = Regex("\\s(vs\\.?|v\\.|@|at)\\s", RegexOption.IGNORE_CASE)
    // Series markers in the title or description.
    private val seriesRx = Regex(
        "\\bS\\d{1,2}\\s*E\\d{1,3}\\b|\\bseason\\s+\\d+|\\bepisode\\b|\\bep\\.?\\s*\\d+|\\bpart\\s+\\d+\\s+of\\b|\\bseries\\b",
        RegexOption.IGNORE_CASE
    )
    // EPG category keywords.
    private val movieCatRx = Regex("\\b(movies?|films?|feature film|motion picture|cinema)\\b", RegexOption.IGNORE_CASE)
    private val badCatRx = Regex(
        "\\b(series|news|sports?|talk|reality|episode|kids series|documentary series|game show|soap)\\b",
        RegexOption.IGNORE_CASE
    )
    // Channel names/groups that suggest an all-movie channel.
    private val movieChRx = Regex(
        "\\b(movies?|cinema|cinemax|hbo|starz|showtime|tcm|turner classic|mgm|flix|encore|epix|fxm|fx movie|" +
            "hallmark movies|lmn|lifetime movies|sundance|ifc|filmrise|film)\\b",
        RegexOption.IGNORE_CASE
    )
    /**
     * Only parenthesised years 1920–2039 count, so "(1987)" matches but "(1899)" does not.
     */
    private val yearInTitle = Regex("\\((19[2-9]\\d|20[0-3]\\d)\\)")
    /**
     * Truncates to whole minutes, so 7,259,999 ms gives 120. A stop before start gives a negative
     * value.
     */
    private fun minsBetween(a: Long, b: Long) = ((b - a) / 60_000L).toInt()

    fun check(ch: Channel, p: Programme): Verdict {
        val title = p.title.trim()
        val cleanTitle = clean(title)
        val yearHit = yearInTitle.find(title)
        val year = yearHit?.groupValues?.get(1)
            ?: Regex("\\b(19[2-9]\\d|20[0-3]\\d)\\b").find((p.desc ?: "").take(40))?.groupValues?.get(1)
        val dur = minsBetween(p.start, p.stop)
        val cats = p.categories
        val catList = cats.joinToString(" | ")
        fun v(reason: String, movie: Boolean) = Verdict(reason, cleanTitle, year, movie)

        // Tested after cleaning, so a title that is only "(1999)" counts as missing.
        if (cleanTitle.length < 2) return v("no title", false)
        if (YtChannels.isYt(ch)) return v("virtual channel", false)

        // Strong negative signals first — anything that clearly isn't a film, even if it
        // happens to be long.
        if (sportsNewsRx.containsMatchIn(title) || vsRx.containsMatchIn(" $title ")) return v("sports/news title", false)
        if (seriesRx.containsMatchIn(title) || seriesRx.containsMatchIn((p.desc ?: "").take(60))) return v("series markers", false)

        // EPG categories: a clean movie category with a film-length runtime decides yes,
        // mixed or non-movie categories decide no; otherwise fall through to the heuristics.
        if (cats.isNotEmpty()) {
            val movieCat = cats.any { movieCatRx.containsMatchIn(it) }
            // A category that also names movies or films, such as "Movie Series", is not counted
            // as bad.
            val badCat = cats.any { badCatRx.containsMatchIn(it) && !movieCatRx.containsMatchIn(it) }
            if (movieCat && !badCat && dur in 60..300) return v("EPG category [$catList] ${dur}m", true)
            if (movieCat && badCat) return v("mixed category [$catList]", false)
            // A clean movie category with runtime outside 60..300 skips all three returns and
            // continues below.
            if (!movieCat) return v("EPG category [$catList]", false)
        }

        // Runtime-based heuristics.
        if (dur in 75..240) {
            // A year found only in the description is not enough here. The title itself must hold
            // the parenthesised year.
            if (year != null && yearInTitle.containsMatchIn(title)) return v("title year ($year) ${dur}m", true)
            val chName = channelDisplayName(ch.name)
            if (movieChRx.containsMatchIn(chName) || movieChRx.containsMatchIn(ch.group)) return v("movie channel '${channelDisplayName(ch.name)}' ${dur}m", true)
            return v("no movie signal ${dur}m", false)
        }
        return v("runtime ${dur}m", false)
    }

    /** The programme's trailer link from TrailerFinder, or null when none is found or the lookup fails. */
    fun trailerUrl(ctx: Context, ch: Channel, p: Programme): String? =
        runCatching { TrailerFinder.find(ctx, clean(p.title), check(ch, p).year) }.getOrNull()

    /**
     * Strips superscript/modifier-letter styling and a parenthesised year from a title,
     * then collapses runs of whitespace.
     */
    fun clean(t: String): String {
        var s = t
        // Styled characters become spaces rather than being dropped, so neighbouring words stay
        // apart.
        s = s.replace(Regex("[\\u02B0-\\u02FF\\u1D2C-\\u1D6A\\u1D9B-\\u1DBF\\u2070-\\u209F]+"), " ")
        s = yearInTitle.replace(s, " ")
        // For example, "Heat  (1995) " ends up as "Heat".
        s = s.replace(Regex("\\s{2,}"), " ").trim()
        return s
    }
}
