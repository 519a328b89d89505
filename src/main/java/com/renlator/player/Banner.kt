/*
 * Builds a channel info overlay once in the constructor, then fades it in on each show() and fades
 * it out five seconds later. show() sets the channel texts and, only when the channel differs from
 * cur, reloads the logo and clears the strip. fill() paints now/next and progress from the guide
 * and can run again later when a guide load finishes. updArt() keeps the artwork tile in step
 * using artUrl and artFor, so async loads that finish late for an older channel or programme are
 * ignored.
 */
package com.renlator.player

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import coil.Coil
import coil.request.ImageRequest

import com.renlator.bktvx.R

/** Info banner shown over the video: channel logo, name, category, now/next, progress and artwork. */
internal class Banner(val a: Activity) {
    /**
     * Last channel passed to show(). Async callbacks compare against it, so results for a channel
     * the user has already left are dropped.
     */
    var cur: Channel? = null
    val view: LinearLayout
    val num: TextView; val name: TextView; val cat: TextView
    val now: TextView; val prog: ProgressBar; val next: TextView
    val strip: LinearLayout; val art: ImageView; val logo: ImageView
    val initials: TextView
    /**
     * URL the art tile should currently show. Load callbacks check it before revealing the tile,
     * so a slower earlier load cannot reveal stale artwork.
     */
    private var artUrl: String? = null
    /**
     * Key "streamId|title" of the last artwork lookup, which limits lookups to one per channel and
     * programme pair.
     */
    private var artFor: String? = null
    /**
     * GONE is set only in the end action. Cancelling the animation in show() therefore stops a
     * fade-out from hiding the view.
     */
    val hide = Runnable { view.animate().alpha(0f).setDuration(300).withEndAction { view.visibility = View.GONE }.start() }

    init {
        fun dp(v: Int) = Net.dp(a, v)
        view = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(12), dp(20), dp(12))
            alpha = 0f; visibility = View.GONE
            background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(0xF005101C.toInt(), 0xE60B2038.toInt(), 0xD012406E.toInt())).apply {
                cornerRadius = dp(16).toFloat(); setStroke(dp(2), 0xFF42A5F5.toInt())
            }
        }
        num = Net.label(a, "", 26f, Net.ACCENT).apply {typeface = Typeface.create("sans-serif-black", Typeface.BOLD)}
        name = Net.label(a, "", 22f, Color.WHITE).apply { typeface = Typeface.create("sans-serif-medium", Typeface.BOLD); maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        cat = Net.label(a, "", 13f, 0xFFCCCCCC.toInt()).apply { setPadding(dp(10), dp(2), dp(10), dp(2)); background = Net.round(a, 0x6612406E, 0xFF42A5F5.toInt(), 10, 1) }
        Net.clock(a, 18f)
        now = Net.label(a, "", 16f, Color.WHITE).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        // A max of 1000 means progress is counted in thousandths of the programme's duration,
        // matching the arithmetic in fill().
        prog = ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000; progressTintList = ColorStateList.valueOf(Net.ACCENT); progressBackgroundTintList = ColorStateList.valueOf(0xFF444444.toInt()) }
        next = Net.label(a, "", 14f, 0xFFAAAAAA.toInt()).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        strip = LinearLayout(a)
        art = ImageView(a).apply { scaleType = ImageView.ScaleType.CENTER_CROP; visibility = View.GONE; background = Net.round(a, 0xFF0C0C0C.toInt(), null, 8, 2) }
        initials = Net.label(a, "", 26f, Net.ACCENT).apply { gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD }
        // Transparent plate holding the channel logo, sized like the artwork tile.
        val logoTile = FrameLayout(a).apply { background = null; setPadding(0, 0, 0, 0) }
        logo = ImageView(a).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            clipToOutline = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { outlineSpotShadowColor = Color.BLACK; outlineAmbientShadowColor = Color.BLACK }
            // Rounded corners, clipped through the outline.
            outlineProvider = BannerLogoOutlineProvider(this@Banner)
        }
        logoTile.addView(logo, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // One row: artwork, the text column, then the logo tile.
        view.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The artwork is 160x90 dp, the same size as the logo tile added on the right.
            val tile = LinearLayout.LayoutParams(dp(160), dp(90)).apply { marginEnd = dp(16) }
            addView(art, tile)
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                addView(LinearLayout(a).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(num)
                    // Zero width with weight 1 gives the name the leftover width, so long names
                    // are ellipsized rather than pushing the row wider.
                    addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                })
                addView(now, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
                addView(prog, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(5)).apply { topMargin = dp(4) })
                addView(next, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
                addView(HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(strip) },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(logoTile, LinearLayout.LayoutParams(dp(160), dp(90)).apply { marginStart = dp(16) })
        })
    }

    fun show(c: Channel, list: List<Channel>, extra: String) {
        // Computed before cur is overwritten, using Channel equality.
        val channelChanged = c != cur; cur = c
        num.text = ""; num.visibility = View.GONE
        name.text = extra + channelDisplayName(c.name)
        cat.text = c.group
        fill(c)
        // If the guide is still loading, fill() repaints when it arrives, but only if c is still
        // the shown channel.
        if (Repo.state(c) == GuideState.LOADING) Repo.ensure(c) { if (cur == c) fill(c) }
        if (channelChanged) {
            // Cleared before the async load starts so the previous channel's logo or initials
            // never show under the new name.
            initials.text = ""; logo.setImageDrawable(null)
            val blocked = Retro.blockLogo(c)
            logo.scaleType = ImageView.ScaleType.FIT_CENTER
            val logoUrl = c.logo
            if (logoUrl.isNullOrBlank()) logo.setImageResource(R.mipmap.ic_launcher)
            else {
                // Blocked channels load the `_w` variant of their logo.
                val src = if (blocked && !logoUrl.endsWith("/mipmap/ic_launcher")) "${logoUrl}_w" else logoUrl
                Coil.imageLoader(logo.context).enqueue(ImageRequest.Builder(logo.context).data(src).target(logo).crossfade(true).listener(Ratio(logo, initials)).build())
            }
            strip.removeAllViews(); strip.visibility = View.GONE
        }
        // Dropping the pending hide and cancelling any running fade restarts the full 5 s timer on
        // every show().
        view.removeCallbacks(hide)
        view.animate().cancel(); view.visibility = View.VISIBLE; view.animate().alpha(1f).setDuration(200).start()
        view.postDelayed(hide, 5_000)
    }

    /** Fill the live slots for the shown channel. Separated from [show] so a guide that lands
     *  after the banner is already on screen repaints in place. */
    fun fill(c: Channel) {
        // Destructuring shadows the cur field: inside fill(), cur is the running programme, not
        // the channel.
        val (cur, nxt) = Net.nowNext(Repo.programmesFor(c))
        if (cur != null) {
            now.text = "\u25B6 ${cur.title}"; prog.visibility = View.VISIBLE
            // Start and stop are compared with currentTimeMillis, so they are epoch ms;
            // coerceAtLeast(1) avoids dividing by zero. For example, start 0, stop 3,600,000, now
            // 900,000 gives 900,000*1000/3,600,000 = 250. Times before start clamp to 0 and times
            // after stop clamp to 1000.
            val total = (cur.stop - cur.start).coerceAtLeast(1)
            prog.progress = (((System.currentTimeMillis() - cur.start) * 1000 / total).toInt()).coerceIn(0, 1000)
        } else {
            now.text = if (Repo.state(c) == GuideState.LOADING) "Loading guide\u2026" else "No info"
            prog.visibility = View.GONE
        }
        next.text = if (nxt == null) "" else "Next  ${nxt.title}"; next.visibility = if (nxt == null) View.GONE else View.VISIBLE
        updArt(c, cur)
    }

    private fun updArt(c: Channel, p: Programme?) {
        // Only values starting with "http" count as a programme image; anything else is treated as
        // none.
        val img = p?.image?.takeIf { it.startsWith("http") }
        // No programme image: ask Meta for artwork of the running programme, once per channel + title.
        if (img == null && p != null && p.title.isNotBlank() && !Retro.isRetro(c) && !YtChannels.isYt(c)
            && artFor != "${c.streamId}|${p.title}") {
            val want = "${c.streamId}|${p.title}"
            // Set before the request, so repeated fill() calls for the same programme, such as a
            // guide repaint, do not ask again.
            artFor = want
            // The callback requires the key and channel to be unchanged, so a reply for an earlier
            // programme or channel is discarded.
            runCatching { Meta.enrich(p.title, p, 0L) { _, m ->
                val u = m?.imageUrl
                if (want == artFor && cur == c && u != null && u.startsWith("http")) {
                    artUrl = u
                    Coil.imageLoader(art.context).enqueue(ImageRequest.Builder(art.context)
                        .data(u).target(art).crossfade(true)
                        .listener(onSuccess = { _, _ -> if (artUrl == u) art.visibility = View.VISIBLE })
                        .build())
                }
            } }
            // Hides any previous artwork while the lookup is pending.
            if (artUrl != null) { artUrl = null; art.setImageDrawable(null); art.visibility = View.GONE }
            return
        }
        // When the image is null and artFor already matches this programme, this branch is skipped
        // so Meta artwork set earlier is kept. For example, after u loads, a later fill() for the
        // same title leaves u showing.
        if ((img != null || artFor != "${c.streamId}|${p?.title}") && img != artUrl) {
            artUrl = img
            if (img == null) { art.setImageDrawable(null); art.visibility = View.GONE } else {
                Coil.imageLoader(art.context).enqueue(ImageRequest.Builder(art.context)
                    .data(img).target(art).crossfade(true)
                    .listener(onSuccess = { _, _ -> if (artUrl == img) art.visibility = View.VISIBLE },
                              onError = { _, _ -> art.visibility = View.GONE })
                    .build())
            }
        }
    }

    /**
     * During either fade, the banner counts as visible only once alpha is past the halfway point.
     */
    fun visible() = view.visibility == View.VISIBLE && view.alpha > 0.5f
}
