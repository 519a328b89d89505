package com.renlator.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.target.Target

/**
 * Coil target and listener for a channel logo: as target it puts the loaded
 * logo onto the channel's banner art; as listener it falls back to the plain
 * name banner when loading fails.
 */
class ChannelLogoTarget(private val chLogo: ImageView, private val channel: Channel) : Target,
    ImageRequest.Listener {
            /**
             * Target path only. Any failure is swallowed and the view keeps the name banner
             * CellBuilder set before loading.
             */
            override fun onSuccess(result: Drawable) {
                try {
                // FIT_XY: das Bitmap füllt den Slot randlos
                chLogo.scaleType = ImageView.ScaleType.FIT_XY
                // `chLogo` ist die ImageView, in die das Logo soll; `result` das
                // geladene Coil-Drawable. Als Bitmap nehmen, sonst selbst rendern.
                val bmp = BannerArt.withLogo(channelDisplayName(channel.name),
                    (result as? BitmapDrawable)?.bitmap
                        ?: run {
                            // Drawables without an intrinsic size report -1, so they are rendered
                            // at 200×100.
                            val w = result.intrinsicWidth.let { if (it > 0) it else 200 }.coerceAtLeast(1)
                            val h = result.intrinsicHeight.let { if (it > 0) it else 100 }.coerceAtLeast(1)
                            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                                .also { bm -> result.setBounds(0, 0, bm.width, bm.height); result.draw(Canvas(bm)) }
                        })
                chLogo.setImageBitmap(bmp)
                } catch (t: Throwable) { /* superleise */ }
            }

            override fun onStart(placeholder: Drawable?) {
            }

            /**
             * Nothing to do: the name banner is already in place.
             */
            override fun onError(error: Drawable?) {
            }

            override fun onSuccess(request: ImageRequest, result: SuccessResult) {
            }

            /**
             * Listener path only (block logos): a failed "_g" load falls back to the name banner.
             */
            override fun onError(request: ImageRequest, result: ErrorResult) = CellBuilder.nameBanner(chLogo, channel)
        }
