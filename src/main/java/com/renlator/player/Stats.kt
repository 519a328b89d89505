package com.renlator.player

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

/** Watch time per channel name, kept in bookoo_free under "wt_<name>" (ms). */
object Stats {
    var hooked = false
    var cur: String? = null
    var since = 0L

    /** Adds the time since the last flush to cur's total. */
    fun flush(ctx: Context) {
        val name = cur
        val now = System.currentTimeMillis()
        if (name != null && since > 0L && now > since) {
            val p = ctx.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
            p.edit().putLong("wt_$name", p.getLong("wt_$name", 0L) + (now - since)).apply()
        }
        since = if (name != null) now else 0L
    }

    /** Stops the clock while the player is in the background and restarts it on return. */
    fun hook(app: Application): Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(a: Activity) { if (a is PlayerActivity) synchronized(Stats) { flush(a); since = 0L } }
        override fun onActivityResumed(a: Activity) { if (a is PlayerActivity) synchronized(Stats) { if (cur != null) since = System.currentTimeMillis() } }
        override fun onActivityCreated(a: Activity, b: Bundle?) {}
        override fun onActivityStarted(a: Activity) {}
        override fun onActivityStopped(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        override fun onActivityDestroyed(a: Activity) {}
    }
}
