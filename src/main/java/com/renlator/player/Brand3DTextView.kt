package com.renlator.player

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

/** The "RenlaTor" word mark: raised letters with a band of light whose place [setShinePos] sets (0..1 across). */
class Brand3DTextView(ctx: Context) : TextView(ctx) {
    private var shine = 0f

    init {
        text = "RenlaTor"
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 64f)
        typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
        setTextColor(Color.WHITE)
        setShadowLayer(10f, 0f, 8f, 0xFF0B2038.toInt())
    }

    fun setShinePos(pos: Float) {
        shine = pos
        val w = width.toFloat()
        paint.shader = if (w <= 0f) null else {
            val x = w * pos
            LinearGradient(x - w / 6f, 0f, x + w / 6f, 0f,
                intArrayOf(Net.ACCENT, Color.WHITE, Net.ACCENT), null, Shader.TileMode.CLAMP)
        }
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        setShinePos(shine)
    }
}
