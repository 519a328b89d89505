package com.renlator.player

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * "Movie on now" pop-up for the player: when a movie is airing on the tuned channel it
 * offers to keep watching (Pro only) or to watch the trailer.
 */
class MovieOffer(private val activity: Activity, val onTrailer: (Channel, Programme, String?) -> Unit) {

    companion object {
        /**
         * One daemon worker runs guide lookups, detection and trailer lookups one at a time, in
         * submission order, and never keeps the process alive. The counter only numbers the thread
         * names.
         */
        private val bg: ExecutorService = AtomicInteger(0).let { count ->
            Executors.newSingleThreadExecutor { r ->
                Thread(r, "movie-offer-" + count.incrementAndGet()).apply { isDaemon = true }
            }
        }
        /**
         * This set is shared by every MovieOffer and never cleared here, so each channel key gets
         * at most one offer per process. It is concurrent because the worker thread adds to it.
         */
        val offered: MutableSet<Any> = Collections.newSetFromMap(ConcurrentHashMap())

        /** Set by the player once the guide is loaded; until then no offers are made. */
        @JvmField
        @Volatile
        var guideReady = false
    }

    private val handler = Handler(Looper.getMainLooper())
    val a: Activity get() = activity
    val h: Handler get() = handler

    private val name = TextView(activity).apply {
        setTextColor(Color.WHITE); textSize = 15f; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
    }
    private val btnPlay = TextView(activity).apply {
        text = "Watch Movie"; setTextColor(Color.WHITE); textSize = 14f
        gravity = Gravity.CENTER; setPadding(dp(14), dp(8), dp(14), dp(8))
    }
    private val btnTrailer = TextView(activity).apply {
        text = "Watch Trailer"; setTextColor(Color.WHITE); textSize = 14f
        gravity = Gravity.CENTER; setPadding(dp(14), dp(8), dp(14), dp(8))
    }

    /** Created once, added to android.R.id.content on first show, then only shown or hidden. */
    private val root: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
        elevation = 90f
        setPadding(dp(14), dp(10), dp(14), dp(12))
        // Filled, stroked, square-cornered.
        background = GradientDrawable().also {
            // Alpha 0xF0 (240 of 255) gives near-opaque black.
            it.setColor(0xF0000000.toInt()); it.cornerRadius = 0f
            it.setStroke(dp(2), Net.ACCENT)
        }
        addView(TextView(activity).apply {
            text = "\uD83C\uDFAC Movie on now"; setTextColor(Net.ACCENT); textSize = 12f
        })
        addView(name, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(2); bottomMargin = dp(8) })
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            // Watch Movie is only offered with Pro.
            btnPlay.visibility = if (Pro.unlocked(activity)) View.VISIBLE else View.GONE
            addView(btnPlay)
            addView(btnTrailer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(10) })
        })
        // Being clickable keeps taps on the pop-up from reaching the views beneath it.
        isClickable = true
    }

    private var sel = 0
    private var ch: Channel? = null
    private var prog: Programme? = null
    var gen = 0                       // channel retunes bump this; late detects check it
    @Volatile var trailerUrl: String? = null
    @Volatile var lookupDone = false  // true → trailer already in hand at offer time
    private var backSwallow = false
    private var okSwallow = false

    // Auto-hide after 8 s without input.
    private val timeout = Runnable { dismiss("timeout") }
    // The next check of the tuned channel, when its programme changes.
    private var onAir: Runnable? = null

    /** Checks ch again when its current programme ends, so that each airing of a film that starts while watching is offered. */
    private fun watch(ch: Channel, g: Int) {
        val stop = Net.nowNext(Repo.programmesFor(ch)).first?.stop ?: return
        onAir = Runnable { if (g == gen && !activity.isFinishing) { bg.execute(DeferredJob(ch, this, "programme", g, 2)); watch(ch, g) } }
            .also { handler.postDelayed(it, stop - System.currentTimeMillis() + 1000) }
    }

    /** Called on every tune; a retune bumps the generation so late results are dropped. */
    fun onTuned(ch: Channel, via: String?) {
        // The generation is taken at tune time. Any posted result whose g no longer equals gen is
        // dropped.
        val g = ++gen
        // A retune ends the current programme — dismiss the old offer.
        if (root.visibility == View.VISIBLE) dismiss("retune")
        onAir?.let { handler.removeCallbacks(it) }
        if (!guideReady) {
            Log.i("BooKooMovie", "skip ${channelDisplayName(ch.name)} via=$via (guide not ready / startup)")
            return
        }
        if (YtChannels.isYt(ch)) return
        watch(ch, g)
        bg.execute {
            val prog = DvrGuide.get(activity).current(ch.name, System.currentTimeMillis()) ?: return@execute
            val verdict = MovieDetect.check(ch, prog)
            if (!verdict.isMovie) return@execute
            // Offer each channel only once.
            if (!offered.add(RecentRequests.key(ch))) return@execute
            // These are cleared before the show is posted so a trailer from an earlier offer is
            // never reused. They are volatile because the worker writes them and the main thread
            // reads them.
            trailerUrl = null
            lookupDone = false
            // Overlay on main; a late result for an old channel is dropped.
            handler.post(MovieOfferResult(g, this, ch, prog, verdict, 2))
            // Look the trailer up now so Watch Trailer can open it at once.
            val url = MovieDetect.trailerUrl(activity, ch, prog)
            // The trailer is stored only if no retune happened meanwhile. Otherwise lookupDone
            // stays false, and pressing Watch Trailer looks it up again.
            if (g == gen) {
                trailerUrl = url
                lookupDone = true
            }
        }
    }

    /** Shows the pop-up for prog on ch, unless a retune (gen != g) or a finishing activity made it stale. */
    fun show(g: Int, ch: Channel, prog: Programme, verdict: MovieDetect.Verdict) {
        // A pop-up dropped as stale was never seen, so the channel may be offered again.
        if (g != gen || activity.isFinishing) { offered.remove(RecentRequests.key(ch)); return }
        // The pop-up is attached to the content view on the first show only. Later shows
        // reuse it.
        if (root.parent == null) {
            (activity.findViewById<ViewGroup>(android.R.id.content)).addView(root,
                FrameLayout.LayoutParams(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END)
                    .apply { setMargins(0, 0, dp(28), dp(28)) })
        }
        this.ch = ch; this.prog = prog
        // Pro is rechecked on every show because the visibility set at construction may be
        // stale.
        btnPlay.visibility = if (Pro.unlocked(activity)) View.VISIBLE else View.GONE
        // Free: open ON the trailer (Watch Movie is hidden).
        sel = if (!Pro.unlocked(activity)) 1 else 0
        paint()
        val year = MovieDetect.check(ch, prog).year
        name.text = verdict.title + (year?.let { " ($it)" } ?: "")

        root.visibility = View.VISIBLE
        root.bringToFront()

        handler.removeCallbacks(timeout)
        handler.postDelayed(timeout, 8000)
        Log.i("BooKooMovie", "pop-up shown ${channelDisplayName(ch.name)} '${prog.title}' (Watch Movie focused)")
    }

    fun dismiss(reason: String) {
        handler.removeCallbacks(timeout)
        // Only an actual hide is logged, so repeated calls stay quiet.
        if (root.visibility != View.GONE) Log.i("BooKooMovie", "pop-up dismissed ($reason)")
        root.visibility = View.GONE
    }

    /**
     * The result truncates toward zero. For example, at density 2.0, dp(14) = 28 px, and at
     * density 1.5, dp(1) = 1 px.
     */
    fun dp(i: Int): Int = (i * activity.resources.displayMetrics.density).toInt()

    fun btnBg(sel: Boolean): GradientDrawable = GradientDrawable().apply {
        setColor(if (sel) Net.ACCENT else Color.BLACK); cornerRadius = 0f   // selected: accent fill, white ring
        setStroke(dp(2), if (sel) Color.WHITE else Net.ACCENT)
    }
    fun paint() {
        btnPlay.background = btnBg(sel == 0)
        btnTrailer.background = btnBg(sel == 1)
    }

    /** Returns true when the key is consumed by the pop-up. */
    fun handleKey(e: KeyEvent): Boolean {
        val code = e.keyCode
        val back = code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE ||
                code == KeyEvent.KEYCODE_BUTTON_B
        val select = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER ||
                code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_BUTTON_A
        // Eat the rest of a Back press that dismissed the pop-up, so the host never sees it.
        if (backSwallow && back) {
            if (e.action == KeyEvent.ACTION_UP) backSwallow = false
            return true
        }
        // OK acts on release; checked ahead of the visibility check because the pop-up
        // may already be gone when the UP arrives.
        if (okSwallow && select) {
            if (e.action == KeyEvent.ACTION_UP) {
                okSwallow = false
                val ch = this.ch; val prog = this.prog
                if (ch != null && prog != null) {
                    // With sel 0, playback is left as it is and the pop-up only closes.
                    if (sel == 0) {
                        Log.i("BooKooMovie", "Watch Movie → keep playing ${channelDisplayName(ch.name)}")
                        dismiss("watch-movie")
                    } else {
                        dismiss("watch-trailer")
                        val g = gen
                        // When the early lookup has not finished, the trailer is fetched again on
                        // the worker. A retune or a finishing activity discards that result.
                        if (lookupDone) onTrailer(ch, prog, trailerUrl)
                        else bg.execute(DeferredJob(this, prog, ch, g, 1))
                    }
                }
            }
            return true
        }
        if (root.visibility != View.VISIBLE) return false   // host handles its own keys
        val down = e.action == KeyEvent.ACTION_DOWN
        when {
            back -> {
                if (down) { dismiss("back"); backSwallow = true }
                return true
            }
            select -> {   // the action runs on the matching UP
                // Only the first DOWN arms the action, so holding OK does not re-arm it.
                if (down && e.repeatCount == 0) okSwallow = true
                return true
            }
            code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT ||
                    code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (down) {   // WITHOUT Pro the trailer is the ONLY choice — nothing to traverse
                    // With Pro, LEFT or UP selects Watch Movie (0), and RIGHT or DOWN selects
                    // Watch Trailer (1).
                    sel = if (!Pro.unlocked(activity)) 1
                    else if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_UP) 0 else 1
                    paint()
                    // Arrowing = still deciding: restart the 8s idle timer.
                    handler.removeCallbacks(timeout)
                    handler.postDelayed(timeout, 8000)
                }
                return true
            }
            code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN ||
                    code == KeyEvent.KEYCODE_VOLUME_MUTE -> return false   // volume passes through without dismissing
            else -> {
                // Any other key closes the pop-up but still reaches the host.
                if (down) dismiss("other key ${KeyEvent.keyCodeToString(code)}")
                return false
            }
        }
    }
}
