/*
 * Builds the intro column and keeps two handles that release needs: the column, to detach it from
 * its parent, and the endless sweep animator, which runs until cancelled. Calling attach again
 * before release overwrites both handles, so release then clears only the latest column and sweep.
 */
package com.renlator.player

import android.animation.ValueAnimator
import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

/**
 * The branded intro that runs while the channels load: the word mark with a band of light
 * sweeping across it, a line under it and a spinner. On a fresh start it fades in.
 */
class SplashBrand(private val activity: Activity) {
    private var box: LinearLayout? = null
    private var sweep: ValueAnimator? = null

    fun attach(cover: FrameLayout, first: Boolean) {
        val mark = Brand3DTextView(activity).apply { contentDescription = "RenlaTor" }
        val col = Net.vbox(activity).apply {
            gravity = Gravity.CENTER
            addView(mark, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(Net.label(activity, "Live TV, your way", 18f, 0xFFAAAAAA.toInt()).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Net.dp(activity, 8) })
            addView(ProgressBar(activity), LinearLayout.LayoutParams(Net.dp(activity, 36), Net.dp(activity, 36))
                .apply { topMargin = Net.dp(activity, 24) })
        }
        cover.addView(col, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        box = col
        // Only a fresh start fades in over 600 ms; otherwise the column shows at full opacity
        // straight away.
        if (first) {
            col.alpha = 0f
            col.animate().alpha(1f).setDuration(600).start()
        }
        // The value runs linearly from -0.2 to 1.2 over 1800 ms, about 0.78 per second, and jumps
        // back to -0.2 after each pass; every frame hands it to setShinePos.
        sweep = ValueAnimator.ofFloat(-0.2f, 1.2f).apply {
            duration = 1800
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { mark.setShinePos(it.animatedValue as Float) }
            start()
        }
    }

    fun release() {
        sweep?.cancel(); sweep = null
        // Any running fade is cancelled before the column is removed; a parent that is not a
        // FrameLayout is left untouched.
        box?.let { it.animate().cancel(); (it.parent as? FrameLayout)?.removeView(it) }
        box = null
    }
}
