package com.renlator.player

import android.widget.ListView

/**
 * When run, this focuses the list first and then selects row lane.
 */
internal class FocusAndSelectRunnable(
    private val list: ListView,
    private val lane: Int
) : Runnable {
    override fun run() {
        list.requestFocus()
        list.setSelection(lane)
    }
}
