/*
 * Runs one of five jobs chosen by classId, packing each job's inputs into three untyped slots plus
 * an int whose meaning changes per job (epoch, offer index or generation). Case 0 loads the
 * programme guide and notifies a listener only if its epoch is still current. Cases 1 to 3 look up
 * trailers and hand the results to a handler or the UI thread. The default case shows an "Up next"
 * tip on a view. Callers must pass exactly the types each case casts to.
 */
package com.renlator.player

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.GridView
import java.util.HashSet

/**
 * The slots are cast in run() according to classId, so a wrong argument type fails there with a
 * ClassCastException rather than here.
 */
class DeferredJob(
    private val target: Any?,
    private val arg1: Any?,
    private val arg2: Any?,
    private val index: Int,
    private val classId: Int
) : Runnable {

    /**
     * The arguments are reordered here: the verdict goes to arg1 and the grid to arg2, matching
     * the casts in case 3.
     */
    constructor(activity: NowGridActivity, verdict: MovieDetect.Verdict, index: Int, grid: GridView) :
        this(activity, verdict, grid, index, 3)

    /**
     * The index is the view generation that the default case compares against view.gen.
     */
    constructor(view: YtView, index: Int, channel: Channel, seg: RetroSeg) :
        this(view, channel, seg, index, 4)

    override fun run() {
        when (classId) {
        0 -> {
            val context = target as Context
            val lineup = arg1 as FreeLineup.Parsed
            val iconKeys = arg2 as HashSet<String>
            val epoch = index
            // Wrapped so that a failure to lower the priority does not stop the guide load.
            runCatching { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) }
            // One shared publisher for every guide chunk of this load.
            val start = SystemClock.elapsedRealtime()
            val publisher = Loader.LoaderStartGuidePub(epoch, start)
            runCatching {
                // Try the trimmed guide first.
                val trimmed = runCatching { GuideData.trimmed(context, lineup.guide, iconKeys, publisher) }
                    .getOrElse { Log.w("BooKooFree", "trimmed guide: $it"); false }
                if (!trimmed) {
                    // Fallback: the trimmed guide was unavailable, stream the original guide feeds.
                    Log.i("BooKooFree", "trimmed guide unavailable, using the original guide feeds")
                    GuideData.feeds(context, lineup.epg, iconKeys, publisher)
                }
            }.onFailure { Log.w("BooKooFree", "guide: $it") }
            // If a newer load has advanced guideGen (for example, epoch 3 while guideGen is 4),
            // this stale job leaves the loading flag and the listener to the newer load.
            if (epoch != Loader.guideGen.get()) return
            Repo.xmltvLoading = false
            // Notify the guide listener on the main thread.
            Loader.epgListener?.let { listener -> Loader.main.post { listener() } }
        }
        1 -> {
            val offer = target as MovieOffer
            val programme = arg1 as Programme
            val channel = arg2 as Channel
            var trailerUrl: String? = null
            try {
                trailerUrl = TrailerFinder.find(
                    offer.a,
                    MovieDetect.clean(programme.title),
                    MovieDetect.check(channel, programme).year
                )
            } catch (_: Exception) {
                // Preview lookup is best-effort; a failure just means no trailer for this offer.
            }
            // Posted with kind 0 even when trailerUrl is null, so the receiver always gets an
            // answer.
            offer.h.post(MovieOfferResult(index, offer, channel, programme, trailerUrl, 0))
        }
        2 -> {
            val channel = target as Channel
            val offer = arg1 as MovieOffer
            val via = arg2 as String
            val gen = index
            val now = System.currentTimeMillis()
            val programmes = try {
                Repo.programmesForBlocking(channel, 3500)
            } catch (_: Exception) {
                // failure just means we can't see now-playing, so we can't offer
                emptyList<Programme>()
            }
            val programme = Net.nowNext(programmes).first
            if (programme == null) {
                Log.i("BooKooMovie", "no current programme " + channelDisplayName(channel.name) + " via=" + via)
                return
            }
            val verdict = MovieDetect.check(channel, programme)
            // Falls back to the URL when streamId is null, so a re-check of the same airing on the
            // same channel produces the same key.
            val key = "${channel.streamId ?: channel.url}|${programme.start}|${programme.title}"
            Log.i("BooKooMovie", "check " + channelDisplayName(channel.name) + " via=" + via + " '" + programme.title + "' cats=" + programme.categories + " movie=" + verdict.isMovie + " why=" + verdict.reason)
            // Skips programmes that are not movies, and programmes whose stop time is at or before
            // now.
            if (!verdict.isMovie || programme.stop <= now) return
            // Offer each airing only once.
            if (!MovieOffer.offered.add(key)) {
                Log.i("BooKooMovie", "already offered " + channelDisplayName(channel.name) + " '" + programme.title + "'")
                return
            }
            offer.trailerUrl = null
            offer.lookupDone = false
            // Posted before the slow trailer lookup so the offer can appear immediately; the two
            // fields are reset first so no earlier trailer is read.
            offer.h.post(MovieOfferResult(index, offer, channel, programme, verdict, 2))
            var trailerUrl: String? = null
            try {
                trailerUrl = TrailerFinder.find(offer.a, verdict.title, verdict.year)
            } catch (_: Exception) {
                // best-effort preview; a failure just means no trailer
            }
            // If offer.gen changed during the lookup, a newer offer owns these fields and this
            // result is dropped.
            if (gen != offer.gen) return
            offer.trailerUrl = trailerUrl
            offer.lookupDone = true
        }
        3 -> {
            val activity = target as NowGridActivity
            val verdict = arg1 as MovieDetect.Verdict
            val grid = arg2 as GridView
            // Any lookup failure becomes a null trailer, and the result is still delivered on the
            // UI thread.
            val trailer = runCatching { TrailerFinder.find(activity, verdict.title, verdict.year) }.getOrNull()
            activity.runOnUiThread(NowGridTrailerResult(activity, index, trailer, verdict, grid))
        }
        else -> {
            val view = target as YtView
            val channel = arg1 as Channel
            val gen = index
            val seg = arg2 as RetroSeg
            // The job does nothing if the view has since moved to another generation or channel.
            if (view.gen != gen || view.channel != channel) return
            view.tip.text = "Up next: ${seg.item.title.take(60)}"
            view.tip.visibility = View.VISIBLE
            view.tip.bringToFront()
            // Cancels any pending hide, so the tip stays visible for a full 15 seconds after the
            // latest update.
            view.h.removeCallbacks(view.tipHide)
            view.h.postDelayed(view.tipHide, 15_000)
        }
        }
    }
}
