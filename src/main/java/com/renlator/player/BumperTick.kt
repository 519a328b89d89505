/*
 * Every five seconds while the activity is alive, this finds the programme airing on the current
 * channel and, when 5 to 40 seconds of it remain, fades in a card naming the next programme. The
 * shared reference holds the last announced title plus start time, so each upcoming programme is
 * announced once. Each tick then runs SmartRemind.check and reposts itself on Ideas.main.
 */
package com.renlator.player

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref

/** The "coming up next" ticker (classId 0); each tick also lets [SmartRemind] pop up what starts soon. */
class BumperTick : Runnable {
    val classId: Int
    /**
     * Held as Any? and cast back to concrete types in run for classId 0.
     */
    val a: Any?; val current: Any?; val shown: Any?; val card: Any?

    constructor(a: Activity, current: () -> Channel?, last: Ref.ObjectRef<String>, card: TextView) { this.classId = 0; this.a = a; this.current = current; this.shown = last; this.card = card }

    override fun run() {
        when (classId) {
            0 -> {
                val last = shown as Ref.ObjectRef<String>
                val cardView = card as TextView
                val activity = a as Activity
                if (activity.isFinishing || activity.isDestroyed) return
                // When nothing airs now, indexOfFirst gives -1, so pr is null and no card appears.
                try { val cur = (current as () -> Channel?)(); val now = System.currentTimeMillis(); val list = cur?.let { Repo.programmesFor(it) }.orEmpty(); val nowProg = list.indexOfFirst { it.start <= now && it.stop > now }
                    val pr = list.getOrNull(nowProg); val nx = list.getOrNull(nowProg + 1)
                    if (pr != null && nx != null) {
                        val nextStart = nx.start; val nextTitle = nx.title
                        val left = pr.stop - now
                        // Example: pr stops at 12:00:00 and now is 11:59:30, so left is 30000,
                        // inside the window.
                        if (left in 5000L..40000L && last.element != (nextTitle + nextStart)) {
                            last.element = nextTitle + nextStart
                            cardView.text = "Coming up next\n" + nextTitle; cardView.alpha = 0f; cardView.visibility = View.VISIBLE
                            // The card fades in over 300 ms and starts fading out 9000 ms later.
                            cardView.animate().alpha(1f).setDuration(300).start();     cardView.postDelayed({ cardView.animate().alpha(0f).setDuration(400).withEndAction { cardView.visibility = View.GONE }.start() }, 9000)
                        }
                    }
                    // Any throwable from this block is swallowed, so this tick does nothing more.
                    SmartRemind.check(activity as AppCompatActivity)
                } catch (_: Throwable) {}
                // Reposting sits outside the try, so ticks continue after failures; only the
                // finishing or destroyed check ends the loop.
                Ideas.main.postDelayed(this, 5000)
            }
        }
    }
}
