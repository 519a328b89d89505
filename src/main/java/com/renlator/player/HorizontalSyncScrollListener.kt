/*
 * Keeps a second horizontal scroll view in step with the one this listener watches, copying only
 * the horizontal offset. Two views can mirror each other when each gets a listener that targets
 * the other and both share one BooleanRef.
 */
package com.renlator.player

import android.view.View
import android.widget.HorizontalScrollView
import kotlin.jvm.internal.Ref

// Mirrors horizontal scrolling onto another view; the flag stops the echo back
class HorizontalSyncScrollListener(private val syncing: Ref.BooleanRef, private val syncView: HorizontalScrollView, private val classId: Int) : View.OnScrollChangeListener {
    override fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        when (classId) {
            0 -> {
                if (!syncing.element) {
                    syncing.element = true
                    // Vertical offset is forced to 0.
                    syncView.scrollTo(scrollX, 0)
                    // Clearing right after scrollTo works because View.scrollTo fires the
                    // partner's scroll callback synchronously, so that echo sees the flag still
                    // set.
                    syncing.element = false
                    return
                }
                return
            }

            else -> {
                if (!syncing.element) {
                    syncing.element = true
                    syncView.scrollTo(scrollX, 0)
                    syncing.element = false
                    return
                }
                return
            }
        }
    }
}
