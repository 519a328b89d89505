/*
 * Builds a black screen with a centred status label, then runs the load on a "bk-loading" thread.
 * That thread first posts the "Loading channels…" status through IdeasTask, then calls Loader.load
 * without force, so a lineup already held in Repo is reused. Back on the UI thread it picks one
 * status message. Only a non-empty lineup leads on to open().
 */
package com.renlator.player

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

/**
 * Loads the lineup of the chosen source while its status shows, then opens the guide with the
 * extras it was started with, or the player when a startupStreamId names a channel to play
 * outside a launcher start.
 */
class LoadingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val status = Net.label(this, "", 20f, Color.WHITE).apply { gravity = Gravity.CENTER }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(status, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        })
        Thread({
            runOnUiThread(IdeasTask(status, 8, "Loading channels…"))
            // Any Throwable becomes the error text, not just an IOException. A null message falls
            // back to the throwable's toString().
            val error = try { Loader.load(this, false); null } catch (t: Throwable) { t.message ?: t.toString() }
            runOnUiThread {
                when {
                    // The screen may have been closed while loading ran; then nothing is shown or
                    // opened.
                    isFinishing -> {}
                    error != null -> IdeasTask(status, 8, "Couldn't load the channels: $error").run()
                    Repo.channels.isEmpty() -> IdeasTask(status, 8, "No channels found in this source").run()
                    else -> { IdeasTask(status, 8, "${Repo.shown.size} channels").run(); open() }
                }
            }
        }, "bk-loading").start()
    }

    private fun open() {
        val sid = intent.getStringExtra("startupStreamId")
        // A launcherGuide extra of true sends the user to the guide even when a startupStreamId is
        // given.
        val ch = if (intent.getBooleanExtra("launcherGuide", false)) null else Repo.findSid(sid)
        startActivity(if (ch != null) Intent(this, PlayerActivity::class.java)
            .putExtra("sid", ch.streamId ?: ch.url).putExtra("idx", Repo.channels.indexOf(ch)).putExtra("group", intent.getStringExtra("group"))
        else Intent(this, GuideActivity::class.java).putExtras(intent))
        // Finishing keeps this loading screen off the back stack.
        finish()
    }
}
