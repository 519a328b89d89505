/*
 * Clips the banner logo to its current bounds with rounded 9 dp corners, recomputed whenever the
 * outline is requested.
 */
package com.renlator.player

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** Rounds the corners of the banner's channel logo. */
internal class BannerLogoOutlineProvider(private val owner: Banner) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, Net.dp(owner.a, 9).toFloat())
    }
}
