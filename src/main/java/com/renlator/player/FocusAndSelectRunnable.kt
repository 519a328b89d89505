package com.renlator.player

import android.widget.ListView

/**
 * When run, this focuses the list first and then selects row position.
 */
internal class FocusAndSelectRunnable(
    private val list: ListView,
    private val position: Int
) : Runnable {
    override fun run() {
        list.requestFocus()
        list.setSelection(position)
    }
}
