package com.renlator.player

import android.app.Activity
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Locale

/** Channel list shown over the player; picking a row closes it and hands the channel to [onPick]. */
internal class MiniGuide(
    val a: Activity,
    val onPick: (Channel) -> Any?
) {
    var panel: LinearLayout? = null
    var list: List<Channel> = emptyList()
    /**
     * Twelve-hour time without AM/PM, so 21:05 renders as 9:05; every row shares this formatter.
     */
    val hm = SimpleDateFormat("h:mm", Locale.US)
}
