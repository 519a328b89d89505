package com.renlator.player

import android.app.Activity
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.view.menu.CascadingMenuPopup
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.internal.Ref

/** Either the "coming up next" ticker (classId 0) or a cascading-menu submenu opener (classId 1). */
class BumperTick : Runnable {
    val classId: Int
    val a: Any?; val current: Any?; val shown: Any?; val card: Any?

    constructor(a: Activity, tick: () -> Channel?, last: Ref.ObjectRef<String>, b: TextView) { this.classId = 0; this.a = a; this.current = tick; this.shown = last; this.card = b }

    /**
     * This constructor reuses the same fields differently: card holds the popup, a the menu entry,
     * current the item, and shown the parent menu.
     */
    constructor(popup: ViewModelProvider?, entry: CascadingMenuPopup.CascadingMenuInfo?, item: MenuItemImpl, parent: MenuBuilder) { this.classId = 1; this.card = popup; this.a = entry; this.current = item; this.shown = parent }

    override fun run() {
        when (classId) {
            0 -> {
                val last = shown as Ref.ObjectRef<String>
                val b = card as TextView
                val activity = a as Activity
                // Returning here skips the reschedule below, which ends the polling loop for a
                // finished activity.
                if (activity.isFinishing || activity.isDestroyed) return
                // nowProg is -1 when no programme covers now. pr is then null and nothing is
                // shown.
                try { val cur = (current as () -> Channel?)(); val now = System.currentTimeMillis(); val list = cur?.let { Repo.programmesFor(it) }.orEmpty(); val nowProg = list.indexOfFirst { it.start <= now && it.stop > now }
                    val pr = list.getOrNull(nowProg); val nx = list.getOrNull(nowProg + 1)
                    if (pr != null && nx != null) {
                        val nextStart = nx.start; val nextTitle = nx.title
                        val left = pr.stop - now
                        // The banner appears only when 5–40 s of the current programme remain.
                        // Remembering title plus start time in last shows it once per upcoming
                        // programme.
                        if (left in 5000L..40000L && last.element != (nextTitle + nextStart)) {
                            last.element = nextTitle + nextStart
                            b.text = "Coming up next\n" + nextTitle; b.alpha = 0f; b.visibility = View.VISIBLE
                            // The banner fades in over 300 ms. After 9 s it fades out over 400 ms
                            // and is set to GONE.
                            b.animate().alpha(1f).setDuration(300).start();     b.postDelayed({ b.animate().alpha(0f).setDuration(400).withEndAction { b.visibility = View.GONE }.start() }, 9000)
                        }
                    }
                } catch (_: Throwable) {}
                // The ticker polls every 5 s, whether or not the code above threw.
                Ideas.main.postDelayed(this, 5000)
            }
            else -> {
                val entry = a as CascadingMenuPopup.CascadingMenuInfo?
                if (entry != null) {
                    val popup = card as ViewModelProvider
                    (popup.impl as CascadingMenuPopup).mShouldCloseImmediately = true
                    entry.menu.close(false)
                    (popup.impl as CascadingMenuPopup).mShouldCloseImmediately = false
                }
                val item = current as MenuItem
                // The submenu opens only for an enabled item that has one.
                if (item.isEnabled && item.hasSubMenu()) (shown as MenuBuilder).performItemAction(item, null, 4)
            }
        }
    }
}
