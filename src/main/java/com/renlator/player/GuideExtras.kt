/*
 * Holds a main-thread Handler and mutable news and step values as process-wide shared state, and
 * reads two switches from the bookoo_free preferences.
 */
package com.renlator.player

import android.content.Context
import android.os.Handler
import android.os.Looper

/** The guide's weather crawl and idle screensaver. */
object GuideExtras {
    val main = Handler(Looper.getMainLooper())
    var news: List<String> = emptyList()
    var step = 0

    /**
     * Both switches default to true, so each counts as on until its key is written.
     */
    fun crawlOn(ctx: Context): Boolean = ctx.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getBoolean("gx_crawl", true)
    fun saverOn(ctx: Context): Boolean = ctx.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getBoolean("gx_saver", true)
}
