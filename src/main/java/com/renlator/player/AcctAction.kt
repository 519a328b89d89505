/*
 * Runs one guide menu action per AcctAction instance, chosen by the classId fixed at construction,
 * so a menu can hold one ready-made callback per entry. Calling invoke either acts at once or
 * returns an object for the caller. Immediate actions start screens, flip stored flags, reset
 * filters or layout, hide channels, or write a layout backup. The returned objects are a
 * MovieOffer, a hidden overlay label or a NumberEntry. Flag toggles and filter or layout changes
 * share the activity's SharedPreferences files and the global Filters, Layout and Repo objects,
 * and usually end by reapplying the layout and reloading the guide.
 */
package com.renlator.player

import android.app.AlertDialog
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog
import org.json.JSONObject

// Guide menu actions; classId selects which one runs.
class AcctAction(
    private val activity: GuideActivity,
    private val classId: Int,
) : () -> Any? {

    /**
     * Every branch ends in its own return, so only a classId outside 0 to 27 reaches the
     * backup-restore code after the when. Most branches return Unit or the Unit result of
     * startActivity, toast, finish or reload calls.
     */
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                activity.shortToast("🔒 Sign in with a RenlaTor account to use this (guests can only watch)")
                return Unit
            }
            1 -> {
                Ideas.latestPage(activity, NumbersHandler(activity, 1))
                return Unit
            }
            2 -> {
                // Builds one styled row per FILTERS entry. Row 0 gets a hollow dot and no colour;
                // every other row's dot is tinted with FILTER_COLORS at the same index. The row
                // whose index equals genreFilter gets a trailing check, so with genreFilter = 2
                // the third row reads "●  name   ✓".
                val mapped = activity.FILTERS.mapIndexed { i: Int, filter: String ->
                    val dot = if (i == 0) "○  " else "●  "
                    val mark = if (i == activity.genreFilter) "   ✓" else ""
                    val s = SpannableString(dot + filter + mark)
                    if (i > 0) {
                        // The span covers only character 0, the single-character dot, so the
                        // filter name keeps the dialog's text colour.
                        s.setSpan(
                            ForegroundColorSpan(activity.FILTER_COLORS[i]),
                            0,
                            1,
                            0
                        )
                    }
                    s
                }.toTypedArray<CharSequence>()
                // The tapped row index goes to GuideConfirmListener mode 0, so FILTERS,
                // FILTER_COLORS and that listener must keep the same index order.
                AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Show only…")
                    .setItems(
                        mapped,
                        GuideConfirmListener(activity, 0)
                    ).show()
                return Unit
            }
            3 -> {
                activity.openGuideSearch("")
                return Unit
            }
            4 -> {
                return activity.startActivity(Intent(activity, SettingsHubActivity::class.java))
            }
            5 -> {
                return activity.startActivity(Intent(activity, NowGridActivity::class.java))
            }
            6 -> {
                Net.offer(activity)
                return Unit
            }
            7 -> {
                // Releases the preview player before leaving, because this activity finishes right
                // after starting SourcesActivity.
                activity.preview.release()
                activity.startActivity(Intent(activity, SourcesActivity::class.java))
                return activity.finish()
            }
            8 -> {
                // Returns the MovieOffer itself instead of Unit, so the caller gets the object to
                // work with.
                return MovieOffer(
                    activity,
                    MovieOfferHandler(activity, 0)
                )
            }
            9 -> {
                // Creates the overlay with empty text and GONE visibility, so nothing appears
                // until whoever holds the returned view fills and shows it.
                val offerOv = Net.label(activity, "", 22.0f, Color.WHITE)
                offerOv.visibility = View.GONE
                offerOv.setPadding(
                    Net.dp(activity, 16),
                    Net.dp(activity, 8),
                    Net.dp(activity, 16),
                    Net.dp(activity, 8)
                )
                offerOv.background = GradientDrawable().apply {
                    setColor(0xE6000000.toInt()); setStroke(
                    Net.dp(
                        activity,
                        2
                    ), Net.ACCENT
                ); cornerRadius = 0f
                }
                // Adds the label over the existing content, pinned top-centre 24dp down, without
                // replacing the activity's layout.
                activity.addContentView(
                    offerOv,
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                        topMargin = Net.dp(
                            activity,
                            24
                        )
                    })
                return offerOv
            }
            10 -> {
                // Returns a NumberEntry wired to NumbersHandler modes 0 and 2 rather than showing
                // anything itself.
                return NumberEntry(
                    NumbersHandler(activity, 0),
                    NumbersHandler(activity, 2)
                )
            }
            11 -> {
                return activity.startActivity(Intent(activity, SettingsHubActivity::class.java))
            }
            12 -> {
                // Empties every filter set, then adds the "Adult/XXX" type back, so a reset still
                // hides that type.
                Filters.hiddenCats.clear(); Filters.hiddenRegions.clear(); Filters.hiddenQuality.clear(); Filters.keywords.clear(); Filters.hiddenTypes.clear()
                Filters.hiddenTypes.add("Adult/XXX")
                Filters.include = ""; Filters.exclude = ""; Filters.guideOnly = false; Filters.dedupe =
                false; Filters.bypass = false
                // Saves first, then reapplies filters and layout to Repo, so the reloaded guide
                // reflects the cleared state.
                Filters.save(); Repo.applyFilters(); Repo.applyLayout()
                return activity.reloadGuide("filters reset")
            }
            13 -> {
                return activity.startActivity(Intent(activity, SettingsHubActivity::class.java))
            }
            14 -> {
                // Recreates the activity instead of reloading the guide, so the crawl change takes
                // effect on the rebuilt screen.
                val crawl = !GuideExtras.crawlOn(activity)
                activity.getSharedPreferences("bookoo_free", MODE_PRIVATE).edit()
                    .putBoolean("gx_crawl", crawl).apply(); return activity.recreate()
            }
            15 -> {
                val saver = !GuideExtras.saverOn(activity)
                activity.getSharedPreferences("bookoo_free", MODE_PRIVATE).edit()
                    .putBoolean("gx_saver", saver).apply()
                // The toast reads the setting back through saverOn, not from the local variable,
                // so it shows what the getter now reports.
                return activity.shortToast("Screensaver ${if (GuideExtras.saverOn(activity)) "on" else "off"}")
            }
            16 -> {
                val audio = !Settings.previewAudio(activity)
                activity.getSharedPreferences("bookoo", MODE_PRIVATE).edit()
                    .putBoolean("pvAudio", audio).apply()
                return activity.shortToast("Preview audio ${if (Settings.previewAudio(activity)) "on" else "off"}")
            }
            17 -> {
                val cur = Settings.sleep(activity)
                // Steps to the next SLEEP entry and wraps after the last; if the stored value is
                // not in SLEEP, indexOf gives -1 and the first entry is chosen.
                val nxt = Settings.SLEEP[(Settings.SLEEP.indexOf(cur) + 1) % Settings.SLEEP.size]
                activity.getSharedPreferences("bookoo", MODE_PRIVATE).edit()
                    .putInt("sleep", nxt).apply()
                // Reads the value back so the toast matches the stored setting; 0 is shown as
                // "off".
                val now = Settings.sleep(activity)
                return activity.shortToast("Sleep timer default: ${if (now == 0) "off" else "$now min"}")
            }
            18 -> {
                val startLast = !Settings.startLast(activity)
                activity.getSharedPreferences("bookoo", MODE_PRIVATE).edit()
                    .putBoolean("startLast", startLast).apply()
                return activity.shortToast("Resume last channel ${if (Settings.startLast(activity)) "on" else "off"}")
            }
            19 -> {
                val rules = SmartRemind.rules(activity)
                // With no rules, shows a single informational entry whose action does nothing, and
                // stops there.
                if (rules.isEmpty()) {
                    Net.popup(
                        activity,
                        "Smart reminders",
                        listOf(
                            "None yet — set a reminder, then choose “every episode / every game”." to {}
                        )
                    )
                    return Unit
                }
                // Labels keep the order of rules, so GuideListPickListener can map a tapped index
                // back to the same rule.
                val labels = rules.map { r: SmartRemind.Rule ->
                    "${if (r.kind == "team") "🏟 Every ${r.label} game" else "📺 Every ${r.label}"}  (tap to stop)"
                }
                AppCompatAlertDialog.Builder(activity).setTitle("Smart reminders")
                    .setItems(
                        labels.toTypedArray<CharSequence>(),
                        GuideListPickListener(activity, rules)
                    )
                    .setNegativeButton("Close", null).show()
                return Unit
            }
            20 -> {
                // hide every channel whose dead count reached 3
                Repo.channels.filter { ch: Channel ->
                    val sid = ch.streamId
                    sid != null && activity.getSharedPreferences("bookoo_dead", MODE_PRIVATE).getInt(sid, 0) >= 3
                }.forEach {
                    Layout.hiddenCh.add(
                        Layout.key(it)
                    )
                }
                // After hiding, all dead counts are wiped, so the channels hidden here stay hidden
                // through Layout while counting starts again from zero.
                Layout.save(); activity.getSharedPreferences("bookoo_dead", MODE_PRIVATE).edit()
                .clear().apply(); Repo.applyLayout()
                return activity.reloadGuide("hide dead")
            }
            21 -> {
                Net.load(activity).clear(); activity.getSharedPreferences(
                    "bookoo",
                    MODE_PRIVATE
                ).edit().putString("recents", "").apply()
                return activity.shortToast("Recently watched cleared")
            }
            22 -> {
                AppCompatAlertDialog.Builder(activity).setTitle("Reset layout?")
                    .setMessage("Restores original order, groups and hidden items, and clears Favorites.")
                    .setPositiveButton(
                        "Reset",
                        GuideConfirmListener(activity, 2)
                    ).setNegativeButton(
                        "Cancel",
                        null
                    ).show()
                return Unit
            }
            23 -> {
                return activity.startActivity(
                    Intent(
                        activity,
                        GroupsActivity::class.java
                    ).putExtra("hub", true)
                )
            }
            24 -> {
                // Drops the loaded channel list and both lookup indexes and clears
                // MainActivity.autoDone before restarting. CLEAR_TASK with NEW_TASK removes the
                // whole back stack so MainActivity starts fresh.
                activity.preview.release(); Repo.channels = emptyList<Channel>()
                Repo.keyIdx = null; Repo.sidIdx = null; MainActivity.autoDone = false; activity.startActivity(
                    Intent(
                        activity,
                        MainActivity::class.java
                    ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                ); return activity.finish()
            }
            25 -> {
                return activity.shortToast("RenlaTor 1.12.0 • ${Repo.channels.size} channels loaded")
            }
            26 -> {
                // Flips the stored hideDead flag, defaulting to false when absent, and the reload
                // reason carries the value read back afterwards.
                val hideDead = !activity.getSharedPreferences("bookoo_free", MODE_PRIVATE)
                    .getBoolean("hideDead", false)
                activity.getSharedPreferences("bookoo_free", MODE_PRIVATE).edit()
                    .putBoolean("hideDead", hideDead).apply()
                Repo.applyLayout()
                return activity.reloadGuide("hideDead=" + activity.getSharedPreferences("bookoo_free", MODE_PRIVATE).getBoolean("hideDead", false))
            }
            27 -> {
                // Writes only the stored layout string and a version field. A null external files
                // directory falls back to internal storage, and any exception turns out into null,
                // which produces the "Backup failed" toast.
                val out = runCatching {
                    val f = java.io.File(
                        activity.getExternalFilesDir(null) ?: activity.filesDir,
                        "RenlaTor-backup.json"
                    )
                    f.writeText(
                        JSONObject()
                            .put(
                                "layout",
                                activity.getSharedPreferences("bookoo", MODE_PRIVATE).getString(
                                    "layout",
                                    ""
                                ) ?: ""
                            )
                            .put("ver", "1.12.0")
                            .toString()
                    ); f.absolutePath
                }.getOrNull()
                return activity.shortToast(if (out != null) "Saved: $out" else "Backup failed")
            }
        }
        // Restore path: reads the same file name from the same directory choice used by the backup
        // branch. A missing file, a blank layout, a layout that is not valid JSON, or any thrown
        // error all give false.
        val restored = runCatching {
            val f = java.io.File(
                activity.getExternalFilesDir(null) ?: activity.filesDir,
                "RenlaTor-backup.json"
            )
            if (!f.exists()) return@runCatching false
            val lay = JSONObject(f.readText()).optString("layout")
            // The layout is parsed before anything is written, so an unparseable backup leaves the
            // current layout untouched.
            if (lay.isBlank() || runCatching { JSONObject(lay) }.isFailure) return@runCatching false
            // apply() updates the in-memory preferences at once, so a read of "layout" right after
            // sees the restored string even before the disk write finishes.
            activity.getSharedPreferences("bookoo", MODE_PRIVATE).edit().putString("layout", lay)
                .apply(); Layout.reload(activity)
            true
        }.getOrDefault(false)
        activity.shortToast(if (restored) "Restored — restarting guide" else "No backup file found")
        // Only a successful restore reloads the guide. Every failure shows the same "No backup
        // file found" toast, even when the file exists but holds no usable layout.
        return if (restored) activity.reloadGuide("restore backup") else Unit
    }
}
