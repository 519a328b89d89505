/*
 * Plays a single video URL from the launching intent full-screen in an ExoPlayer, with the
 * built-in controls turned off and remote keys mapped to pause, seek and exit in dispatchKeyEvent.
 * onCreate builds the views, starts playback, looks up the following episode and schedules a
 * once-a-second tick. In the last 20 seconds the tick shows an "Up Next" label and then calls
 * playNext, which loads the new item into the same player and looks up the episode after it, so
 * episodes chain. The key handler, the tick and playNext share exo, cd, next, cancelled and eatUp.
 * After onStop releases the player, exo is null and key events go straight to the superclass.
 */
package com.renlator.player

import android.media.AudioManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

// Full-screen VOD player driven by remote key events.
class VodPlayerActivity : AppCompatActivity() {
    /**
     * Null until onCreate builds the player and again after onStop releases it, which is why the
     * key handler and the tick both null-check it.
     */
    private var exo: ExoPlayer? = null
    private var cd: TextView? = null
    /**
     * The episode after the one playing; while null the countdown never appears.
     */
    private var next: RetroItem? = null
    /**
     * Set when the user dismisses the countdown so the tick stops reshowing it; playNext clears it
     * for the new episode.
     */
    private var cancelled = false
    /**
     * One-shot flag that swallows the release of a key whose press already acted on the countdown.
     */
    private var eatUp = false

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        val player = exo ?: return super.dispatchKeyEvent(e)
        // Eat the ACTION_UP of the key that started a next-episode action or cancelled
        // the countdown.
        if (e.action == KeyEvent.ACTION_UP && eatUp) { eatUp = false; return true }
        // Not a key down: swallow the release of the keys handled below
        if (e.action != KeyEvent.ACTION_DOWN) {
            // Only releases of the keys handled below are consumed; releases of SPACE, DEL,
            // ESCAPE, rewind and fast-forward go to the superclass.
            return when (e.keyCode) {
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> true
                else -> super.dispatchKeyEvent(e)
            }
        }
        // While the countdown is up, Back/Escape/Del cancel it and OK/Enter play the next
        // episode. Other keys fall through to the normal seek/pause handling below.
        cd?.let { t ->
            if (t.visibility == View.VISIBLE) {
                when (e.keyCode) {
                    // Setting cancelled matters as well as hiding the label, since the tick would
                    // otherwise make it visible again within a second.
                    KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_DEL -> { eatUp = true; cancelled = true; t.visibility = View.GONE; return true }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { eatUp = true; next?.let { playNext(it) }; return true }
                }
            }
        }
        when (e.keyCode) {
            KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                player.playWhenReady = !player.playWhenReady
                val s = if (player.playWhenReady) "▶" else "⏸ Paused"
                try { Toast.makeText(this, s, Toast.LENGTH_LONG).show() } catch (t: Throwable) {}
                return true
            }
            // Reached only when the countdown is hidden, because a visible countdown consumes DEL
            // and ESCAPE above.
            KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ESCAPE -> { finish(); return true }
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                // coerceAtLeast keeps the target from going below the start: at 4 s, 4000 - 10000
                // = -6000 becomes 0.
                player.seekTo((player.currentPosition - 10_000).coerceAtLeast(0)); return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                player.seekTo(player.currentPosition + 30_000); return true
            }
        }
        return super.dispatchKeyEvent(e)
    }

    @androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        volumeControlStream = AudioManager.STREAM_MUSIC   // hardware volume keys route to the app's stream
        // Stops the display from sleeping while this activity's window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val playerView = PlayerView(this).apply {
            // No built-in control bar is shown, so all control comes through dispatchKeyEvent.
            useController = false
            setShutterBackgroundColor(android.graphics.Color.BLACK)
        }

        val root = android.widget.FrameLayout(this).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            addView(playerView, android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT))
        }

        // Title overlay top-left, fades out after 4s
        val titleStr = intent.getStringExtra("title") ?: ""
        val titleLabel = Net.label(this, titleStr, 18f, android.graphics.Color.WHITE).apply {
            setPadding(Net.dp(this@VodPlayerActivity, 16), Net.dp(this@VodPlayerActivity, 10),
                Net.dp(this@VodPlayerActivity, 16), Net.dp(this@VodPlayerActivity, 10))
            setShadowLayer(Net.dp(this@VodPlayerActivity, 3).toFloat(), 0f, Net.dp(this@VodPlayerActivity, 1).toFloat(), android.graphics.Color.BLACK)
        }
        root.addView(titleLabel, android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP or android.view.Gravity.START))
        // After 4 s the title fades to transparent over 400 ms; it stays in the layout, only
        // invisible.
        titleLabel.postDelayed({ titleLabel.animate().alpha(0f).setDuration(400).start() }, 4000)

        setContentView(root)

        // A missing url closes the screen after the content view is set, so exo stays null and the
        // countdown tick is never scheduled.
        val url = intent.getStringExtra("url") ?: run { finish(); return }

        val player = ExoPlayer.Builder(this).build()
        playerView.player = player

        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true

        // Try to resume after playback errors
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // A retry happens only when the error message contains one of these substrings;
                // any other error leaves the player stopped in its error state.
                if (error.message?.contains("BadTokenException") == true ||
                    error.message?.contains("buffer") == true) {
                    player.seekToNext()
                    player.prepare()
                    player.playWhenReady = true
                }
            }
        })
        exo = player

        // Resolve THIS episode's next sibling for continuous play.
        val nextId = intent.getStringExtra("id")
        // Null when there is no id extra, no item in UserSources.allItems has that id, or
        // nextEpisode returns null.
        next = nextId?.let { id -> UserSources.allItems().find { it.id == id }?.let { Ideas.nextEpisode(it) } }

        // "Up Next" countdown — only shown when a following episode exists
        cd = Net.label(this, "", 16f, android.graphics.Color.WHITE).apply {
            setPadding(Net.dp(this@VodPlayerActivity, 18), Net.dp(this@VodPlayerActivity, 12), Net.dp(this@VodPlayerActivity, 18), Net.dp(this@VodPlayerActivity, 12))
            background = Net.round(this@VodPlayerActivity, 0xE6101824.toInt(), Net.ACCENT, 12, 2)
            visibility = android.view.View.GONE
        }
        root.addView(cd, android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM or android.view.Gravity.END).apply {
            Net.dp(this@VodPlayerActivity, 28).let { setMargins(it, it, it, it) }
        })
        // Near the end of this episode, countdown to the next one.
        val tick = object : Runnable {
            override fun run() {
                if (isFinishing) return
                val p = exo?.currentPosition ?: 0L
                val d = exo?.duration ?: -1L
                val nextItem = next
                if (nextItem != null && !cancelled && d > 0) {
                    // Integer division truncates: duration 1,800,000 ms at position 1,785,500 ms
                    // gives 14, so the label reads "(14s)"; with 1,500 ms left it gives 1, and
                    // playNext runs.
                    val remaining = (d - p) / 1000
                    // Outside the last 20 seconds the overlay stays hidden; a tick in the last second,
                    // or past it, moves on.
                    if (remaining in 0..20) {
                        cd?.text = "Next: ${nextItem.title}  (${remaining}s)  —  Play"
                        cd?.visibility = android.view.View.VISIBLE
                        if (remaining <= 1) playNext(nextItem)
                    } else cd?.visibility = android.view.View.GONE
                }
                // Re-posts itself every second even when there is no next episode; only
                // isFinishing ends the loop.
                cd?.postDelayed(this, 1000)
            }
        }
        cd?.postDelayed(tick, 1000)
    }

    override fun onStop() {
        super.onStop()
        // Releasing and clearing exo means later ticks read position 0 and key events skip to the
        // superclass.
        exo?.release(); exo = null
        // Leaving the screen always ends this activity, so coming back needs a fresh launch.
        if (!isFinishing) finish()
    }

    // Continuous play: switch this same player to the given episode.
    fun playNext(item: RetroItem) {
        cd?.visibility = android.view.View.GONE

        // Any failure from noteTitle is ignored; the show name is used, falling back to the
        // episode title.
        runCatching { Ideas.noteTitle(this, null, item.show ?: item.title) }
        // Keeps the intent's id on the episode now playing.
        intent.putExtra("id", item.id)
        // Computed before the URL check, so a null mediaUrl below still advances next and the
        // intent id but leaves the old media playing and shows no toast.
        next = Ideas.nextEpisode(item)   // chain onward for continuous play
        cancelled = false

        val player = exo
        if (player != null) {
            val url = item.mediaUrl ?: return
            player.setMediaItem(MediaItem.fromUri(url))
            player.prepare()
            player.playWhenReady = true
        }
        val s = "▶ ${item.title}"
        try { Toast.makeText(this, s, Toast.LENGTH_LONG).show() } catch (t: Throwable) {}
    }

}
