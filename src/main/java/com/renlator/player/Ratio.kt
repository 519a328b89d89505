package com.renlator.player

import android.widget.ImageView
import android.widget.TextView
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.renlator.bktvx.R

/**
 * The banner's logo load: a logo about as wide as the 16:9 tile fills it, any other shape is shown
 * whole; a logo that fails to load leaves the app icon, as a channel without a logo shows.
 */
class Ratio(private val logo: ImageView, private val initials: TextView) : ImageRequest.Listener {
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        val d = result.drawable
        val r = if (d.intrinsicHeight > 0) d.intrinsicWidth.toFloat() / d.intrinsicHeight else 0f
        logo.scaleType = if (r in 1.6f..1.95f) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        initials.text = ""
    }

    override fun onError(request: ImageRequest, result: ErrorResult) {
        logo.scaleType = ImageView.ScaleType.FIT_CENTER
        logo.setImageResource(R.mipmap.ic_launcher)
    }
}
