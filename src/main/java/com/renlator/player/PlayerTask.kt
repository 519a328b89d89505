/*
 * Runnable running one PlayerActivity action chosen by classId; any id besides 0, 1 and 2 handles
 * sleep-timer expiry.
 */
package com.renlator.player

import android.widget.Toast

class PlayerTask(private val classId: Int, private val activity: PlayerActivity) : Runnable {

    override fun run() {
        when (classId) {
            0 -> activity.relayout()
            1 -> {
                // Starts from the intent only when no panes exist, so repeats do nothing.
                if (activity.panes.isEmpty()) {
                    activity.start(activity.intent)
                }
            }
            2 -> activity.title.text = ""
            else -> {
                activity.panes.forEach { p -> p.sp.exo.pause() }
                Toast.makeText(activity, "\uD83D\uDE34 Sleep timer: playback stopped", Toast.LENGTH_LONG).show()
                // Reset to 0 once every pane is paused.
                activity.sleepAt = 0L
                activity.toList()
            }
        }
    }
}
