package com.renlator.player

import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.regex.Pattern

// ── Movie trailer for a selected programme ─────────────────────────────────
//
// Pauses live playback and plays the programme's trailer in TrailerOverlay:
// a YouTube id, or otherwise a direct https .mp4/.m4v URL.
//   • classId 0 = GuideActivity: remember the channel, release the preview.
//   • otherwise = PlayerActivity: stop the active pane, trailer full screen.
// No trailer → live keeps playing; log + toast only.

class MovieOfferHandler(
    private val activity: AppCompatActivity,
    private val classId: Int
) : Function3<Channel, Programme, String?, Unit> {
    override operator fun invoke(ch: Channel, item: Programme, rawTrailer: String?) {
        when (classId) {
            0 -> run {
        val a = activity as GuideActivity
        val ytId = Net.youtubeId(rawTrailer)
        // a direct video link counts only when there is no YouTube id
        val url = rawTrailer?.takeIf { ytId == null && it.startsWith("https://") && Pattern.compile("\\.(m4v|mp4)(\\?|\$)").matcher(it).find() }
        val name = item.title
        if (ytId == null && url == null) {
            Log.i("BooKooMovie", "no trailer for '$name' → keep playing ${channelDisplayName(ch.name)}")
            Toast.makeText(a, "No trailer available", Toast.LENGTH_SHORT).show()
        } else {
            // remember the channel (and focus) to return to when the trailer closes
            val old = a.preview.target ?: ch
            a.trailerResume = old
            a.trailerFocus = a.currentFocus
            a.preview.release()
            Log.i("BooKooTrailer", "live paused (was ${a.trailerResume?.let { channelDisplayName(it.name) }}) → movie trailer ${ytId ?: url} for '$name'")
            // One overlay per activity, created on first use and reused; NumbersHandler with
            // classId 3 routes its close reason to trailerClosed.
            val overlay = a.trailer ?: TrailerOverlay(a, NumbersHandler(a, 3)).also { a.trailer = it }
            // The last argument is false for a YouTube id and true for a direct URL.
            if (ytId != null) overlay.play(ytId, MovieDetect.clean(name), false)
            else overlay.play(url!!, MovieDetect.clean(name), true)
        }
    }
            else -> run {
        val a = activity as PlayerActivity
        val ytId = Net.youtubeId(rawTrailer)
        // a direct video link counts only when there is no YouTube id
        val url = rawTrailer?.takeIf { ytId == null && it.startsWith("https://") && Pattern.compile("\\.(m4v|mp4)(\\?|\$)").matcher(it).find() }
        val name = item.title
        if (ytId == null && url == null) {
            Log.i("BooKooMovie", "no trailer for '$name' → keep playing ${channelDisplayName(ch.name)}")
            Toast.makeText(a, "No trailer available", Toast.LENGTH_SHORT).show()
        } else {
            // With no pane at the active index nothing is stopped and no trailer plays.
            val pane = a.panes.getOrNull(a.active) ?: return@run
            // the channel active in THAT pane right now (PlayerActivity owns panes)
            a.trailerPane = pane
            // Uses the chosen channel when the pane has none.
            a.trailerCh = pane.channel ?: ch
            // the channel info banner belongs to the old channel — hide it at once
            a.banner?.let { b ->
                b.view.removeCallbacks(b.hide)
                // Cancel the running fade first, or it would overwrite the alpha set next;
                // removing the pending hide keeps it from running later.
                b.view.animate().cancel()
                b.view.alpha = 0f
                b.view.visibility = View.GONE
            }
            pane.sp.stop()
            Log.i("BooKooTrailer", "live paused (was ${a.trailerCh?.let { channelDisplayName(it.name) }}) → movie trailer ${ytId ?: url} for '$name' (full screen)")
            // The close reason must be a String, or the cast in the callback throws.
            val overlay = a.trailer ?: TrailerOverlay(a, object : (Any?) -> Unit {
                override operator fun invoke(reason: Any?) {
                    a.onMiniTrailerClosed(reason as String)
                }
            }).also { a.trailer = it }
            if (ytId != null) overlay.play(ytId, MovieDetect.clean(name), false)
            else overlay.play(url!!, MovieDetect.clean(name), true)
        }
    }
        }
    }
}
