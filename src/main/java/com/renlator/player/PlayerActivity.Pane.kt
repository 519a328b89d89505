package com.renlator.player

import android.app.Application
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

class Pane(
        val activity: PlayerActivity,
        var group: String,
        channel: Channel?
    ) {
        /**
         * Derived from list and idx, so it is null when idx is outside list. The constructor's
         * channel is used only for the handoff check below.
         */
        val channel: Channel?
            get() = list.getOrNull(idx)
        val frame = FrameLayout(activity)
        val pv = PlayerView(activity).apply {
            setShutterBackgroundColor(Color.BLACK)
            useController = false
        }
        val msg = TextView(activity).apply {
            setTextColor(Net.ACCENT)
            textSize = 16f
            gravity = Gravity.CENTER
            setShadowLayer(4f, 0f, 0f, Color.BLACK)
        }
        val volBox = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                    Net.dp(
                        activity, 10
                    ), Net.dp(
                        activity, 6
                    ), Net.dp(
                        activity, 10
                    ), Net.dp(
                        activity, 6
                    )
                )
            // Starts invisible; showVol fades it in and back out.
            alpha = 0f
            background = GradientDrawable().apply {
                // ARGB 0xCC000000: black at about 80% opacity.
                setColor(-0x34000000)
                setStroke(Net.dp(activity, 1), Net.ACCENT)
                cornerRadius = Net.dp(activity, 8).toFloat()
            }
        }
        val volText = TextView(activity).apply {
            setTextColor(Color.WHITE)
            textSize = 14f
        }
        val volBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progressTintList = ColorStateList.valueOf(Net.ACCENT)
        }
        var volume = 100
        var muted = false
        var err = false
        var idx = 0
        var prev: Channel? = null
        var list: List<Channel> = emptyList()
        /**
         * An empty status on the active pane shows the title and gives the player focus.
         */
        val statusCb: (String) -> Unit = { s: String ->
            when {
                s.startsWith("ERR|") -> {
                    // The hint is added only when the last HTTP status counts as a limit. Panes
                    // after the first get the one-stream hint.
                    val alt =
                        if (!Playback.isLimit(
                                sp.lastHttp
                            )
                        ) ""
                        else if (activity.panes.indexOf(
                                this
                            ) > 0
                        ) "\nYour account may only allow one stream at a time" else "\nServer refused: check account, connection limit or IP lock"
                    msg.text = s.removePrefix("ERR|") + alt
                    err = true
                    Log.i(
                        "BooKooAuto",
                        "stream error on " + (this.channel
                            ?.let { channelDisplayName(
                                it.name
                            ) }) + " (no auto-zap)"
                    )
                }

                else -> msg.text = s
            }
            if (s.isEmpty() && activity.panes.indexOf(
                    this
                ) == activity.active
            ) activity.showTitle()
            if (s.isEmpty() && activity.panes.indexOf(
                    this
                ) == activity.active
            ) sp.setFocus(true)
        }

        var handedOff = false

        // the first pane takes over a player handed off while it is still live on the channel
        val sp: StreamPlayer = run {
            var held: StreamPlayer? = null
            // Only the first pane, built while panes is still empty, looks at the held player. The
            // expiry callback is removed and held cleared first, so the held player is either
            // adopted here or released.
            if (activity.panes.isEmpty()) {
                PlayerHandoff.h.removeCallbacks(PlayerHandoff.expire)
                val h = PlayerHandoff.held
                PlayerHandoff.held = null
                if (h != null) {
                    if (channel != null && h.isLiveOn(
                            channel
                        )
                    ) {
                        Log.i(
                            "BooKooHandoff",
                            "take " + channelDisplayName(
                                channel.name
                            )
                        )
                        held = h
                    } else {
                        // Released when this pane has no channel or the player is not live on it.
                        h.release()
                    }
                }
            }
            if (held != null) {
                // The adopted player must report to this pane's callback from now on.
                held.onStatus = statusCb; held.setFocus(true); handedOff = true; held
            } else StreamPlayer(
                activity, activity.panes.isEmpty(), statusCb
            )
        }

        val yt = YtView(
            activity, true
        ) { s ->
            if (s.isEmpty() && activity.panes.indexOf(this) == activity.active) activity.showTitle()
        }

        fun applyVol() {
            sp.exo.volume = if (muted) 0f else volume / 100f
            if (yt.active) yt.setVolume(volume, muted)
        }

        fun play(c: Channel) {
            val prevOn = this.channel
            val fromYtFeed = YtChannels.isYt(c) && list !== Repo.guideRows && Repo.guideRows.contains(
                c
            )
            // A YouTube channel picked from the guide switches the list to the guide rows.
            if (fromYtFeed) list = Repo.guideRows
            else if (!list.contains(
                    c
                )
            ) list = Repo.channelsIn(
                group
            ).takeIf { c in it } ?: run {
                group = "All"
                Repo.shown.takeIf { c in it } ?: listOf(
                    c
                )
            }
            idx = list.indexOf(
                c
            )
            // prev changes only on a real switch, so re-tuning the same channel keeps it.
            if (prevOn != null && prevOn != c) prev = prevOn
            // A pane not yet in panes (index -1) counts as active.
            val active = activity.panes.indexOf(
                this
            ).let { it < 0 || it == activity.active }
            err = false
            Log.i(
                "BooKooAuto",
                "play ${channelDisplayName(
                    c.name
                )} sid=${c.streamId} pane=${activity.panes.indexOf(
                    this
                )} via=${Throwable().stackTrace.drop(
                    1
                ).take(
                    3
                ).joinToString(
                    " < "
                ) { "${it.className.substringAfterLast(
                    '.'
                )}.${it.methodName}" }}"
            )
            if (YtChannels.isYt(c)) {
                sp.stop()
                msg.text = ""
                yt.setVolume(volume, muted)
                if (yt.channel != c) yt.play(c)
            } else {
                if (yt.active) yt.stop()
                // A handed-off player already live on c keeps running instead of restarting. If it
                // is already ready, the empty status shows the title at once.
                if (handedOff && sp.isLiveOn(c)) {
                    msg.text = ""
                    if (sp.exo.playbackState == Player.STATE_READY) statusCb("")
                } else sp.play(
                    c
                )
                // Only the first non-YouTube play can reuse the handed-off stream.
                handedOff = false
            }
            if (active) {
                val name = channelDisplayName(
                    c.name
                )
                // The lifecycle hook is registered at most once, guarded by Stats.hooked. It is
                // skipped when the context is not an Application.
                synchronized(Stats) {
                    if (!Stats.hooked) {
                        val application = activity.applicationContext as? Application
                        if (application != null) {
                            Stats.hooked = true
                            application.registerActivityLifecycleCallbacks(Stats.hook(application))
                        }
                    }
                    activity.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit()
                        .putLong("cl_lt", System.currentTimeMillis()).apply()
                    // Stats are flushed only when the displayed name changes.
                    if (Stats.cur != name) {
                        Stats.flush(activity)
                        Stats.cur = name
                        Stats.since = System.currentTimeMillis()
                    }
                }
                Net.add(activity, c)
                Settings.setLastStream(
                    activity,
                    c.streamId ?: c.url,
                    group
                )
                if (!activity.resumingAfterTrailer) activity.movieOffer.onTuned(
                    c,
                    "player"
                )
            }
        }

        fun showVol() {
            applyVol()
            // With a single pane this shows the system music volume, otherwise the pane's own
            // volume. Example: max 15, cur 7 gives 7*100/15 = 46. coerceAtLeast(1) avoids division
            // by zero.
            val (pct, mute) = if (activity.panes.size <= 1) {
                val max = activity.am.getStreamMaxVolume(
                    AudioManager.STREAM_MUSIC
                ).coerceAtLeast(
                    1
                )
                val cur = activity.am.getStreamVolume(
                    AudioManager.STREAM_MUSIC
                )
                val m = activity.am.isStreamMute(
                    AudioManager.STREAM_MUSIC
                )
                cur * 100 / max to (m || cur == 0)
            } else (if (muted) 0 else volume) to (muted || volume == 0)
            val head = if (mute) "\uD83D\uDD07 Muted" else "\uD83D\uDD0A $pct%"
            val label = head + if (activity.panes.size > 1) "  \u2022 " + (channel?.let { channelDisplayName(
                it.name
            ) }
                ?: "") else ""
            volText.text = label
            volBar.progress = if (mute) 0 else pct
            // Cancelling first means each call restarts the 2 s hold and 400 ms fade.
            volBox.animate().cancel()
            volBox.alpha = 1f
            volBox.animate().alpha(
                0f
            ).setStartDelay(
                2000
            ).setDuration(
                400
            ).start()
        }

        init {
            frame.addView(pv)
            // Order sets stacking: video, YouTube view, message, then the volume box on top. -1
            // and -2 are MATCH_PARENT and WRAP_CONTENT.
            frame.addView(yt.root, FrameLayout.LayoutParams(-1, -1))
            frame.addView(
                msg, FrameLayout.LayoutParams(
                    -1, -2, Gravity.CENTER
                )
            )
            volBox.addView(volText)
            volBox.addView(
                volBar,
                LinearLayout.LayoutParams(Net.dp(activity, 160), Net.dp(activity, 8))
            )
            frame.addView(
                volBox, FrameLayout.LayoutParams(
                    -2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                ).apply {
                    bottomMargin = Net.dp(activity, 70)
                }
            )
            pv.player = sp.exo
            // aspect 1 fills, 2 zooms, and any other value fits.
            pv.resizeMode = when (activity.aspect) {
                1 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                2 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            frame.setOnLongClickListener {
                activity.paneMenu(
                    this
                ); true
            }
            // Passes the channel index idx, not the pane's position.
            frame.setOnClickListener { activity.onTap(idx) }
        }
    }
