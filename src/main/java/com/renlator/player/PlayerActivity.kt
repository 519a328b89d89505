/*
 * Hosts full-screen live TV playback. Each Pane couples a StreamPlayer's ExoPlayer, a PlayerView
 * and a YtView inside one FrameLayout, and the activity owns the list of panes plus the index of
 * the active one. onCreate builds the overlay views and posts start, which rebuilds the panes from
 * the launching intent; onNewIntent repeats that path. Remote, gamepad and trigger input flow
 * through dispatchKeyEvent and onGenericMotionEvent into zap, vol, lastChannel and the guide
 * launchers, and overlays such as the mini guide and trailer sheet see keys first. onStart and
 * onStop resume and pause every pane, and every exit path stops YouTube and releases players
 * before clearing panes.
 */
package com.renlator.player

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

class PlayerActivity : AppCompatActivity() {
    /**
     * One playback window. frame holds the PlayerView, and the YtView is built on the same frame,
     * so both lanes share one on-screen slot. volume (0..100) and muted reach the ExoPlayer only
     * through applyVol.
     */
    class Pane(
        val activity: PlayerActivity,
        var group: String?,
        channel: Channel?
    ) {
        /**
         * Derived from list and idx, so it is null when idx is outside list. The constructor's
         * channel is used only for the handoff check below.
         */
        val channel: Channel?
            get() = list.getOrNull(idx)
        val frame = FrameLayout(activity).apply { setBackgroundColor(Color.BLACK) }
        val pv = PlayerView(activity).apply {
            setShutterBackgroundColor(Color.BLACK)
            useController = false
            setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
            keepScreenOn = true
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
                val handed = PlayerHandoff.held
                PlayerHandoff.held = null
                if (handed != null) {
                    if (channel != null && handed.isLiveOn(
                            channel
                        )
                    ) {
                        Log.i(
                            "BooKooHandoff",
                            "take " + channelDisplayName(
                                channel.name
                            )
                        )
                        held = handed
                    } else {
                        // Released when this pane has no channel or the player is not live on it.
                        handed.release()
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
                val streamMuted = activity.am.isStreamMute(
                    AudioManager.STREAM_MUSIC
                )
                cur * 100 / max to (streamMuted || cur == 0)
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
            // Order sets stacking: video, YouTube view, message, then the volume box on top.
            frame.addView(yt.root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            frame.addView(
                msg, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER
                )
            )
            volBox.addView(volText)
            volBox.addView(
                volBar,
                LinearLayout.LayoutParams(Net.dp(activity, 160), Net.dp(activity, 8))
            )
            frame.addView(
                volBox, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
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
            frame.setOnClickListener(GuideClickListener(activity, this, 4))
        }
    }

    /**
     * Index into panes of the window that receives keys; setActive keeps it in range by wrapping.
     */
    @JvmField var active = 0
    /**
     * 0 is fit, 1 fill and 2 zoom. The value is persisted under "aspect" in the bookoo preferences
     * and indexes Settings.ASPECTS.
     */
    var aspect = 0
    internal lateinit var banner: Banner
    lateinit var bar: LinearLayout
    var browseFor: Channel? = null
    var browseIdx: Int? = null
    /**
     * lastBrowse and lastZap are uptimeMillis stamps used to rate-limit held keys and channel
     * changes; lastStick is wall-clock time for the stick volume throttle.
     */
    var lastBrowse = 0L
    var lastStick = 0L
    var lastZap = 0L
    var liveBox: LinearLayout? = null
    var liveClock: TextView? = null
    var liveWx: ImageView? = null
    /**
     * A pane and channel to play again on the next onStart. It is consumed once and dropped if the
     * pane is gone by then.
     */
    var pendingRetune: Pair<Pane, Channel>? = null
    var resumingAfterTrailer = false
    /**
     * Wall-clock time when the sleep timer fires, or 0 when it is off. Only sleepLabel reads it;
     * the actual finish is driven by sleepH.
     */
    var sleepAt = 0L
    lateinit var stage: FrameLayout
    internal lateinit var title: TextView
    var trailer: TrailerOverlay? = null
    /**
     * Set when BACK closes the trailer, so the matching key-up is eaten instead of reaching the
     * player.
     */
    var trailerBackSwallow = false
    var trailerCh: Channel? = null
    var trailerPane: Pane? = null
    val panes = ArrayList<Pane>()
    val movieOffer by lazy { PlayerAction(17, this)() as MovieOffer }
    /**
     * Posted by showTitle to clear the window label four seconds later.
     */
    val hideTitle = Runnable { title.text = "" }
    /**
     * Main-thread handler that runs sleepRun, which finishes the activity.
     */
    val sleepH = Handler(Looper.getMainLooper())
    val sleepRun = PlayerTask(3, this)
    private val numbers by lazy { PlayerAction(18, this)() as NumberEntry }
    val am: AudioManager by lazy { getSystemService(AUDIO_SERVICE) as AudioManager }
    internal val mini by lazy { PlayerAction(16, this)() as MiniGuide }
    /**
     * Latch for the analog triggers. It is cleared when a trigger fires a zap and set again only
     * once both triggers fall below 0.2.
     */
    var trigArmed = true

    /**
     * When the player was opened from a guide result it just finishes. Otherwise every pane is
     * stopped and released first so no audio keeps playing. A guide is then started with
     * CLEAR_TOP, pane 0's group, its stream id and its index in Repo.channels (-1 with no
     * channel), and the switch runs without an animation.
     */
    fun backAction() {
        val ch = panes.getOrNull(0)?.channel
        val group = panes.getOrNull(0)?.group
        if (intent.getBooleanExtra("fromGuideResult", false)) {
            finish()
            return
        }
        for (p in panes) {
            p.yt.stop()
            p.sp.release()
        }
        panes.clear()
        stage.removeAllViews()
        Log.i(TAG, "back -> guide stream_id=${ch?.streamId}")
        val intent = Intent(this, GuideActivity::class.java)
            .putExtra("group", group)
            .putExtra("startupStreamId", ch?.streamId)
        startActivity(
            intent.putExtra("idx", if (ch != null) Repo.channels.indexOf(ch) else -1)
                .putExtra("launcherGuide", true)
                .putExtra("resumePreview", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        )
        finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Steps 0→1→2→0, stores the new value and applies the matching resize mode to every pane. For
     * example, from zoom (2) the next press returns to fit (0).
     */
    fun cycleAspect() {
        aspect = (aspect + 1) % 3
        getSharedPreferences("bookoo", MODE_PRIVATE).edit().putInt("aspect", aspect).apply()
        for (p in panes) {
            p.pv.resizeMode = when (aspect) {
                1 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                2 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
        }
        Toast.makeText(this, "Aspect: " + Settings.ASPECTS[aspect], Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds the log reason passed to zap: the key name, repeat count, input source in hex and
     * device name.
     */
    fun keyWhy(e: KeyEvent): String {
        return "key ${KeyEvent.keyCodeToString(e.keyCode)} rep=${e.repeatCount} src=0x${Integer.toHexString(e.source)} dev=${e.device?.name}"
    }

    /**
     * listOfNotNull drops the last-channel entry while the pane has no prev. Entries that act on a
     * channel first make this pane active, because lastChannel and pickChannel work on the active
     * pane. Volume +10 also unmutes and −10 does not; both clamp to 0..100.
     */
    fun paneMenu(pane: Pane) {
        val idx = panes.indexOf(pane)
        val name = pane.channel?.let { channelDisplayName(it.name) } ?: "Window"
        val prev = pane.prev
        val items = listOfNotNull(
            "Change channel (guide)" to { setActive(idx); pickChannel() },
            "Volume +10" to { pane.volume = (pane.volume + 10).coerceIn(0, 100); pane.muted = false; pane.applyVol(); pane.showVol() },
            "Volume −10" to { pane.volume = (pane.volume - 10).coerceIn(0, 100); pane.applyVol(); pane.showVol() },
            (if (pane.muted) "Unmute" else "Mute") to { pane.muted = !pane.muted; pane.applyVol(); pane.showVol() },
            prev?.let { "↩ Last channel: " + channelDisplayName(it.name) to { setActive(idx); lastChannel() } },
            "⏮ Start from the beginning" to PaneMenuAction(this, idx, pane, 0),
            "★ Favorites" to PaneMenuAction(this, idx, pane, 1),
            "🎲 Random channel" to PaneMenuAction(this, idx, pane, 2),
            "ℹ Stream / audio info" to { streamInfo(pane) },
            "😴 Sleep timer: " + sleepLabel() to {
                // A nested popup lists Settings.SLEEP. A value of 0 or less shows Off and is
                // passed through to setSleep, which then cancels the timer.
                Net.popup(this, "😴 Sleep timer", Settings.SLEEP.map { m ->
                    (if (m > 0) "$m min" else "Off") to { setSleep(m, false) }
                })
            },
            "▣ Aspect: ${Settings.ASPECTS[aspect]} → ${Settings.ASPECTS[(aspect + 1) % 3]}" to { cycleAspect() },
            "← Back to channels" to { backAction() },
        )
        Net.popup(this, name, items)
    }

    /**
     * Opens the guide for a result with request code 1, and onActivityResult plays the chosen
     * channel in the active pane. The index is -1 when the pane has no channel.
     */
    fun pickChannel() {
        val p = panes.getOrNull(active)
        val ch = p?.channel
        val intent = Intent(this, GuideActivity::class.java)
            .putExtra("group", p?.group)
            .putExtra("fromPlayer", true)
        startActivityForResult(intent.putExtra("idx", if (ch != null) Repo.channels.indexOf(ch) else -1), 1)
    }

    /**
     * Keys are offered in a fixed order: the open mini guide, the swallowed trailer key-up, the
     * trailer sheet, the movie offer, then the player's own bindings. Each earlier layer returns
     * before later ones see the key, so moving a block changes who owns the remote.
     */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        val trailerKey = e.keyCode == KeyEvent.KEYCODE_BACK || e.keyCode == KeyEvent.KEYCODE_ESCAPE || e.keyCode == KeyEvent.KEYCODE_BUTTON_B
        // an open mini guide closes on BACK / LEFT and lets every other key through
        val guide = mini
        // BACK-type keys and LEFT are consumed on both down and up, but the panel is removed only
        // on key-up.
        if (guide.panel?.visibility == View.VISIBLE) {
            if (!trailerKey && e.keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
                return super.dispatchKeyEvent(e)
            }
            if (e.action == KeyEvent.ACTION_UP) {
                guide.panel?.let { (it.parent as? ViewGroup)?.removeView(it) }
                guide.panel = null
            }
            return true
        }
        // the key-up of the BACK that closed the trailer must not reach anything else
        if (trailerBackSwallow && trailerKey) {
            if (e.action == KeyEvent.ACTION_UP) {
                trailerBackSwallow = false
            }
            return true
        }
        // Trailer sheet owns the remote: OK / play-pause toggle it, volume keys pass, BACK closes.
        val tr = trailer?.takeIf { it.showing }
        if (tr != null) {
            when (e.keyCode) {
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_ESCAPE -> {
                    // Only the actual press closes the trailer
                    if (e.action == KeyEvent.ACTION_DOWN) {
                        Log.i("BooKooTrailer", "BACK key → close (player dispatchKeyEvent)")
                        trailerBackSwallow = true
                        tr.close("back")
                    }
                    return true
                }
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_DPAD_CENTER -> {
                    if (e.action == KeyEvent.ACTION_UP) {
                        tr.web?.evaluateJavascript("bkToggle()", null)
                    }
                    return true
                }
                KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    return super.dispatchKeyEvent(e)
                }
                else -> return true
            }
        }
        // Keys that get past this point reach Net.track before the player's bindings.
        if (movieOffer.handleKey(e)) {
            return true
        }
        Net.track(this, e)
        val down = e.action == KeyEvent.ACTION_DOWN
        // The bar counts as visible when the controller is up or focus is on one of the bar's
        // children; navigation and A are then left to the views.
        val barVisible = controlsVisible() || currentFocus?.parent == bar
        val multi = panes.size > 1
        val keyCode = e.keyCode
        val swapKey = keyCode == KeyEvent.KEYCODE_BUTTON_L1 || keyCode == KeyEvent.KEYCODE_BUTTON_R1
        // YouTube lane owns fast-forward: it skips to the next video
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            val ytp = panes.getOrNull(active)?.yt
            if (ytp?.active == true) {
                if (down && e.repeatCount == 0) {
                    Toast.makeText(this, "⏭ Next video", Toast.LENGTH_SHORT).show()
                    panes[active].yt.next()
                }
                return true
            }
        }
        // Rewind jumps 30 seconds back, clamped at 0: at 12 s it seeks to 0. A non-seekable stream
        // only gets a toast. The key is consumed either way, repeats included.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD) {
            if (down && e.repeatCount == 0) {
                val exo = panes.getOrNull(active)?.sp?.exo
                if (exo != null) {
                    val msg = if (exo.isCurrentMediaItemSeekable) {
                        exo.seekTo((exo.currentPosition - 30_000).coerceAtLeast(0L))
                        "⟲ 30 seconds"
                    } else {
                        "Replay isn't available on this channel"
                    }
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
            }
            return true
        }
        // Digits are ignored while Ctrl or Alt is held. A 0 pressed with nothing typed yet means
        // last channel; any other digit is appended to the number entry.
        if (!e.isCtrlPressed && !e.isAltPressed) {
            val digit = NumberEntry.digit(keyCode)
            if (digit != null) {
                if (down && e.repeatCount == 0) {
                    if (digit == 0 && numbers.buf.isEmpty()) lastChannel() else numbers.push(digit)
                }
                return true
            }
        }
        val handled: (() -> Any?)? = if (keyCode == KeyEvent.KEYCODE_MENU) {
            { panes.getOrNull(active)?.let { paneMenu(it) } }
        } else when (Net.action(e)) {
            // With several panes the shoulder buttons move focus between windows; otherwise these
            // actions change channel.
            Act.PREV -> if (multi && swapKey) PaneFocusStep(multi, this, 0) else KeyZapAction(this, e, 0)
            Act.NEXT -> if (multi && swapKey) PaneFocusStep(multi, this, 1) else KeyZapAction(this, e, 1)
            Act.NAV -> when {
                barVisible -> null
                // While the banner shows, up and down browse it.
                (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && banner.visible() ->
                    PlayerIntAction(this, keyCode, 2)
                // Otherwise up and down change channel directly, with up as +1, and stamp lastBrowse
                // for the held-key throttle below.
                keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> ({
                    lastBrowse = SystemClock.uptimeMillis()
                    zap(if (keyCode == KeyEvent.KEYCODE_DPAD_UP) 1 else -1, KeyEvent.keyCodeToString(keyCode))
                })
                (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) &&
                    LocalNews.isLocal(panes.getOrNull(active)?.channel) -> PlayerIntAction(this, keyCode, 3)
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> ({ toList() })
                else -> ({ showBanner() })
            }
            // Steps are 10 per press with several windows and 5 with one; vol treats 0 as mute
            // toggle.
            Act.VOL_UP -> ({ vol(if (multi) 10 else 5) })
            Act.VOL_DOWN -> ({ vol(if (multi) -10 else -5) })
            Act.MUTE -> ({ vol(0) })
            Act.LAST -> ({ lastChannel() })
            Act.ASPECT -> ({ cycleAspect() })
            Act.GUIDE -> ({ pickChannel() })
            // With the bar up, A clicks the focused view when Net.clickFocused accepts it.
            // Otherwise it falls through, like every other key while the bar is shown.
            Act.OK -> if (barVisible && keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                if (Net.clickFocused(this, e)) {
                    return true
                }
                null
            } else if (barVisible) {
                null
            } else {
                PlayerAction(7, this)
            }
            Act.CHANNELS -> PlayerAction(14, this)
            Act.INFO -> PlayerIntAction(keyCode, this)
            Act.BACK -> ({ backAction() })
            Act.MENU, Act.DIGIT, Act.NONE -> null
            Act.LIST -> ({ toList() })
            Act.WIN_NEXT -> ({ setActive(active + 1) })
            Act.WIN_PREV -> ({ setActive(active - 1) })
        }
        if (handled == null) {
            return super.dispatchKeyEvent(e)
        }
        // Only key-down events run the action, but key-ups of handled keys are still consumed.
        // Example: while holding channel-up, a repeat 600 ms after the press runs only if the last
        // zap was over 500 ms ago. A held up or down needs 500 ms held and 400 ms since the last
        // browse step.
        val act = Net.action(e)
        // repeats only count for volume, held channel keys and held up/down browsing
        if (down && (e.repeatCount == 0 || act == Act.VOL_UP || act == Act.VOL_DOWN ||
                (if (act == Act.PREV || act == Act.NEXT)
                    e.eventTime - e.downTime > 500L && e.eventTime - lastZap > 500L
                else
                    act == Act.NAV && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) &&
                        e.eventTime - e.downTime > 500L && e.eventTime - lastBrowse > 400L))) {
            handled()
        }
        return true
    }

    /**
     * Plays the active pane's prev. Pane.play then stores the channel being left as the new prev,
     * so pressing it twice toggles between two channels.
     */
    fun lastChannel() {
        val pane = panes.getOrNull(active) ?: return
        val prev = pane.prev
        if (prev == null) {
            Toast.makeText(this, "No previous channel yet", Toast.LENGTH_SHORT).show()
            return
        }
        pane.play(prev)
        showTitle()
    }

    /**
     * The trailer overlay closed: the channel it replaced comes back (IdeasTask 9).
     */
    fun onMiniTrailerClosed(reason: String) {
        PlayerArgAction(3, this)(reason)
    }

    /**
     * The result's idx is tried first, and the sid only when idx is missing or out of range.
     * Request code 2 or an add flag adds a pane when none exists; otherwise the chosen channel
     * replaces the one in the active pane.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK || data == null) {
            return
        }
        val ch = Repo.channels.getOrNull(data.getIntExtra("idx", -1)) ?: Repo.findSid(data.getStringExtra("sid")) ?: return
        if (requestCode != 2 && !data.getBooleanExtra("add", false)) {
            panes.getOrNull(active)?.let {
                it.play(ch)
                showTitle()
            }
        } else if (panes.size < 1) {
            addPane(ch, panes.getOrNull(active)?.group)
            setActive(panes.size - 1)
        } else {
            panes.getOrNull(active)?.let {
                it.play(ch)
                showTitle()
            }
        }
    }

    /**
     * Posted so that relayout reads the stage size after the new configuration has been laid out.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        stage.post { relayout() }
    }

    /**
     * Views are added to root in drawing order: stage first, then title, bar, the clock and
     * weather box, and the banner on top. start is posted rather than called, so it runs on a
     * later main-loop turn after setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // BACK from the dispatcher goes through the same path as the back action key.
        onBackPressedDispatcher.addCallback(this) { backAction() }
        volumeControlStream = AudioManager.STREAM_MUSIC
        Filters.init(this)
        Net.load(this)
        // coerceIn keeps a stored value outside 0..2 from indexing past Settings.ASPECTS.
        aspect = getSharedPreferences("bookoo", MODE_PRIVATE).getInt("aspect", 0).coerceIn(0, 2)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        stage = FrameLayout(this)
        root.addView(stage)
        title = TextView(this).apply {
            setTextColor(Net.ACCENT)
            textSize = 20f
            setShadowLayer(4f, 0f, 0f, Color.BLACK)
            setPadding(Net.dp(this@PlayerActivity, 24), Net.dp(this@PlayerActivity, 72), Net.dp(this@PlayerActivity, 24), 0)
        }
        root.addView(title, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        bar = LinearLayout(this).apply {
            setPadding(Net.dp(this@PlayerActivity, 12), Net.dp(this@PlayerActivity, 12), Net.dp(this@PlayerActivity, 12), 0)
            visibility = View.GONE
        }
        root.addView(bar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        val clock = Net.clock(this, 18f).apply {
            setShadowLayer(6f, 0f, 0f, Color.BLACK)
            setPadding(Net.dp(this@PlayerActivity, 12), Net.dp(this@PlayerActivity, 4), Net.dp(this@PlayerActivity, 12), Net.dp(this@PlayerActivity, 4))
            background = GradientDrawable().apply {
                setColor(0x66000000)
                cornerRadius = Net.dp(this@PlayerActivity, 8).toFloat()
            }
        }
        liveClock = clock
        val wx = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        liveWx = wx
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(wx, LinearLayout.LayoutParams(Net.dp(this@PlayerActivity, 56), Net.dp(this@PlayerActivity, 56)))
            addView(clock, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        liveBox = box
        root.addView(box, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
            setMargins(0, Net.dp(this@PlayerActivity, 16), Net.dp(this@PlayerActivity, 32), 0)
        })
        liveWx?.visibility = View.GONE
        banner = Banner(this)
        root.addView(banner.view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
            setMargins(Net.dp(this@PlayerActivity, 24), 0, Net.dp(this@PlayerActivity, 24), Net.dp(this@PlayerActivity, 20))
        })
        setContentView(root)
        try {
            // Any failure in the bumper is swallowed so it cannot stop the player from opening.
            Ideas.bumper(this) { showBanner() }
        } catch (_: Throwable) {}
        // A saved sleep time is restarted quietly, without the toast.
        Settings.sleep(this).takeIf { it > 0 }?.let { setSleep(it, true) }
        stage.post(PlayerTask(1, this))
    }

    /**
     * Cancels the pending sleep finish and releases every pane's players.
     */
    override fun onDestroy() {
        super.onDestroy()
        sleepH.removeCallbacks(sleepRun)
        for (p in panes) {
            p.yt.stop()
            p.sp.release()
        }
        panes.clear()
    }

    /**
     * Handles only joystick move events: the analog triggers change channel and the stick adjusts
     * volume.
     */
    override fun onGenericMotionEvent(e: MotionEvent): Boolean {
        if ((e.source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK &&
            e.action == MotionEvent.ACTION_MOVE) {
            // triggers report on either the trigger or the brake/gas axes
            val lt = maxOf(e.getAxisValue(MotionEvent.AXIS_LTRIGGER), e.getAxisValue(MotionEvent.AXIS_BRAKE))
            val rt = maxOf(e.getAxisValue(MotionEvent.AXIS_RTRIGGER), e.getAxisValue(MotionEvent.AXIS_GAS))
            val armed = trigArmed
            // Above 0.8 the stronger trigger picks the direction, with the right trigger meaning
            // +1. Disarming stops a held trigger from zapping again on every move event.
            if (armed && (lt > 0.8f || rt > 0.8f)) {
                trigArmed = false
                zap(if (rt > lt) +1 else -1, "trigger lt=$lt rt=$rt dev=${e.device?.name}")
                return true
            }
            // re-arm once both triggers are released
            if (!armed && lt < 0.2f && rt < 0.2f) trigArmed = true

            // AXIS_RZ is used when it moves past 0.1, otherwise AXIS_RY. A deflection beyond 0.6
            // changes volume at most once per 150 ms, and negative values raise it by 5. A
            // synthetic A key-down goes to Net.track first.
            val hat = e.getAxisValue(MotionEvent.AXIS_RZ).takeIf { Math.abs(it) > 0.1f } ?: e.getAxisValue(MotionEvent.AXIS_RY)
            val now = System.currentTimeMillis()
            if (Math.abs(hat) > 0.6f && now - lastStick > 150L) {
                lastStick = now
                Net.track(this@PlayerActivity, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
                vol(if (hat < 0) +5 else -5)
                return true
            }
        }
        return super.onGenericMotionEvent(e)
    }

    /**
     * setIntent makes later reads of intent, such as in backAction, see the new extras; start then
     * rebuilds the panes.
     */
    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        setIntent(i)
        start(i)
    }

    /**
     * Resumes every pane's ExoPlayer and YouTube web view, and ignores errors from onResume.
     */
    override fun onStart() {
        super.onStart()
        liveWx?.visibility = View.GONE
        for (p in panes) {
            p.sp.exo.play()
            val yt = p.yt
            try {
                yt.web?.onResume()
            } catch (_: Throwable) {}
            yt.js("bkPlay()")
        }
        val retune = pendingRetune
        // The retune is cleared before playing so it runs only once. resumingAfterTrailer is true
        // only during that play call, and finally resets it even if play throws.
        if (retune != null) {
            val (pane, ch) = retune
            pendingRetune = null
            if (panes.contains(pane)) {
                resumingAfterTrailer = true
                try {
                    pane.play(ch)
                } finally {
                    resumingAfterTrailer = false
                }
            }
        }
    }

    /**
     * Dismisses the movie offer and closes the trailer, then pauses both playback lanes of every
     * pane.
     */
    override fun onStop() {
        super.onStop()
        movieOffer.dismiss("stop")
        trailer?.close("pause")
        for (p in panes) {
            p.sp.exo.pause()
            val yt = p.yt
            yt.js("bkPause()")
            try {
                yt.web?.onPause()
            } catch (_: Throwable) {}
        }
    }

    /**
     * Falls back to the display size before the stage has been measured. Pane 0 fills the stage.
     * Any later pane is a picture-in-picture box a third of the width at 16:9, placed 24 dp from
     * the bottom-right corner; for example, w=1920 gives 640×360.
     */
    fun relayout() {
        val w = if (stage.width > 0) stage.width else resources.displayMetrics.widthPixels
        for ((i, p) in panes.withIndex()) {
            val lp = if (panes.size == 1) FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                else if (i == 0) FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                else FrameLayout.LayoutParams(w / 3, w / 3 * 9 / 16, Gravity.BOTTOM or Gravity.END).apply {
                    rightMargin = Net.dp(this@PlayerActivity, 24); bottomMargin = Net.dp(this@PlayerActivity, 24)
                }
            p.frame.layoutParams = lp
            // the PlayerView's own buttons and default chrome are all hidden
            p.pv.setShowRewindButton(false)
            p.pv.setShowFastForwardButton(false)
            p.pv.setShowNextButton(false)
            p.pv.setShowPreviousButton(false)
            p.pv.setShowSubtitleButton(false)
            p.pv.setShowShuffleButton(false)
            p.pv.setShowVrButton(false)
            listOf("exo_bottom_bar", "exo_progress", "exo_progress_placeholder", "exo_time", "exo_position", "exo_duration", "exo_settings", "exo_overflow_show", "exo_overflow_hide", "exo_extra_controls", "exo_minimal_controls", "exo_rew_with_amount", "exo_ffwd_with_amount", "exo_prev", "exo_next", "exo_center_view_background").forEach { name ->
                val id = resources.getIdentifier(name, "id", packageName)
                if (id != 0) p.pv.findViewById<View?>(id)?.visibility = View.GONE
            }
            p.pv.useController = false
            // The listener shows the bar only when there are several panes.
            p.pv.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { bar.visibility = if (panes.size > 1) View.VISIBLE else View.GONE })
            if (i != 0) {
                p.pv.player = p.sp.exo
            } else {
                // the main pane reports no duration, so live streams show no timeline
                p.pv.player = object : ForwardingPlayer(p.sp.exo) {
                    override fun getDuration(): Long = C.TIME_UNSET
                }
            }
        }
        // Z-order is restored after layout changes: the second pane above the first, then the bar,
        // title, clock box and banner above all panes. The isInitialized check covers calls made
        // before onCreate has built the banner.
        panes.getOrNull(1)?.frame?.bringToFront()
        bar.bringToFront(); title.bringToFront(); liveBox?.bringToFront()
        if (::banner.isInitialized) banner.view.bringToFront()
        bar.visibility = if (panes.size > 1) View.VISIBLE else bar.visibility
        border()
    }

    // Focused pane gets an accent ring; others a thin grey frame.
    fun border() {
        // With a single pane the foreground is cleared, so no frame is drawn at all.
        panes.forEachIndexed { i, p ->
                val d = if (panes.size > 1 && i == active) GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(Net.dp(this@PlayerActivity, 3), Net.ACCENT) }
                    else if (panes.size > 1) GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(Net.dp(this@PlayerActivity, 1), Color.DKGRAY) }
                    else null
                p.frame.foreground = d
        }
    }

    /**
     * Panes whose YouTube lane is active are left out of the check.
     */
    fun controlsVisible(): Boolean = panes.any { !it.yt.active && it.pv.isControllerFullyVisible }

    /**
     * At most one pane is allowed; a request beyond that shows a toast and returns. The first pane
     * starts at 100 and any later one at 0, and volume is reapplied to all panes before the new
     * one starts playing.
     */
    fun addPane(ch: Channel, group: String?) {
                if (panes.size >= 1) {
                    Toast.makeText(this, "Up to 1 windows", Toast.LENGTH_SHORT).show()
                    return
        }
        val p = Pane(this, group, ch).apply { muted = false; volume = if (panes.isEmpty()) 100 else 0 }   // new window starts silent
        panes.add(p)
        stage.addView(p.frame)
        panes.forEach { it.applyVol() }
        p.play(ch)
        relayout()
    }

    /**
     * Wraps the index, so -1 with three panes becomes 2 and 3 becomes 0; with no panes it does
     * nothing. Every pane gets its focus flag and volume reapplied, and the active channel is
     * passed to Net.add.
     */
    fun setActive(i: Int) {
                if (panes.isEmpty()) {
                    return
        }
        active = (i + panes.size) % panes.size
        border()
        showTitle()
        panes.forEachIndexed { j, p -> p.sp.setFocus(j == active); p.applyVol() }
        panes[active].channel?.let { Net.add(this, it) }
    }

    /**
     * Takes minutes, and 0 or less turns the timer off. Any earlier timer is cancelled first, so
     * only one finish is pending. The delay runs on the main handler, while sleepAt keeps the
     * wall-clock target for sleepLabel.
     */
    fun setSleep(minutes: Int, quiet: Boolean) {
        sleepH.removeCallbacks(sleepRun)
        sleepAt = if (minutes > 0) minutes * 60_000L + System.currentTimeMillis() else 0L
        if (minutes > 0) {
            sleepH.postDelayed(sleepRun, minutes * 60_000L)
        }
        getSharedPreferences("bookoo", MODE_PRIVATE).edit().putInt("sleep", minutes).apply()
        if (!quiet) {
            Toast.makeText(this, if (minutes > 0) "😴 Sleep in $minutes min" else "Sleep timer off", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Does nothing before the banner exists, while PlayerView controls are up, or when there is no
     * active channel. For a local channel the station name is passed as a prefix.
     */
    fun showBanner() {
        if (!::banner.isInitialized) return
        if (controlsVisible()) return
        val p = panes.getOrNull(active) ?: return
        val ch = p.channel ?: return
        browseIdx = null
        banner.show(ch, p.list, if (LocalNews.isLocal(ch)) LocalNews.station(this).name + "  •  " else "")
    }

    /**
     * Only pane 0 updates Repo.lastPlayed. The label is blank with one pane. Removing the pending
     * hideTitle first makes each call restart the four-second timer.
     */
    fun showTitle() {
        val p = panes.getOrNull(active) ?: return
        val ch = p.channel ?: return
        if (panes.indexOf(p) == 0) Repo.lastPlayed = ch to p.group
        title.text = if (panes.size > 1) "Window ${active + 1}/${panes.size}" else ""
        title.removeCallbacks(hideTitle)
        title.postDelayed(hideTitle, 4000)
        showBanner()
    }

    /**
     * Rounds the remaining time up to whole minutes, with a floor of 1. With 90 s left,
     * 90000/60000 = 1, plus 1 gives 2 min; an overdue timer still reads 1 min.
     */
    fun sleepLabel(): String {
        return if (sleepAt == 0L) "Off"
            else "${((sleepAt - System.currentTimeMillis()) / 60_000L + 1L).coerceAtLeast(1L)} min left"
    }

    /**
     * Stops and releases existing panes before reading the intent, so a repeated start never
     * stacks players. A multi array of channel indexes takes precedence; otherwise a sid lookup is
     * tried before idx. Indexes outside Repo.channels are dropped, and when nothing is left the
     * activity leaves for the channel list.
     */
    fun start(intent: Intent) {
        for (p in panes) {
            p.yt.stop()
            p.sp.release()
        }
        panes.clear()
        stage.removeAllViews()
        active = 0
        val group = intent.getStringExtra("group")
        val multi = intent.getIntArrayExtra("multi")
        val list: List<Channel> = if (multi != null) {
            multi.toList().mapNotNull { Repo.channels.getOrNull(it) }
        } else {
            val ch = intent.getStringExtra("sid")?.let { Repo.findSid(it) }
                ?: Repo.channels.getOrNull(intent.getIntExtra("idx", -1))
            if (ch != null) listOf(ch) else emptyList()
        }
        val sid = intent.getStringExtra("sid")
        val idx = intent.getIntExtra("idx", -1)
        Log.i(TAG, "player start sid=$sid idx=$idx -> ${list.map { channelDisplayName(it.name) }} group=$group")
        if (list.isEmpty()) {
            toList()
            return
        }
        // Only the first channel gets a pane, and focus then goes to it.
        list.take(1).forEach { ch -> addPane(ch, group) }
        setActive(0)
    }

    /**
     * Opens a popup with one line per audio track, for example "▶ audio/mp4a-latm 2ch 48000Hz –
     * supported". It is followed by the FFmpeg decoder status and the ExoPlayer gain as a
     * percentage, which is not the system volume.
     */
    fun streamInfo(p: Pane?) {
        val pane = p ?: return
        val name = pane.channel?.let { channelDisplayName(it.name) } ?: "Stream"

        // one line per audio track: selected mark, mime, codecs, layout and decoder support
        val list = ArrayList<String>()
        val exo = pane.sp.exo
        exo.currentTracks.groups
            .filter { group -> group.type == C.TRACK_TYPE_AUDIO }
            .forEach { group ->
                for (j in 0 until group.length) {
                    val format = group.getTrackFormat(j)
                    list.add(
                        "${if (group.isTrackSelected(j)) "▶" else "•"} " +
                            "${format.sampleMimeType ?: "?"}${format.codecs?.let { " ($it)" } ?: ""} " +
                            "${format.channelCount}ch ${format.sampleRate}Hz – ${if (group.isTrackSupported(j)) "supported" else "NOT supported"}"
                    )
                }
            }

        // Any throwable from the FFmpeg library check becomes a status string instead of escaping
        // the popup.
        val ff = try {
            if (FfmpegLibrary.isAvailable()) "FFmpeg ${FfmpegLibrary.getVersion()}" else "FFmpeg NOT loaded"
        } catch (_: Throwable) {
            "FFmpeg error"
        }
        val tracksTxt = list.joinToString("\n").ifEmpty { "No audio track in stream" }
        val vol = (exo.volume * 100).toInt()
        val body = "Audio:\n$tracksTxt\nDecoder: $ff • vol $vol%"
        Net.popup(this, "ℹ $name", listOf(body to {}))
    }

    /**
     * Starts the guide only when this is the task root, so finishing does not leave an empty task;
     * otherwise finishing returns to whatever launched the player.
     */
    fun toList() {
        if (isTaskRoot) {
            startActivity(Intent(this, GuideActivity::class.java))
        }
        finish()
    }

    /**
     * With one pane the system music stream moves instead of the pane's gain: positive raises,
     * negative lowers and 0 toggles mute. Raising while muted unmutes first, and a
     * SecurityException from the audio service is ignored. The pane is then reset to unmuted at
     * 100%.
     */
    fun vol(delta: Int) {
        panes.getOrNull(active)?.let { p ->
            // a single window drives the system music stream
            if (panes.size <= 1) {
                val direction = when {
                    delta > 0 -> AudioManager.ADJUST_RAISE
                    delta < 0 -> AudioManager.ADJUST_LOWER
                    else -> AudioManager.ADJUST_TOGGLE_MUTE
                }
                if (delta > 0 && am.isStreamMute(AudioManager.STREAM_MUSIC)) {
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
                }
                try { am.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0) } catch (_: SecurityException) {}
                p.muted = false; p.volume = 100; p.showVol()
                return@let
            }
            // several windows: each pane keeps its own volume
            if (delta == 0) p.muted = !p.muted else { p.volume = (p.volume + delta).coerceIn(0, 100); if (delta > 0) p.muted = false }
            p.showVol()
        }
    }

    /**
     * Does nothing on lists of one or fewer channels. lastZap is shared across panes, so two
     * changes less than 350 ms apart collapse into one. The double modulo handles negative steps:
     * idx 0, d −1 and n 5 give (−1 % 5 + 5) % 5 = 4, the last channel.
     */
    fun zap(pane: Pane, d: Int, why: String) {
        val n = pane.list.size
        if (n <= 1) {
            return
        }
        val now = SystemClock.uptimeMillis()
        if (now - lastZap < 350L) {
            Log.i(TAG, "zap debounced ($why)")
            return
        }
        lastZap = now
        Log.i(TAG, "channel change: $why d=$d from ${pane.channel?.let { channelDisplayName(it.name) }}")
        pane.play(pane.list[((pane.idx + d) % n + n) % n])
        if (panes.indexOf(pane) == active) {
            showTitle()
        }
    }

    /**
     * Returns null when there is no active pane; otherwise it delegates to the pane version.
     */
    fun zap(d: Int, why: String): Unit? = panes.getOrNull(active)?.let { zap(it, d, why) }

    companion object {
        /**
         * Log tag for this activity's channel-change and navigation messages.
         */
        const val TAG = "BooKooAuto"
    }
}
