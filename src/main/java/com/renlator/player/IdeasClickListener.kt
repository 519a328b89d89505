/*
 * Routes clicks from many list and input dialogs to the action each one needs, using one listener
 * class with untyped payload slots. Each public constructor fixes a kind and stores its arguments
 * in a to d, and onClick casts them back by that kind, so the argument order in a constructor must
 * match the casts in onClick. The three-argument constructor sets kind 4 and fills first, classId
 * and second instead, and onClick2 branches on classId. Some branches start plain threads and post
 * results back with runOnUiThread, while others call the activity's own work helper.
 */
package com.renlator.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import org.json.JSONObject
import java.util.concurrent.CountDownLatch

/** Click receivers for the list dialogs. */
class IdeasClickListener private constructor(
    private val kind: Int, private val a: Any?, private val b: Any?,
    private val c: Any?, private val d: Any?,
) : DialogInterface.OnClickListener {

    /** a = stations, b = activity, c = onMix, d = combinable. */
    constructor(stations: List<RetroItem>, activity: Activity, onMix: (String) -> Unit, combinable: List<Pair<String, String>>)
        : this(0, stations, activity, onMix, combinable)

    /** Channel list for the remote dialog: a = channels, b = activity, c = onNewWindow, d = context. */
    constructor(channels: List<Channel>, activity: Activity, context: Context, onNewWindow: Activity)
        : this(1, channels, activity, onNewWindow, context)

    /** Mix dialog: a = current mixes, b = activity, c = base name, d = combinable. */
    constructor(activity: Activity, current: ArrayList<Pair<String, String>>, baseName: String, combinable: ArrayList<String>)
        : this(2, current, activity, baseName, combinable)

    /** Add dialog: a = save, b = URL field, c = activity, d = name field. */
    constructor(save: (String, String) -> String?, name: EditText, url: EditText, activity: SourcesActivity)
        : this(3, save, url, activity, name)

    /** Click handler shared by several dialogs; [classId] picks which dialog it serves. */
    constructor(first: Any?, classId: Int, second: Any?) : this(4, null, null, null, null) {
        // The slots are assigned in the body because kind 4 passes null for a to d; onClick2 reads
        // only these three.
        this.first = first; this.classId = classId; this.second = second
    }
    /**
     * Property initializers run inside the primary constructor, before a secondary constructor's
     * body, so these defaults are overwritten here and stay as they are for kinds 0 to 3.
     */
    private var first: Any? = null
    /**
     * Selects the branch in onClick2; 12 and any other unlisted value fall to the cloud-sync
     * branch.
     */
    private var classId: Int = 0
    private var second: Any? = null

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Kind 4 never reads a to d.
        if (kind == 4) { onClick2(dialog, which); return }
        @Suppress("UNCHECKED_CAST")
        when (kind) {
            0 -> {
                val stations = a as List<RetroItem>
                val activity = b as Activity
                val onMix = c as (String) -> Unit
                val combinable = d as List<Pair<String, String>>
                // Rows list stations first, then mixes: with 3 stations, which 4 calls onMix with
                // the first string of combinable[1].
                if (which < stations.size) Net.play(activity, stations[which])
                else onMix(combinable[which - stations.size].first)
            }
            1 -> {
                val channels = a as List<Channel>
                val activity = b as Activity
                val onNewWindow = c as Activity
                val ch = channels[which]
                // A stream id, when present, is sent in place of the URL.
                val request = ch.streamId ?: ch.url
                val name = channelDisplayName(ch.name)
                Net.remoteDialogGo(activity, d as Context, onNewWindow, "tune", request, name)
            }
            2 -> {
                val activity = b as Activity
                val current = a as List<Pair<String, String>>
                val baseName = c as String
                val combinable = d as List<String>
                // distinct() keeps first occurrences. Up to eight mixes are kept, so a new pair is
                // refused once eight already exist.
                val mixes = (current + (baseName to combinable[which])).distinct()
                // A pair already in current is removed by distinct, so with eight mixes saved a
                // repeated pick still passes and the same list is saved again.
                if (mixes.size > 8) { Ideas.toast(activity, "Up to 8 mixes: remove one first."); return }
                Ideas.saveMixes(activity, mixes)
                Ideas.toast(activity, "$baseName + ${combinable[which]} channel added. Back to TV to see it.")
                // Refresh failures are swallowed, so the save and the toast still stand.
                try { UserSources.refresh(activity) } catch (_: Throwable) {}
            }
            else -> {
                val save = a as (String, String) -> String?
                val name = d as EditText
                val urlBox = b as EditText
                val activity = c as SourcesActivity
                // save returns problem text, or null to accept; only on null does the rebuild run.
                val problem = save(name.text.toString(), urlBox.text.toString())
                if (problem != null) activity.say(problem)
                else activity.work("Adding\u2026") {
                    UserSources.forceRebuild(activity)
                }
            }
        }
    }
    private fun onClick2(dialog: DialogInterface?, which: Int) {
        when (classId) {
            0 -> {
                // The channel bound when the dialog was built is passed on; which is not read.
                val pick = first as ((Channel) -> Unit)
                val ch = second as Channel
                pick(ch)
            }
            1 -> {
                val a = first as GroupsActivity
                val e = second as GroupsActivity.Entry
            // Rows 0 to groupOrder.size - 1 are existing groups, and the row after them opens the
            // new-group prompt.
            if (which < a.groupOrder.size) {
                val g = a.groupOrder[which]
                // Moving an entry marks the entry and its target group as kept, adds the group to
                // open and stores the entry's key in focusKey before redrawing.
                e.group = g; e.keep = true; a.groupKeep[g] = true
                a.focusKey = e.key; a.open.add(e.group); a.draw()
            } else {
                // The field is created before the dialog so the positive button's lambda can read
                // it.
                val f = Net.field(a, "Group name", "", false)
                AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("New group").setView(Net.vbox(a).also { it.setPadding(Net.dp(a,20), Net.dp(a,10), Net.dp(a,20), Net.dp(a,4)); Net.add(it, f, 6) })
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Make it") { _, _ ->
                        val name = f.text.toString().trim(); if (name.isNotEmpty()) {
                            e.group = name; e.keep = true; a.groupKeep[name] = true; a.open.add(name); a.focusKey = e.key; a.draw()
                        }
                    }.show()
            }
            }
            2 -> {
                val a = first as Activity
                val listName = second as String
            // Button 1 drops list listName. Any other button builds a channel on a background thread.
            if (which == 1) { Ideas.saveLists(a, Ideas.lists - listName) }
            else { val code = (1..6).map { ALPHABET.random() }.joinToString(""); Thread { try {
                // Only the first 40 characters of listName go into the title. If makeCh returns null
                // nothing is saved, and any exception is dropped without a message.
                val ch = ProClient.makeCh(a, "Lineup(${listName.take(40)})" + ProClient.ADS, code) ?: return@Thread; ProClient.setSlot(a, "us", ch, listName, 15000)
                ProClient.Pro(a).saveCast(ch, a.packageName) } catch (_: Exception) {} }.start(); }
            }
            3 -> { val f = first as EditText; val a = second as OrderActivity
            // The typed number is a 1-based position and move takes an offset from the picked
            // index: with picked 2 and input 5, move(2) runs. Text that is not an integer does
            // nothing.
            f.text.toString().toIntOrNull()?.let { position -> a.move(position - 1 - a.picked) }
        }
            4 -> { val a = first as SettingsSetupActivity; val f = second as EditText
            // A blank name falls back to "Kids"; problem text returned by add is shown in place of
            // the success message.
            val problem = Profiles.add(a, (f.text.toString().ifBlank { "Kids" }), true)
            a.toast(problem ?: "Made. Only Kids & Family channels show in it.")
        }
            5 -> { val go = first as (() -> Unit); val done = second as CountDownLatch
            // The latch is counted down only after go returns, so a thread waiting on it resumes
            // once the action has run.
            go(); done.countDown()
        }
            6 -> {
                val a = first as SocialActivity
                val partyCode = second as String
            when (which) {
                // Starting a party makes a five-character code, stores it, switches the room to
                // party-code and repaints, then shows the code.
                0 -> { val code = (1..5).map { ALPHABET.random() }.joinToString(""); Social.setParty(a, code); a.room = "party-$code"; a.paint()
                    a.dialog().setTitle("Party code: $code")
                        .setMessage("Give this code to your friends. They open Chat and parties, press Party, then Join a party with a code.\n\nEveryone on the same channel sees the same thing at the same time, so use Bring everyone to my channel to line people up.")
                        .setPositiveButton("OK", null).show() }
                1 -> {
                    val codeField = Net.field(a, "Party code", "", false)
                    a.dialog().setTitle("Join a party").setView(Net.vbox(a).also { it.setPadding(Net.dp(a,20), Net.dp(a,10), Net.dp(a,20), Net.dp(a,4)); Net.add(it, codeField, 6) })
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Join") { _, _ ->
                            val code = codeField.text.toString().trim().uppercase().filter { it.isLetterOrDigit() }; if (code.isNotEmpty()) { Social.setParty(a, code); a.room = "party-$code"; a.paint() }
                        }.show()
                }
                // Re-enters the current party's room and refreshes on a new thread.
                2 -> { a.room = "party-$partyCode"; a.paint(); Thread { a.refresh() }.start() }
                3 -> {
                    // This row needs a channel id in Social.nowSid; the post runs on a background
                    // thread and its errors are ignored.
                    if (Social.nowSid.isBlank()) a.status.text = "Watch a channel first, then come back and press this."
                    else { a.status.text = "Telling the party…"; Thread { try { Social.post(a, "party-$partyCode", listOf(Pair("kind","play"), Pair("id", Social.nowSid))) } catch(_:Exception){} }.start() }
                }
                else -> { Social.setParty(a, ""); a.room = "general"; a.paint(); Thread { a.refresh() }.start() }
            }
        }
            7 -> {
                val s = first as List<Social.Shared>?; val a = second as SocialActivity
                // A null list or an index past its end means the share row, not a lineup.
                val lineup = s?.getOrNull(which)
                if (lineup == null) {
                    // Sharing needs sign-in, while importing below needs Pro unlocked.
                    if (!Pro.signedIn(a)) { a.status.text = "Sign in with your account to share a lineup."; return }
                    val f3 = Net.field(a, "Title for your lineup", "", false)
                    a.dialog().setTitle("Share my lineup")
                        .setMessage("Posts your custom YouTube, Archive, podcast and radio lists for everyone to import. No servers, passwords or sign-ins are included.")
                        .setView(Net.vbox(a).also { it.setPadding(Net.dp(a,20), Net.dp(a,10), Net.dp(a,20), Net.dp(a,4)); Net.add(it, f3, 6) })
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Post") { _, _ ->
                            val t = f3.text.toString().trim(); if (t.isEmpty()) return@setPositiveButton
                            a.status.text = "Sharing lineup…"
                            // Status changes from the thread go through runOnUiThread; a null from
                            // makeCh ends the thread with the status left at "Sharing lineup…".
                            Thread { try { val c = ProClient.makeCh(a, t, "US") ?: return@Thread; ProClient.setSlot(a, "us", c, t, 15000); ProClient.Pro(a).saveCast(c, a.packageName); a.runOnUiThread { a.status.text = "Lineup shared. Everyone in Social → Shared lineups can import it." } } catch (e: Exception) { a.runOnUiThread { a.status.text = "Could not share: ${e.message}" } } }.start()
                        }.show()
                } else {
                    if (!Pro.unlocked(a)) { a.status.text = "Importing a lineup needs Veltrix Pro."; return }
                    a.dialog().setTitle("Import \"${lineup.title}\"?")
                        .setMessage("This replaces your custom YouTube, Archive, podcast and radio lists with the ones in this lineup. Your servers and sign-ins are not touched.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Import") { _, _ ->
                            val g = UserSources.shareImport(a, lineup.code)
                            // shareImport returns problem text or null, and sources are refreshed
                            // only on null.
                            a.status.text = g ?: "Imported. Your channels are reloading; they\u0027ll be in the Guide shortly."
                            if (g == null) UserSources.refresh(a)
                        }.show()
                }
            }
            8 -> {
                val a = first as SocialActivity
                val snap = second as Social.Shared
            // Imports a lineup chosen directly, with the same result handling as the import
            // confirmation.
            val problem = UserSources.shareImport(a, snap.code)
            a.status.text = problem ?: "Imported. Your channels are reloading; they'll be in the Guide shortly."
            if (problem == null) UserSources.refresh(a)
        }
            9 -> { val ads = first as String; val a = second as SourcesActivity
            // An empty ads does nothing. Otherwise us_ads is removed from the bookoo_free
            // preferences before the work starts.
            if (ads.isNotEmpty()) { a.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit().remove("us_ads").apply(); a.work("Removing…") { } } }
            10 -> { val a = first as SourcesActivity; val mix = second as UserSources.Mix
            // The mix list is rewritten without any mix whose id matches mix's.
            UserSources.mixWrite(a, UserSources.mixes(a).filter { it.id != mix.id }); a.work("Removing…") { } }
            11 -> { val go = first as (() -> Unit); val a = second as SourcesActivity
            // go runs first on the calling thread, then the work helper runs with an empty body.
            go(); a.work("Removing…") { } }
            else -> {
                val a = first as SourcesActivity
                val act = second as Context
            when (which) {
                0 -> { a.say("Saving to your account…"); Thread {
                    // The collected settings map is sent as a JSON string with the current
                    // playback position; a false result and an exception show different messages.
                    try { val m = SettingsCloudSync.collect(act); val ok = Changelog.Cloud.up(act, JSONObject(m as Map<*, *>).toString(), Playback.position())
                        a.runOnUiThread { a.say(if (ok) "Saved to your Veltrix account. Restore it from any other device signed into the Pro account to copy your whole setup.\n\nNote: if your provider login is on a device that is switched off, its copy will not make it into the backup." else "Could not save: the Veltrix account looks after this, so this device needs to be signed into it. When Pro is turned on there is no separate account for sync to use.") }
                    } catch (e: Exception) { a.runOnUiThread { a.say("Could not save: ${e.message ?: "connection problem"}") } }
                }.start() }
                // Restore runs inside the activity's work helper.
                1 -> a.work("Restoring from your account…") { SettingsCloudSync.download(act, false) }
                else -> {
                    // The flag defaults to true, so with nothing stored the first toggle writes
                    // false and turns sync off.
                    val on = !a.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getBoolean("cl_on", true)
                    a.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit().putBoolean("cl_on", on).apply()
                    // The message rereads the stored flag after apply instead of using on.
                    a.say("Automatic sync is now " + (if (a.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getBoolean("cl_on", true)) "on: your setup is saved to your account when you leave the app, and each device opens on the channel you last watched anywhere." else "off."))
                }
            }
        }
        }
    }
}
