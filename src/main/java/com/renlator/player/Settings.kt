package com.renlator.player

import android.content.Context
import android.util.Log

object Settings {
    /**
     * Minutes. The UI offers only these values.
     */
    val SLEEP = listOf(0, 15, 30, 60, 90)            // minutes; 0 = off
    val ASPECTS = listOf("Fit", "Fill", "Zoom")
    fun sleep(c: Context): Int = c.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getInt("sleep", 0)
    /** Preview audio on/off. Default ON. */
    fun previewAudio(c: Context): Boolean =
        c.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getBoolean("pvAudio", true)
    /** Preview loudness 0..100 (how loud audio plays when preview audio is on). Default 100. */
    fun previewVol(c: Context): Int =
        c.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getInt("pvVol", 100)
    /** Resume on the last channel that was playing. Default ON. */
    fun startLast(c: Context): Boolean =
        c.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getBoolean("startLast", true)
    /** The provider's server address ("server" in bookoo; the playlist link for an M3U source), without a trailing slash. */
    fun baseUrl(c: Context): String =
        (c.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getString("server", "") ?: "").trim().trimEnd('/')
    /** Remember the last played channel and its group. */
    fun setLastStream(c: Context, sid: String?, group: String?) {
        Log.i("BooKooAuto", "save last=$sid group=$group")
        // A null sid saves nothing and keeps the previous channel. A null group removes "lastGrp",
        // because SharedPreferences treats a null string as a removal.
        if (sid != null)
            c.getSharedPreferences("bookoo", Context.MODE_PRIVATE).edit().putString("lastSid", sid).putString("lastGrp", group).apply()
    }
}
