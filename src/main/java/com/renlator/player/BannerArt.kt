package com.renlator.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

/**
 * Channel banners for the guide's logo slot (16:9): [make] writes the name on a colour taken from
 * the name, [withLogo] puts a loaded logo on that background.
 */
object BannerArt {
    private const val W = 320
    private const val H = 180
    private val face: Typeface by lazy { Producer.instance0() as Typeface }

    private fun base(name: String): Pair<Bitmap, Canvas> {
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val hue = ((name.hashCode() % 360) + 360) % 360
        val top = Color.HSVToColor(floatArrayOf(hue.toFloat(), 0.55f, 0.45f))
        val bottom = Color.HSVToColor(floatArrayOf(hue.toFloat(), 0.65f, 0.18f))
        c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), Paint().apply {
            shader = LinearGradient(0f, 0f, 0f, H.toFloat(), top, bottom, Shader.TileMode.CLAMP)
        })
        return bmp to c
    }

    fun make(name: String): Bitmap {
        val (bmp, c) = base(name)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = face; color = Color.WHITE; textAlign = Paint.Align.CENTER; textSize = 56f
            setShadowLayer(4f, 0f, 2f, Color.BLACK)
        }
        // Long names shrink until they fit within the side margins.
        while (p.textSize > 20f && p.measureText(name) > W - 32) p.textSize -= 2f
        c.drawText(name, W / 2f, H / 2f - (p.descent() + p.ascent()) / 2f, p)
        return bmp
    }

    fun withLogo(name: String, logo: Bitmap): Bitmap {
        val (bmp, c) = base(name)
        val pad = 16f
        val s = minOf((W - 2 * pad) / logo.width.coerceAtLeast(1), (H - 2 * pad) / logo.height.coerceAtLeast(1))
        val w = logo.width * s; val h = logo.height * s
        c.drawBitmap(logo, Rect(0, 0, logo.width, logo.height),
            RectF((W - w) / 2f, (H - h) / 2f, (W + w) / 2f, (H + h) / 2f), Paint(Paint.FILTER_BITMAP_FLAG))
        return bmp
    }
}
