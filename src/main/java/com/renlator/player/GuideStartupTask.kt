/*
 * Holds five deferred guide startup steps, picked by classId. They publish the home-screen rows,
 * clear a startup crash breaker kept in the bookoo preferences, start Retro's warm-up once per
 * process, show a one-time notice of the last crash, and run the guide tick. Most steps catch
 * their own failures or return early once the activity is finishing.
 */
package com.renlator.player

import android.content.Context
import android.util.Log
import androidx.appcompat.app.AlertDialog

class GuideStartupTask(val activity: GuideActivity, val classId: Int) : Runnable {

    override fun run() {
        when (classId) {
            0 -> {
                try {
                    Net.publish(activity.applicationContext)
                } catch (e: Throwable) {
                    Log.i("BooKooHome", "rows: $e")
                }
            }
            1 -> {
                if (activity.isFinishing) {
                    return
                }
                // Nothing to clear unless the breaker is armed or a failure count is stored
                if (!activity.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getBoolean("safeStartupArmed", false)) {
                    val fails = activity.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getString("safeStartupFails", "")
                    // A missing or non-numeric count reads as 0, so "3" goes on to clear while ""
                    // or "x" returns.
                    if (((fails ?: "").toIntOrNull() ?: 0) == 0) {
                        return
                    }
                }
                // apply writes to disk in the background, but the new values are visible in memory
                // at once.
                activity.getSharedPreferences("bookoo", Context.MODE_PRIVATE).edit().putBoolean("safeStartupArmed", false).putString("safeStartupFails", "0").apply()
                Log.i("BooKooSafe", "startup completed OK — breaker cleared")
            }
            2 -> {
                val applicationContext = activity.applicationContext
                if (Retro.app == null) {
                    // Retro keeps the application context, not the activity, and only when none is
                    // set yet.
                    Retro.app = applicationContext.applicationContext
                }
                // Warm-up is requested only once per process
                if (!Retro.warmAsked) {
                    Retro.warmAsked = true
                    Retro.io.execute(BackgroundJob(applicationContext, 3))
                }
            }
            3 -> {
                if (activity.isFinishing) {
                    return
                }
                try {
                    val last = activity.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getString("safeLastCrash", "") ?: ""
                    if (last.isNotBlank()) {
                        // The stored crash is blanked before the dialog appears, so it is reported
                        // once even if showing fails.
                        activity.getSharedPreferences("bookoo", Context.MODE_PRIVATE).edit().putString("safeLastCrash", "").apply()
                        // Only the first 14 lines go into the dialog; the log gets the full text.
                        val tail = last.lineSequence().take(14).joinToString("\n")
                        Log.w("BooKooSafe", "previous crash:\n" + last)
                        AlertDialog.Builder(activity).setTitle("RenlaTor recovered from a crash").setMessage("The app closed unexpectedly last time and restarted safely.\n\nIf this keeps happening, take a photo of this screen and send it to support.\n\n" + tail).setPositiveButton("OK", null).show()
                    }
                } catch (e: Exception) {
                    Log.w("BooKooSafe", "crash dialog failed: $e")
                }
            }
            else -> {
                try {
                    if (!activity.isFinishing) {
                        Net.bkxGuideTick(activity)
                    }
                } catch (e: Throwable) {
                    // tick failures are ignored
                }
            }
        }
    }
}
