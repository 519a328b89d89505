/*
 * Builds one guide row's channel cell. It puts a logo ImageView with rounded clipping and an
 * accent stroke in a FrameLayout, overlays a small row-number label in the top-left corner, and
 * appends the box to the cell with weight 1. The label text is worked out first, then restyled for
 * the overlay. The logo starts as a name banner or is filled asynchronously by Coil through
 * ChannelLogoTarget. Each invoke adds a new box, so calling it twice on the same cell adds two.
 */
package com.renlator.player

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import coil.Coil
import coil.request.ImageRequest

/**
 * Fills the channel cell of guide row [row]: the channel's logo banner with an
 * accent frame and, on top of it, the row number (★ for favourites, ⚠ for
 * retro channels counted dead 3 or more times).
 */
class CellBuilder(
    private val activity: GuideActivity,
    private val ch: Channel,
    private val row: Int,
    private val cell: LinearLayout,
    private val favSet: HashSet<Channel>
) : () -> Unit {

    companion object {
        /** Plain banner with the channel's name, used when there is no logo. */
        fun nameBanner(view: ImageView, ch: Channel) {
            // Padding and background are cleared so the generated banner covers the whole view,
            // and FIT_XY stretches it to the view's size whatever its aspect.
            view.scaleType = ImageView.ScaleType.FIT_XY
            view.setPadding(0, 0, 0, 0)
            view.background = null
            view.setImageBitmap(BannerArt.make(channelDisplayName(ch.name)))
        }
    }

    override fun invoke() {
        val context: Context = activity
        val numText = if (Retro.isRetro(ch)) {
            val streamId = ch.streamId
            // The dead count is stored per stream id in private preferences and defaults to 0. For
            // example, row 4 with a count of 3 gives "5⚠", and a count of 2 gives "5". A retro
            // channel without a stream id shows only the number.
            if (streamId != null && context.getSharedPreferences("bookoo_dead", Context.MODE_PRIVATE).getInt(streamId, 0) >= 3) "${row + 1}\u26a0"
            else (row + 1).toString()
        } else (row + 1).toString()
        val num = Net.label(context, numText, 16f, Theme.tint(-7288071))
        num.minWidth = Net.dp(context, 30)
        num.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        num.setPadding(0, 0, Net.dp(context, 6), 0)
        // The overlay styling further down replaces the size, padding, minimum width and gravity
        // set here; maxLines and the typeface carry over.
        num.maxLines = 1
        num.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)

        val blockLogo = Retro.blockLogo(ch)
        val logo = ImageView(activity)
        logo.clipToOutline = true
        // rounded corners, matching the accent frame
        logo.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The outline is computed from the view's current size each time it is requested,
                // so the 4dp corners follow layout changes.
                outline.setRoundRect(0, 0, view.width, view.height, Net.dp(activity, 4).toFloat())
            }
        }
        if (blockLogo && (ch.logo ?: "").endsWith("/mipmap/ic_launcher")) {
            nameBanner(logo, ch)
        } else if (blockLogo) {
            // block-logo channels load the "_g" variant of their logo
            logo.scaleType = ImageView.ScaleType.FIT_XY
            val gray = "${ch.logo}_g"
            val loader = Coil.imageLoader(logo.context)
            // Here Coil draws the image straight into the ImageView, and ChannelLogoTarget acts
            // only as listener. A failed load switches to the name banner.
            val request = ImageRequest.Builder(logo.context)
                .data(gray)
                .target(logo)
                .listener(ChannelLogoTarget(logo, ch))
                .build()
            loader.enqueue(request)
        } else {
            val url = ch.logo
            if (url != null && url.isNotBlank()) {
                // name banner first, the logo is drawn onto it once loaded
                nameBanner(logo, ch)
                val loader = Coil.imageLoader(context)
                // Here ChannelLogoTarget is the target, so the logo is drawn onto the banner. With
                // no listener, a failed load leaves the banner set just above in place.
                val request = ImageRequest.Builder(activity)
                    .data(ch.logo)
                    .allowHardware(false)
                    .size(400, 160)
                    .target(ChannelLogoTarget(logo, ch))
                    .build()
                loader.enqueue(request)
            } else {
                nameBanner(logo, ch)
            }
        }

        cell.setPadding(Net.dp(context, 2), Net.dp(context, 2), Net.dp(context, 2), Net.dp(context, 2))
        val frame = GradientDrawable()
        frame.setColor(Color.TRANSPARENT)
        frame.setStroke(Net.dp(context, 2), Theme.tint(Net.ACCENT))
        frame.cornerRadius = Net.dp(context, 4).toFloat()
        // Set as the foreground with a transparent fill, the stroke draws over the logo without
        // hiding it.
        logo.foreground = frame
        val box = FrameLayout(activity)
        box.addView(logo, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // the number sits small in the top-left corner of the logo
        num.setTextColor(Color.WHITE)
        num.setPadding(0, 0, 0, 0)
        num.minWidth = 0
        num.textSize = 11f
        num.gravity = Gravity.CENTER
        num.setShadowLayer(Net.dp(context, 2).toFloat(), 0f, Net.dp(context, 1).toFloat(), Color.BLACK)
        if (favSet.contains(ch)) {
            // The star goes before any warning mark, for example "★5⚠".
            num.text = "\u2605" + num.text
        }
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START)
        lp.leftMargin = Net.dp(context, 4)
        lp.topMargin = Net.dp(context, 2)
        box.addView(num, lp)
        // Width 0 with weight 1 lets the box take its weighted share of the cell's width.
        cell.addView(box, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
    }
}
