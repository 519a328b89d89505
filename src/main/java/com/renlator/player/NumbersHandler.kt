/*
 * A single callback whose meaning is fixed by classId at construction. With 0 it shows a
 * typed-number string in the guide badge, with 1 it plays a given channel, with 2 it maps a typed
 * number to a guide row, and any other value forwards a trailer-close reason. Each branch casts
 * value to the type it expects.
 */
package com.renlator.player

import android.util.Log
import android.view.View
import android.widget.Toast

class NumbersHandler(
    private val activity: GuideActivity,
    private val classId: Int
) : (Any?) -> Unit {
    override operator fun invoke(value: Any?) {
        when (classId) {
            0 -> run {
        val s = value as String
        activity.numberBadge.text = s
        activity.numberBadge.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
        activity.numberBadge.bringToFront()
    }
            1 -> run {
        val ch = value as Channel
        activity.play(ch)
    }
            2 -> run {
        val n = (value as Number).toInt()
        // typed numbers count the guide rows, starting at 1
        val ch = Repo.guideRows.getOrNull(n - 1)
        Log.i("BooKooGuide", "number $n → ${ch?.let { channelDisplayName(it.name) }}")
        if (ch != null) activity.play(ch)
        else Toast.makeText(activity, "No channel $n", Toast.LENGTH_SHORT).show()
    }
            else -> run {
        val reason = value as String
        try {
            activity.trailerClosed(reason)
        } catch (t: Exception) {
            Log.e("BooKooSafe", "ui 'trailer-close' failed (contained): $t", t)
        }
    }
        }
    }
}
