/*
 * Rebuilds one RemoteViews and pushes it to every widget id it is given. The label shows the last
 * watched channel when that preference is non-blank. A tap action is attached only when the
 * package has a launch intent; otherwise the widget keeps its text and gets no click action.
 */
package com.renlator.player

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews

import com.renlator.bktvx.R

/** Home-screen widget — shows the last watched channel (prefs key "wd_last");
 *  tapping it opens the app's launch activity. */
class BkWidget : AppWidgetProvider() {
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) {
        val p = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
        // A missing key and a stored null both become empty, which isBlank treats as "no last
        // channel".
        val last = p.getString("wd_last", "") ?: ""
        val v = RemoteViews(c.packageName, R.layout.bk_widget)
        v.setTextViewText(R.id.bk_widget_text, (
            buildString {
                append("📺 RenlaTor\n")
                append(if (last.isBlank()) "Tap to watch" else "Last watched: $last\nTap to watch")
            }))
        val launch = c.packageManager.getLaunchIntentForPackage(c.packageName)
        if (launch != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT means each update reuses the same
            // PendingIntent slot rather than adding another.
            val pi = PendingIntent.getActivity(
                c, 0,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            v.setOnClickPendingIntent(R.id.bk_widget_root, pi)
        }
        // The same RemoteViews instance is applied to each id, so all widget copies show identical
        // content.
        ids.forEach { m.updateAppWidget(it, v) }
    }
}
