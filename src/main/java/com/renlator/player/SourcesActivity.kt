/*
 * Lets the user choose how to watch and manage their own sources; draw rebuilds the whole screen
 * after each change. mode starts from the saved "type" and changes only the on-screen choice until
 * start checks the address on a worker thread and commits it to "bookoo". Plug-in cards, mixes and
 * the shared lineup read and write "bookoo_free". Longer jobs go through work, which runs them off
 * the main thread, updates UserSources and redraws. File picks come back in onActivityResult,
 * which relies on pickFor having been set by the card that opened the picker.
 */
package com.renlator.player

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/**
 * Sources: how to watch (a provider's Xtream-codes login, an M3U playlist link or the free lineup),
 * the plug-in cards of the user's own sources, added links, mixes and the account sync.
 */
class SourcesActivity : AppCompatActivity() {
    /**
     * The same view is reused on every redraw; draw takes it from any parent and adds it again, so
     * the last message survives the redraw.
     */
    lateinit var status: TextView
    private lateinit var list: LinearLayout
    /**
     * draw offers "xtream", "m3u" and "free"; any value other than the first two is drawn and
     * checked as the free lineup.
     */
    private var mode = ""
    /**
     * Set by a file card just before the picker opens; onActivityResult does nothing while it is
     * null.
     */
    private var pickFor: Plugins.Plugin? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = Net.label(this, "", 16f, 0xFFFFD54F.toInt())
        list = Net.vbox(this).apply { setPadding(Net.dp(this@SourcesActivity, 40), Net.dp(this@SourcesActivity, 24), Net.dp(this@SourcesActivity, 40), Net.dp(this@SourcesActivity, 24)) }
        setContentView(ScrollView(this).apply { setBackgroundColor(0xFF101824.toInt()); addView(list) })
        mode = getSharedPreferences("bookoo", MODE_PRIVATE).getString("type", "").orEmpty().ifEmpty { "xtream" }
        draw()
    }

    /** Shows a message at the top of the screen. */
    fun say(text: String) { status.text = text }

    /** Runs [job] off the main thread while [label] shows, then brings the user's sources up to date and redraws. */
    fun work(label: String, job: () -> Unit) {
        say(label)
        // Any Throwable from job becomes the message shown instead of the summary, and a failed
        // job skips the UserSources update. Errors from the update itself are dropped.
        Thread({
            val err = try { job(); null } catch (t: Throwable) { t.message ?: t.toString() }
            if (err == null) try { UserSources.update(applicationContext) } catch (_: Throwable) {}
            runOnUiThread {
                // isFinishing keeps a job that ends after the screen closes from redrawing it.
                if (!isFinishing) { draw(); say(err ?: "Done. Your own sources give ${UserSources.channels.size} channels.") }
            }
        }, "bk-sources-work").start()
    }

    private fun text(t: String, size: Float = 15f, color: Int = Color.WHITE) = Net.label(this, t, size, color)

    private fun button(t: String, go: () -> Unit) = Button(this).apply { text = t; isAllCaps = false; setOnClickListener { go() } }

    private fun dlg() = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)

    fun draw() {
        list.removeAllViews()
        Net.add(list, text("How do you want to watch?", 24f), 6)
        (status.parent as? LinearLayout)?.removeView(status)
        Net.add(list, status, 6)
        // The way to watch: a provider login, a playlist link or the free lineup.
        val modes = LinearLayout(this)
        for ((m, t) in listOf("xtream" to "Provider login (Xtream codes)", "m3u" to "Playlist link (M3U)", "free" to "Free lineup"))
            // Tapping a mode only sets mode and redraws; nothing is stored until Start watching
            // passes its check.
            modes.addView(button((if (m == mode) "● " else "") + t) { mode = m; draw() })
        Net.add(list, modes, 4)
        // Fields are prefilled from stored settings only when the shown mode is the stored one;
        // switching to another mode shows empty fields.
        val saved = getSharedPreferences("bookoo", MODE_PRIVATE).getString("type", "") == mode
        val server = Net.field(this, when (mode) { "m3u" -> "Playlist link (https://…m3u)"; "free" -> "Free lineup server (http://host:port)"; else -> "Server address (http://host:port)" },
            if (saved) Settings.baseUrl(this) else "", false)
        val user = Net.field(this, "User name", if (saved) Credentials(this).user else "", false)
        val pass = Net.field(this, "Password", if (saved) Credentials(this).pass else "", true)
        // user and pass are built for every mode but added only for Xtream, so start reads them as
        // empty in the other modes.
        when (mode) {
            "xtream" -> { Net.add(list, server, 4); Net.add(list, user, 4); Net.add(list, pass, 4) }
            "m3u" -> Net.add(list, server, 4)
            else -> { Net.add(list, text("Free channels with their guide."), 4); Net.add(list, server, 4) }
        }
        Net.add(list, button("Start watching") { start(server.text.toString(), user.text.toString(), pass.text.toString()) }, 6)

        // The user's own sources: the selected cards first, in their order, then the others to tick.
        Net.add(list, text("Your own sources", 22f), 12)
        val sel = Plugins.selected(this)
        for (k in sel) Plugins.get(k)?.let { card(it) }
        for (pl in Plugins.all) if (pl.key !in sel) {
            Net.add(list, CheckBox(this).apply {
                text = "${pl.name} — ${pl.summary}"; setTextColor(0xFFB0BEC5.toInt())
                // The listener acts only on ticking: it adds the key to the selected list and
                // redraws, which turns the box into a full card.
                setOnCheckedChangeListener { _, on -> if (on) { Plugins.setSelected(this@SourcesActivity, Plugins.selected(this@SourcesActivity) + pl.key); draw() } }
            }, 2)
        }

        // Mixes and a shared lineup, each with its remove button.
        for (m in UserSources.mixes(this)) Net.add(list, button("Mix: ${m.a} + ${m.b}   ✕ remove") {
            dlg().setTitle("Remove this mix?").setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", IdeasClickListener(this, 10, m)).show()
        }, 2)
        val ads = getSharedPreferences("bookoo_free", MODE_PRIVATE).getString("us_ads", "").orEmpty()
        if (ads.isNotEmpty()) Net.add(list, button("Shared lineup   ✕ remove") {
            dlg().setTitle("Remove the shared lineup?").setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", IdeasClickListener(ads, 9, this)).show()
        }, 2)
        val row = LinearLayout(this)
        row.addView(button("Add a source") { addDialog() })
        row.addView(button("Mixes and on-demand") { mixDialog() })
        row.addView(button("Account sync") {
            // "cl_on" defaults to true, so sync reads as on until it has been stored off.
            val on = getSharedPreferences("bookoo_free", MODE_PRIVATE).getBoolean("cl_on", true)
            dlg().setTitle("Your account").setItems(arrayOf("Save my setup to my account", "Restore my setup from my account",
                "Automatic sync: " + (if (on) "on" else "off")), IdeasClickListener(this, 12, this)).show()
        })
        row.addView(button("Send my login to my account") { say("Sending…"); Thread(IdeasTask(applicationContext, 14, this)).start() })
        Net.add(list, row, 8)
    }

    /** Stores the chosen way to watch after checking it, then opens its groups (then their order, then loading). */
    private fun start(server: String, user: String, pass: String) {
        val url = server.trim().trimEnd('/')
        val m = mode
        if (url.isEmpty()) { say("Type the address first."); return }
        // The password is tested with isEmpty and stored untrimmed, while the user name is
        // trimmed.
        if (m == "xtream" && (user.isBlank() || pass.isEmpty())) { say("Type your user name and password."); return }
        say("Checking…")
        Thread({
            // problem is null when the check passed: Loader.xtream returns without throwing, or
            // Plugins.reach returns null. Any thrown error becomes its message. The free mode
            // checks "$url/free/lineup.json".
            val problem = try {
                when (m) {
                    "xtream" -> { Loader.xtream(url, user.trim(), pass); null }
                    "m3u" -> Plugins.reach(url, "#EXTINF")
                    else -> Plugins.reach("$url/free/lineup.json", null)
                }
            } catch (t: Throwable) { t.message ?: "Couldn't reach that server" }
            runOnUiThread {
                if (problem != null) { say(problem); return@runOnUiThread }
                val e = getSharedPreferences("bookoo", MODE_PRIVATE).edit().putString("type", m).putString("server", url)
                if (m == "xtream") e.putString("user", user.trim()).putString("pass", pass)
                // commit writes synchronously, so type, server and login are on disk before the
                // groups screen opens.
                e.commit()
                getSharedPreferences("bookoo_free", 0).edit().putString("acct_mode", if (m == "free") "free" else "provider").commit()
                // Emptied so that no channels from the previous source remain in Repo.all.
                Repo.all = emptyList()
                // Extras of the intent that opened this screen are passed on to the groups screen.
                startActivity(Intent(this, GroupsActivity::class.java).putExtras(intent))
                finish()
            }
        }, "bk-sources-check").start()
    }

    /** One plug-in card: tick, help, what is set up (each removable), its fields and Save. */
    private fun card(pl: Plugins.Plugin) {
        val box = Net.vbox(this).apply { setPadding(Net.dp(this@SourcesActivity, 14), Net.dp(this@SourcesActivity, 10), Net.dp(this@SourcesActivity, 14), Net.dp(this@SourcesActivity, 10)) }
        box.background = Net.round(this, 0xFF1C2733.toInt(), 0xFF37474F.toInt(), 10, 1)
        box.addView(CheckBox(this).apply {
            text = pl.name; isChecked = true; setTextColor(Color.WHITE); textSize = 18f
            // Unticking drops the key and runs an empty job through work, which still updates
            // UserSources and redraws without this card.
            setOnCheckedChangeListener { _, on -> if (!on) { Plugins.setSelected(this@SourcesActivity, Plugins.selected(this@SourcesActivity) - pl.key); work("Removing…") { } } }
        })
        box.addView(text(pl.help, 13f, 0xFFB0BEC5.toInt()))
        val state = text(try { "${pl.n(this)} set up" } catch (_: Throwable) { "" }, 13f, 0xFF90A4AE.toInt())
        box.addView(state)
        val fp = getSharedPreferences("bookoo_free", MODE_PRIVATE)
        val (pfx, _) = PluginsAll.SLOTS[pl.key] ?: ("" to 0)
        // Slot i uses the keys "$pfx$i", "$pfx${i}_name" and "$pfx${i}_link"; removal clears all
        // three, whichever of them the slot used.
        PluginsAll.slots(this, pl.key).forEach { (i, entry) -> val (name, link) = entry
            box.addView(button("${name.ifBlank { link }}   ✕") { removeDialog(name.ifBlank { link }) {
                fp.edit().remove("$pfx$i").remove("$pfx${i}_name").remove("$pfx${i}_link").commit() } })
        }
        PluginsAll.ONE[pl.key]?.let { k -> if (fp.contains(k)) box.addView(button("Forget this sign-in   ✕") { removeDialog(pl.name) {
            // For "tuner" and "dlna" the matching once flag is removed too; any other plug-in
            // falls back to k, so k is simply removed twice.
            fp.edit().remove(k).remove(mapOf("tuner" to "bkx_tunonce", "dlna" to "bkx_dlnaonce")[pl.key] ?: k).commit() } }) }
        if (pl.key == "local") fp.getStringSet("bkx_locpath", null)?.forEach { u -> box.addView(button("${android.net.Uri.decode(u).substringAfterLast('/')}   ✕") {
            removeDialog(u) { fp.edit().putStringSet("bkx_locpath", (fp.getStringSet("bkx_locpath", null) ?: emptySet()) - u).commit() } }) }
        // Each field id maps to a reader that is called only when Save is pressed, so the values
        // are those at that moment.
        val values = LinkedHashMap<String, () -> String>()
        for (f in pl.fields) {
            if (f.choices != null) {
                val sp = Spinner(this).apply { adapter = ArrayAdapter(this@SourcesActivity, android.R.layout.simple_spinner_dropdown_item, f.choices) }
                box.addView(sp); values[f.id] = { sp.selectedItem?.toString().orEmpty() }
            } else {
                val e = Net.field(this, f.hint, "", f.secret)
                box.addView(e); values[f.id] = { e.text.toString().trim() }
            }
        }
        val row = LinearLayout(this)
        // "plex" and "twitch" only show a message. "file" and "files" open the document picker
        // with request code 7, and only "files" allows several picks.
        when (pl.connectMode) {
            "plex", "twitch" -> row.addView(button("Get code") { say("Signing in to ${pl.name} isn't available in this version.") })
            "file", "files" -> row.addView(button(if (pl.connectMode == "file") "Choose file" else "Choose files") { pickFor = pl
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, pl.connectMode == "files"), 7) })
        }
        // "file" cards get both Choose file and Save, while "files" cards are stored only from
        // onActivityResult.
        if (pl.connectMode !in listOf("plex", "twitch", "files")) row.addView(button("Save") { saveCard(pl, values.mapValues { it.value() }, state) })
        box.addView(row)
        Net.add(list, box, 6)
    }

    private fun removeDialog(what: String, go: () -> Unit) {
        dlg().setTitle("Remove $what?").setNegativeButton("Cancel", null)
            .setPositiveButton("Remove", IdeasClickListener(go, 11, this)).show()
    }

    /** Stores a card's values under the keys its counter reads; a problem message, or null when stored. */
    private fun store(pl: Plugins.Plugin, v: Map<String, String>): String? {
        val e = getSharedPreferences("bookoo_free", MODE_PRIVATE).edit()
        val slot = PluginsAll.SLOTS[pl.key]
        if (slot != null) {
            val link = v["link"].orEmpty()
            if (link.isEmpty()) return "Paste the link first."
            val (pfx, max) = slot
            val fp = getSharedPreferences("bookoo_free", MODE_PRIVATE)
            // A "pl" slot counts as taken when its boolean flag is true; other plug-ins' slots
            // count as taken when their string is not empty. For example, with max 3 and slot 1
            // taken, i is 2.
            val i = (1..max).firstOrNull { if (pl.key == "pl") !fp.getBoolean("$pfx$it", false) else fp.getString("$pfx$it", "").isNullOrEmpty() }
                ?: return "All $max places of ${pl.name} are in use; remove one first."
            // "pl" keeps a flag under the bare key and the link under "_link"; other slotted
            // plug-ins keep the link under the bare key.
            if (pl.key == "pl") e.putBoolean("$pfx$i", true).putString("$pfx${i}_link", link) else e.putString("$pfx$i", link)
            e.putString("$pfx${i}_name", v["name"].orEmpty())
        } else {
            // Plug-ins without slots need every non-optional field filled; all their values are
            // stored as one JSON object under the key from PluginsAll.ONE.
            val missing = pl.fields.firstOrNull { !it.optional && v[it.id].isNullOrEmpty() }
            if (missing != null) return "Fill in: ${missing.hint}"
            e.putString(PluginsAll.ONE[pl.key], JSONObject(v as Map<*, *>).toString())
            if (pl.key == "tuner") e.putBoolean("bkx_tunonce", true)
            if (pl.key == "dlna") e.putBoolean("bkx_dlnaonce", true)
        }
        e.commit()
        // The plug-in is added to the selected list so its card shows on the next draw.
        if (pl.key !in Plugins.selected(this)) Plugins.setSelected(this, Plugins.selected(this) + pl.key)
        return null
    }

    /** Checks a card's link off the main thread, saves the card when the link and its builder are fine (else keeps what it held), and says how it went. */
    private fun saveCard(pl: Plugins.Plugin, v: Map<String, String>, state: TextView) {
        say("Checking ${pl.name}…")
        val app = applicationContext
        Thread({
            val fp = app.getSharedPreferences("bookoo_free", MODE_PRIVATE)
            // A snapshot of "bookoo_free" taken before storing lets a failed load undo exactly the
            // keys this save changed.
            val before = HashMap(fp.all)
            // With a "link" value, the link is checked first and store runs only when reach
            // returns null; without one, store runs directly.
            var problem = v["link"]?.let { Plugins.reach(it, if (pl.key == "pl") "#EXTINF" else null) } ?: store(pl, v)
            // These are keys whose value differs from before, new keys included; removed keys are
            // missing from fp.all, so they are not listed.
            val stored = fp.all.filter { (k, x) -> before[k] != x }.keys
            var n = 0
            PluginsAll.saving.set(v["link"])
            if (problem == null) try { n = pl.rows(app).size; UserSources.update(app) } catch (t: Throwable) {
                problem = t.message ?: "Couldn't load ${pl.name}"
                val e = fp.edit()
                // Rollback removes keys that did not exist before, puts Booleans back as Booleans
                // and puts every other value back as a string.
                for (k in stored) when (val x = before[k]) { null -> e.remove(k); is Boolean -> e.putBoolean(k, x); else -> e.putString(k, x.toString()) }
                e.commit()
            }
            // On success, IdeasTask runs on the UI thread with the card's state label before the
            // row count is shown.
            runOnUiThread {
                if (problem != null) say(problem!!)
                else { IdeasTask(state, 12, pl).run(); say("${pl.name}: $n rows") }
            }
        }, "bk-card").start()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val pl = pickFor ?: return
        if (requestCode != 7 || resultCode != RESULT_OK || data == null) return
        // Several picks arrive in clipData; a single pick arrives only in data, giving a list of
        // one item or none.
        val uris = (data.clipData?.let { c -> (0 until c.itemCount).map { c.getItemAt(it).uri } } ?: listOfNotNull(data.data))
        // Persisted read permission lets stored URIs be opened after a restart; a failure for any
        // one URI is skipped.
        for (u in uris) try { contentResolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION) } catch (_: Throwable) {}
        // Local picks join the "bkx_locpath" set, so picking the same file again adds nothing.
        // Other cards store only the first URI as their link, and a message from store stops the
        // rebuild.
        if (pl.key == "local") {
            val fp = getSharedPreferences("bookoo_free", MODE_PRIVATE)
            fp.edit().putStringSet("bkx_locpath", (fp.getStringSet("bkx_locpath", null) ?: emptySet()) + uris.map { it.toString() }).commit()
            work("Adding…") { UserSources.forceRebuild(this) }
        } else uris.firstOrNull()?.let { u -> store(pl, mapOf("link" to u.toString(), "name" to ""))?.let { say(it) } ?: work("Adding…") { UserSources.forceRebuild(this) } }
    }

    /** The add dialog: a name and a link, stored in the plug-in that such a link belongs to. */
    private fun addDialog() {
        val name = Net.field(this, "Name to show in the guide", "", false)
        val url = Net.field(this, "Link (playlist, stream, feed or YouTube)", "", false)
        // Returns a problem message, or null once the link is stored; it is handed to
        // IdeasClickListener with both fields.
        val save: (String, String) -> String? = { n, u ->
            val link = u.trim()
            val path = link.substringBefore('?').lowercase()
            val key = when {
                link.isEmpty() -> null
                "youtube.com" in link || "youtu.be" in link -> "yt"
                // && binds tighter than ||, so "a/playlist.m3u8" goes to "pl", while "a/live.m3u8"
                // falls through to "cam". YouTube is matched on the whole link, the other rules on
                // path.
                path.endsWith(".m3u") || path.endsWith(".m3u8") && "playlist" in path -> "pl"
                // "feed" anywhere in the path wins over the stream rules, so "feed/live.m3u8"
                // becomes "pod".
                path.endsWith(".xml") || path.endsWith(".rss") || "feed" in path -> "pod"
                path.endsWith(".m3u8") || link.startsWith("rtsp") -> "cam"
                path.endsWith(".mp3") || path.endsWith(".aac") || path.endsWith(".pls") -> "radio"
                else -> "link"
            }
            if (key == null) "Paste a link first."
            else if (!link.startsWith("http") && !link.startsWith("rtsp")) "That doesn't look like a link."
            else store(Plugins.get(key)!!, mapOf("name" to n.trim(), "link" to link))
        }
        dlg().setTitle("Add a source")
            .setView(Net.vbox(this).also { it.setPadding(Net.dp(this, 20), Net.dp(this, 10), Net.dp(this, 20), Net.dp(this, 4)); Net.add(it, name, 6); Net.add(it, url, 6) })
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Add", IdeasClickListener(save, name, url, this)).show()
    }

    /** On-demand items to play, and channels to mix with another one. */
    private fun mixDialog() {
        val items = UserSources.allItems()
        // A mix needs two distinct channel names, unless there are on-demand items to list.
        val names = (UserSources.cached + Repo.channels).map { it.name }.distinct()
        if (items.isEmpty() && names.size < 2) { say("Add some sources first: a mix combines two channels."); return }
        val pairs = names.map { it to "Mix “$it” with…" }
        // The list holds the on-demand items first, then one entry per name in pairs' order.
        dlg().setTitle("Mixes and on-demand")
            .setItems((items.map { "▶ ${it.title}" } + pairs.map { it.second }).toTypedArray(),
                IdeasClickListener(items, this, { base: String ->
                    val others = ArrayList(names - base)
                    val current = ArrayList(UserSources.mixes(this).map { it.a to it.b })
                    dlg().setTitle("Mix “$base” with").setItems(others.toTypedArray(), IdeasClickListener(this, current, base, others)).show()
                }, pairs)).show()
    }
}
