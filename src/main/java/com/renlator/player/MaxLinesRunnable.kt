/*
 * Runnable that sets the given TextView's maximum line count to lines when run.
 */
package com.renlator.player

import android.widget.TextView

internal class MaxLinesRunnable(
    private val tv: TextView,
    private val lines: Int
) : Runnable {
    override fun run() {
        tv.maxLines = lines
    }
}
