/*
 * Builds a fixed-width live preview pane: a black 16:9 frame stacking a video view, a YtView, a
 * centred status text and a hidden volume badge, with channel name and current programme labels
 * beneath. show() sets the labels at once, then debounces the real tuning through a main-thread
 * Handler. Each delayed task and each player callback first checks that the pane isn't blocked and
 * that its channel is still the target before it touches any view. The stream runs in a
 * StreamPlayer held in sp, which is attached to the view only once it is ready. release() sets
 * blocked and clears queued work, so later show calls only refresh the labels while blocked stays
 * true.
 */
package com.renlator.player

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.renlator.player.Net.ACCENT
import com.renlator.player.Net.dp
import com.renlator.player.Net.hm
import com.renlator.player.Net.label
import com.renlator.player.Net.nowNext
import com.renlator.player.Net.redactUrl
import com.renlator.player.Net.round

/**
 * widthDp sets the width of the frame and of both labels below it.
 */
class Preview(
    private val activity: Activity, widthDp: Int,
) {
    val view   : LinearLayout
    val frame   : FrameLayout
    val pv        : PlayerView
    val status    : TextView
    val volBox    : LinearLayout
    val volText   : TextView
    val volBar    : ProgressBar
    val name      : TextView
    val now       : TextView
    val h         : Handler
    val yt        : YtView

    /** The host activity, for the preview-tune task (IdeasTask 10). */
    val a: Activity get() = activity

    /**
     * While true, show returns before scheduling anything, and pending tasks and callbacks return
     * without effect.
     */
    var blocked = false
    var muted = false
    /**
     * The channel most recently passed to show. Tasks and callbacks compare it by identity, so
     * work left over from an earlier channel does nothing.
     */
    var target: Channel? = null
    /**
     * Current stream player; it is released and cleared on every tune and on release().
     */
    var sp: StreamPlayer? = null

    init {
        view = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val border = dp(activity, 2)
        frame = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            setPadding(0, 0, 0, 0)
            clipToOutline = true
            elevation = dp(activity, 8).toFloat()
        }
        pv = PlayerView(activity).apply {
            useController = false
            setShutterBackgroundColor(Color.BLACK)
        }
        status = TextView(activity).apply {
            setTextColor(ACCENT); textSize = 12f; gravity = Gravity.CENTER
            text = "Select a channel to preview"
        }
        // Volume badge at the bottom centre of the frame, hidden until shown.
        volBox = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            alpha = 0f
            setPadding(dp(activity, 8), dp(activity, 4), dp(activity, 8), dp(activity, 4))
            background = round(activity, 0xCC000000.toInt(), ACCENT, 8, 1)
        }
        volText = TextView(activity).apply { setTextColor(Color.WHITE); textSize = 11f }
        volBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; progressTintList = ColorStateList.valueOf(ACCENT)
        }
        name = label(activity, "", 14f, Color.WHITE)
        now  = label(activity, "", 12f, 0xFFAAAAAA.toInt()).apply { maxLines = 2 }
        h = Handler(Looper.getMainLooper())
        yt = YtView(activity, false) { }

        frame.addView(pv)
        frame.addView(yt.root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        frame.addView(status, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        volBox.addView(volText)
        volBox.addView(volBar, LinearLayout.LayoutParams(dp(activity, 110), dp(activity, 6)))
        frame.addView(volBox, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = dp(activity, 6)
        })
        // Height keeps the area inside a 2dp border on each side at 16:9. For example, pw 640px
        // with border 4px gives (640-8)*9/16 = 355 (integer division), plus 8, for a height of
        // 363.
        val pw = dp(activity, widthDp); val ph = (pw - border * 2) * 9 / 16 + border * 2
        view.addView(frame, LinearLayout.LayoutParams(pw, ph))
        view.addView(name,  LinearLayout.LayoutParams(pw, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(activity, 4) })
        view.addView(now,   LinearLayout.LayoutParams(pw, LinearLayout.LayoutParams.WRAP_CONTENT))
        // Both labels start hidden even though show fills in their text.
        name.visibility = View.GONE; now.visibility = View.GONE
    }

    /**
     * Later children of a FrameLayout draw above earlier ones, so the added view sits over the
     * video, YtView and status.
     */
    fun overlayTopStart(v: TextView) {
        frame.addView(v, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
            topMargin = dp(activity, 0); leftMargin = dp(activity, 0)
        })
    }

    fun overlayBottom(v: LinearLayout) {
        frame.addView(v, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    /**
     * Volume is previewVol/100, so a setting of 40 gives 0.4f on the player. YtView gets the raw
     * 0–100 value plus a separate mute flag.
     */
    fun applyVol() {
        // Silent when preview audio is off or the preview is muted.
        val player = sp?.exo
        if (player != null) player.volume = if (!Settings.previewAudio(activity) || muted) 0f else Settings.previewVol(activity) / 100f
        yt.setVolume(Settings.previewVol(activity), !Settings.previewAudio(activity) || muted)
    }

    fun show(ch: Channel, fast: Boolean) {
        target = ch
        name.text = ch.name.channelDisplayName()
        // Only the current programme from the now/next pair is used.
        val (cur, _) = nowNext(Repo.programmesFor(ch))
        now.text = if (cur != null) "Now: ${hm.format(cur.start)}–" +
            "${hm.format(cur.stop)} ${cur.title}" else "Now: No info"
        // Drops every pending post on h, so only the last show inside the debounce window ever
        // tunes.
        h.removeCallbacksAndMessages(null)
        if (blocked) { Log.i("BooKooPreview", "show blocked channel=${ch.name.channelDisplayName()}"); return }
        // Shorter debounce when fast is set.
        val delay = if (fast) 50L else 600L
        Log.i("BooKooPreview", "show schedule delayMs=$delay channel=${ch.name.channelDisplayName()} stream_id=${ch.streamId}")
        h.postDelayed({
            Log.i("BooKooPreview", "show postDelayed enter channel=${ch.name.channelDisplayName()} target=${target?.name?.channelDisplayName()} blocked=$blocked")
            // Blocked or target may have changed during the delay.
            if (blocked || target !== ch) return@postDelayed
            // Force the YouTube preview through for HLS streams.
            val hlsBypass = UserSources.hlsStream(ch.playUrl())
            // YtView is tuned before the stream player and is forced on when the play URL is HLS.
            yt.previewing = true
            yt.tune(ch.name, allowTitle = false, force = hlsBypass)
            applyVol()
            // The old player is released and detached first, also when this channel can't play
            // here. The view gets a new player only in onReady.
            sp?.release()
            sp = null
            pv.player = null
            val streamId = ch.streamId
            if (streamId.isNullOrBlank()) {
                Log.i("BooKooPreview", "preview skip: streamId blank channel=${ch.name.channelDisplayName()}")
                status.text = "No stream ID"
                status.visibility = View.VISIBLE
                return@postDelayed
            }
            // Any stream URLs on the channel select HLS ("m3u8"), which also makes the player
            // treat HLS end as ended; otherwise "ts" is used.
            val ext = if (ch.streamUrls.isNotEmpty()) "m3u8" else "ts"
            // The URL has the form base/live/user/pass/id.ext. It holds credentials, so only the
            // redacted form is logged.
            val url = "${Settings.baseUrl(activity)}/live/${Credentials(activity).user}/${Credentials(activity).pass}/$streamId.$ext"
            val hasSub = UserSources.hasSub(activity)
            val fingerprint = "stream_id=$streamId ext=$ext channel=${ch.name.channelDisplayName()}"
            // A blank reason becomes null, so only a non-blank recorded failure for "live:<id>"
            // blocks playback.
            val failReason = UserSources.Failures.failReason("live:$streamId").takeIf { it.isNotBlank() }
            if (hasSub && failReason == null) {
                Log.i("BooKooPreview", "preview play: $fingerprint url=${redactUrl(url)}")
                // onReady attaches the player to the view and reapplies volume. onError detaches
                // it and chooses a status message. onEnded shows "Stream ended". Each of these
                // first ignores stale or blocked calls.
                sp = StreamPlayer.start(
                    ctx = activity,
                    url = url,
                    label = fingerprint,
                    sourceKey = "live:$streamId",
                    endHlsAsEnded = ext == "m3u8",
                    onReady = {
                        if (blocked || target !== ch) return@start
                        pv.player = sp?.exo
                        status.visibility = View.GONE
                        applyVol()
                    },
                    onError = { errMsg, err ->
                        if (blocked || target !== ch) return@start
                        pv.player = null
                        if (err?.isHdmiUnsupported() == true) {
                            Log.i("BooKooPreview", "preview hdmi policed: channel=${ch.name.channelDisplayName()} err=$err session=${PlaybackSession.label}")
                            status.text = "HDMI mirror active"
                        } else {
                            // Any group name matching catch up, catchup, replay or archive, in any
                            // case, counts as a catch-up source. For example, "Sports Replay" gets
                            // "Catchup source failed".
                            status.text = if (ch.groupRaw.contains("""catch\s*up|replay|archive""".toRegex(RegexOption.IGNORE_CASE))) {
                                "Catchup source failed"
                            } else {
                                "Preview unavailable"
                            }
                        }
                        status.visibility = View.VISIBLE
                        val reason = if (errMsg.contains("player-error:")) "exo-error" else "player-failed"
                        Log.i("BooKooPreview", "preview error reason=$reason channel=${ch.name.channelDisplayName()} err=$errMsg")
                    },
                    onEnded = {
                        if (blocked || target !== ch) return@start
                        status.text = "Stream ended"
                        status.visibility = View.VISIBLE
                    },
                    onStalled = { }
                ).also { it.channel = ch } // the channel lets the player adopt this one (PlayerHandoff)
            } else {
                // This branch covers both a missing subscription and a recorded failure, and both
                // show the same text.
                Log.i("BooKooPreview", "preview skip: blacklisted source=${ch.name.channelDisplayName()} key=live:$streamId reason=$failReason hasSub=$hasSub")
                status.text = "Playback blacklisted"
                status.visibility = View.VISIBLE
            }
        }, delay)
    }

    /**
     * Sets blocked before removing queued tasks, so any player callback still arriving is ignored.
     */
    fun release() {
        blocked = true
        h.removeCallbacksAndMessages(null)
        pv.player = null
        sp?.release()
        sp = null
        yt.stop()
        // Resets the text only, and leaves the status visibility as it was.
        status.text = "Select a channel to preview"
    }
}
