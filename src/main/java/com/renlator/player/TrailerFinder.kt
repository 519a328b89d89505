package com.renlator.player

import android.content.Context
import android.util.Log
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Looks a film's trailer up by title and year in the movie search API: the result whose title
 * matches and whose release year is within one of the guide's year gives its preview link.
 * The "trailerBase" setting (prefs "bookoo") points the search at another address.
 */
object TrailerFinder {
    fun base(ctx: Context): String =
        ctx.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getString("trailerBase", null) ?: "https://itunes.apple.com"

    /** The trailer link, or null when no film matches. Network failures and error answers throw to the caller. */
    fun find(ctx: Context, title: String, year: String?): String? {
        val want = ProSources.classify(title)
        if (want.isEmpty()) return null
        val url = "${base(ctx)}/search?term=${URLEncoder.encode(title, "UTF-8")}&media=movie&entity=movie&limit=25"
        val results = JSONObject(Loader.get(url)).optJSONArray("results") ?: return null
        val wantYear = year?.toIntOrNull()
        for (i in 0 until results.length()) {
            val r = results.getJSONObject(i)
            val link = r.optString("previewUrl")
            if (link.isEmpty() || ProSources.classify(r.optString("trackName")) != want) continue
            // Guide years and release dates often differ by one (festival vs. release).
            val releaseYear = r.optString("releaseDate").take(4).toIntOrNull()
            if (wantYear != null && releaseYear != null && Math.abs(releaseYear - wantYear) > 1) continue
            Log.i("BooKooTrailer", "trailer for '$title' ($year): $link")
            return link
        }
        Log.i("BooKooTrailer", "no trailer for '$title' ($year)")
        return null
    }
}
