/*
 * Shows one chat room and who is online, with four action labels along the top. The room is
 * "general", or "party-<code>" when Social.party holds a code. refresh runs on a worker thread,
 * fetches messages and presence, and hands them to the UI thread. There paint redraws head, who
 * and lines from msgs and people. The Party, lineup and remote dialogs pass their choices to
 * IdeasClickListener; say posts a text record and then refreshes.
 */
package com.renlator.player

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/** Chat and parties: the room (`general` or `party-<code>`), its messages and who is online. */
class SocialActivity : AppCompatActivity() {
    var room = "general"
    lateinit var status: TextView
    private lateinit var head: TextView
    private lateinit var who: TextView
    private lateinit var lines: LinearLayout
    /**
     * Holds every fetched record; paint still shows only those whose room field equals room.
     */
    @Volatile private var msgs: List<JSONObject> = emptyList()
    @Volatile private var people: List<JSONObject> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // For example, the code "K7QX" gives the room "party-K7QX"; an empty code leaves
        // "general".
        Social.party(this).let { if (it.isNotEmpty()) room = "party-$it" }
        val root = Net.vbox(this).apply { setPadding(Net.dp(context, 32), Net.dp(context, 20), Net.dp(context, 32), Net.dp(context, 20)); setBackgroundColor(0xFF101418.toInt()) }
        head = Net.label(this, "", 22f, Net.ACCENT)
        Net.add(root, head, 4)
        val row = LinearLayout(this)
        for ((t, go) in listOf<Pair<String, () -> Unit>>("Party" to ::party, "Shared lineups" to ::lineups,
                "Send a channel to my devices" to ::remote, "Say something" to ::say)) {
            row.addView(Net.label(this, t, 15f, Color.WHITE).apply {
                isFocusable = true; isClickable = true; setPadding(Net.dp(context, 12), Net.dp(context, 8), Net.dp(context, 12), Net.dp(context, 8))
                setOnClickListener { go() }
            })
        }
        Net.add(root, row, 6)
        status = Net.label(this, "", 14f, 0xFFFFD54F.toInt())
        Net.add(root, status, 4)
        who = Net.label(this, "", 14f, 0xFFB0BEC5.toInt())
        Net.add(root, who, 4)
        lines = Net.vbox(this)
        root.addView(ScrollView(this).apply { addView(lines) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        paint()
        // refresh blocks on network calls, so it runs on its own thread.
        Thread { refresh() }.start()
    }

    fun dialog(): AlertDialog.Builder = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)

    /** Shows the room, who is online and the room's messages as last fetched. */
    fun paint() {
        // For example, the room "party-K7QX" shows as "Party K7QX".
        head.text = if (room == "general") "Chat: everyone" else "Party ${room.removePrefix("party-")}"
        // Each person shows as their name plus " (watching X)" when watchingName is not blank;
        // with nobody fetched, the line reads "Online: nobody yet".
        who.text = "Online: " + (people.joinToString(", ") { p ->
            p.optString("name") + p.optString("watchingName").let { if (it.isBlank()) "" else " (watching $it)" }
        }.ifEmpty { "nobody yet" })
        lines.removeAllViews()
        for (m in msgs.filter { it.optString("room") == room }) {
            // A "play" record names the sender's channel by its stream id (or url).
            val ch = if (m.optString("kind") == "play") Repo.findSid(m.optString("id")) else null
            val text = when (m.optString("kind")) {
                "play" -> "\u25B6 come to my channel" + (ch?.let { ": " + channelDisplayName(it.name) } ?: "")
                else -> m.optString("text")
            }
            val line = Net.label(this, m.optString("name") + ": " + text, 15f, Color.WHITE)
            // Only "play" records whose id maps to a known channel get a focusable line that tunes
            // it; other lines are plain text.
            if (ch != null) { line.isFocusable = true; line.setOnClickListener { tune(ch) } }
            Net.add(lines, line, 2)
        }
    }

    /** Tunes [ch] as the now-on grid does: through the running guide, else through LoadingActivity. */
    private fun tune(ch: Channel) {
        val play = Net.play
        if (play != null) play(this, ch)
        else startActivity(Intent(this, LoadingActivity::class.java).putExtra("startupStreamId", ch.streamId))
        // The activity finishes in both branches, so Back does not return to the chat after
        // tuning.
        finish()
    }

    /** Saves this device's presence, then fetches the room and who is online. Runs off the main thread. */
    fun refresh() {
        try {
            // This job runs before Social.online, so its work is done before the online list is
            // fetched. Any exception from these three calls shows in status, and the lists keep
            // their old content.
            BackgroundJob(this, 4).run()
            val m = Social.messages(room)
            val p = Social.online()
            runOnUiThread { msgs = m; people = p; paint() }
        } catch (e: Exception) {
            runOnUiThread { status.text = "Chat can't be reached: ${e.message ?: "connection problem"}" }
        }
    }

    private fun party() {
        val code = Social.party(this)
        val items = mutableListOf("Make a party", "Join a party with a code")
        // The extra choices appear only while a party code is stored, so positions 0 and 1 mean
        // the same thing either way.
        if (code.isNotEmpty()) items += listOf("Go to party $code", "Bring everyone to my channel", "Leave the party")
        dialog().setTitle("Party").setItems(items.toTypedArray(), IdeasClickListener(this, 6, code)).show()
    }

    private fun lineups() {
        status.text = "Loading shared lineups\u2026"
        Thread {
            // A failed fetch gives null, and the dialog then lists only the share entry.
            val shared = try { Social.shared() } catch (_: Exception) { null }
            runOnUiThread {
                status.text = ""
                dialog().setTitle("Shared lineups")
                    .setItems((shared.orEmpty().map { it.title } + "Share my lineup\u2026").toTypedArray(), IdeasClickListener(shared, 7, this)).show()
            }
        }.start()
    }

    private fun remote() {
        val chs = Repo.channels
        dialog().setTitle("Send a channel to my devices")
            .setItems(chs.map { channelDisplayName(it.name) }.toTypedArray(), IdeasClickListener(chs, this, this, this)).show()
    }

    private fun say() {
        val f = Net.field(this, "Message", "", false)
        dialog().setTitle("Say something").setView(Net.vbox(this).also { it.setPadding(Net.dp(this, 20), Net.dp(this, 10), Net.dp(this, 20), Net.dp(this, 4)); Net.add(it, f, 6) })
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Send") { _, _ ->
                val t = f.text.toString().trim(); if (t.isEmpty()) return@setPositiveButton
                // refresh catches its own errors, so only a failed post reaches this handler's
                // "didn't send" message.
                Thread {
                    try { Social.post(this, room, listOf("kind" to "text", "text" to t)); refresh() }
                    catch (e: Exception) { runOnUiThread { status.text = "That didn't send: ${e.message}" } }
                }.start()
            }.show()
    }
}
