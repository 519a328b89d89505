/*
 * Runs one of several guide actions for a channel, chosen by classId: a reorder and hide dialog
 * for the channel's group, an episode-order picker, hiding the channel and restarting the
 * activity, an options popup, playing, or opening the channel popup. The reorder dialog works on a
 * local copy of the group's channels and hidden keys. The local functions render, move and
 * toggleHidden change that copy and redraw it, while done writes it back to Layout, saves,
 * reapplies the layout in Repo and reloads the guide. Any classId not listed falls through to
 * playing the channel.
 */
package com.renlator.player

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class GuideChannelAction(
    private val activity: GuideActivity,
    private val channel: Channel,
    private val classId: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when(classId) {
            0 -> {
        // Builds the group's channels as they currently appear. A channel reassigned through
        // Layout.chGroup counts as part of its new group, so channels moved here join this list
        // and channels moved away drop out.
        val gname = channel.group
        val order = Layout.chOrder[gname] ?: emptyList()
        val items =
            Repo.all.map { ch ->
                val movedTo = Layout.chGroup[Layout.key(ch)]
                if (movedTo != null) {
                    ch.copy(group = movedTo)
                } else {
                    ch
                }
            }.filter { it.group == gname }.sortedBy {
                // channels missing from the saved order go to the end
                val pos = order.indexOf(Layout.key(it))
                // sortedBy is stable, so unordered channels keep their Repo order among
                // themselves. For example, saved order [b, a] over Repo order [a, b, c] gives b,
                // a, c.
                if (pos >= 0) pos else Int.MAX_VALUE
            }.toMutableList()

        // An empty group opens no dialog, and the action simply returns.
        if (items.isNotEmpty()) {
        // Working copy of which of this group's channels are hidden; Layout.hiddenCh stays
        // untouched until done runs.
        val hiddenKeys: MutableSet<String> =
            items.filter { Layout.hiddenCh.contains(Layout.key(it)) }.map { Layout.key(it) }.toMutableSet()
        // These mutable holders are shared by render, move, toggleHidden, done and the key
        // listener. They hold the focused index, whether the focused channel is picked up, and
        // whether anything needs saving.
        val focusIdx = Ref.IntRef()
        val start =
            items.indexOfFirst {
                Layout.key(it) == Layout.key(channel)
            }
        // Focus starts on the channel the action was opened for, or on the first row if that
        // channel's key is not in the list.
        focusIdx.element = if (start >= 0) start else 0
        val grabbing = Ref.BooleanRef()
        val changed = Ref.BooleanRef()

        val rows = LinearLayout(activity)
        rows.orientation = LinearLayout.VERTICAL
        val scroll = ScrollView(activity)
        scroll.addView(rows)
        val hint = Net.label(
            activity,
            "OK = pick up / drop   \u25b2\u25bc = move (or choose)   \u25b6 = hide / show   BACK = done",
            12f,
            Theme.tint(-7288071),
        )
        val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
        val bar = LinearLayout(activity)
        bar.gravity = Gravity.CENTER

        // Redraws the rows, marking the focused one and each channel's hidden state.
        fun render() {
            // Each call rebuilds every row from scratch, so the focus, grab and hidden markers
            // match the current state.
            rows.removeAllViews()
            items.forEachIndexed { i, ch ->
                val k = Layout.key(ch)
                val isHidden = hiddenKeys.contains(k)
                val isFocus = i == focusIdx.element
                val row = LinearLayout(activity)
                row.gravity = Gravity.CENTER_VERTICAL
                row.setPadding(Net.dp(activity, 6), Net.dp(activity, 2), Net.dp(activity, 6), Net.dp(activity, 2))
                if (isFocus) {
                    // The focused row's background depends on whether its channel is currently
                    // picked up.
                    row.setBackgroundColor(if (grabbing.element) Theme.tint(-11157712) else 0x33FFFFFF)
                }
                row.addView(
                    Net.label(activity, "${i + 1}. ${channelDisplayName(ch.name)}", 13f, Color.WHITE),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                )
                row.addView(
                    Net.label(activity, if (isHidden) "\u2610 Hidden" else "\u2611 Show", 11f, if (isHidden) Theme.tint(-55231) else Theme.tint(-11157712)),
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { marginStart = Net.dp(activity, 6) },
                )
                rows.addView(row)
            }
            // The scroll is posted so that it runs after the new rows are laid out and their top
            // positions are known.
            rows.post { rows.getChildAt(focusIdx.element)?.let { scroll.smoothScrollTo(0, it.top) } }
        }

        // Moves the focus; while a channel is picked up it travels with the focus.
        fun move(step: Int) {
            val to = focusIdx.element + step
            // A move past either end is ignored, and focus and order stay unchanged.
            if (to < 0 || to >= items.size) return
            if (grabbing.element) {
                // While grabbing, the channel swaps with its neighbour and focus follows it: from
                // [A, B, C] with focus 0, move(1) gives [B, A, C] with focus 1. Without grabbing,
                // only the focus moves and nothing is marked changed.
                java.util.Collections.swap(items, focusIdx.element, to)
                changed.element = true
            }
            focusIdx.element = to
            render()
        }

        fun toggleHidden() {
            val k = Layout.key(items[focusIdx.element])
            // Set.remove returns false when the key was absent, and the key is then added, so each
            // call flips the hidden state.
            if (!hiddenKeys.remove(k)) hiddenKeys.add(k)
            changed.element = true
            render()
        }

        fun done() {
            // The dialog closes on every path. Without changes nothing is written, so browsing or
            // toggling the grab leads to no save or reload.
            dialog.dismiss()
            if (!changed.element) return
            // The saved order is replaced with this group's full current order, so channels that
            // were missing from it are now recorded in place.
            Layout.chOrder[gname] = ArrayList(items.map { Layout.key(it) })
            items.forEach { ch ->
                val k = Layout.key(ch)
                // Only keys of channels in this group are touched, so the hidden state of other
                // groups is preserved.
                if (k in hiddenKeys) Layout.hiddenCh.add(k) else Layout.hiddenCh.remove(k)
            }
            Layout.save()
            // The layout is persisted first, then Repo recomputes from Layout, and the guide
            // reloads to show the result.
            Repo.applyLayout()
            activity.reloadGuide("reorder / hide $gname")
        }

        // These are focusable, clickable buttons that call the same functions as the matching keys
        // in the key listener.
        fun btn(label: String, action: () -> Unit): TextView =
            Net.label(activity, label, 14f, Color.WHITE).apply {
                isFocusable = true
                setPadding(Net.dp(activity, 12), Net.dp(activity, 6), Net.dp(activity, 12), Net.dp(activity, 6))
                setOnClickListener { action() }
            }

        bar.addView(btn("\u25b2 Up") { move(-1) })
        bar.addView(
            btn("\u25bc Down") { move(1) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { marginStart = Net.dp(activity, 8) },
        )
        bar.addView(
            btn("\ud83d\udeab Hide/Show") { toggleHidden() },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { marginStart = Net.dp(activity, 8) },
        )
        bar.addView(
            btn("Done") { done() },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { marginStart = Net.dp(activity, 8) },
        )

        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(Net.dp(activity, 16), Net.dp(activity, 14), Net.dp(activity, 16), Net.dp(activity, 12))
        root.setBackgroundColor(-16445412)
        root.addView(Net.label(activity, "Reorder / hide \u2014 $gname", 18f, Color.WHITE))
        root.addView(
            hint,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = Net.dp(activity, 4) },
        )
        root.addView(
            scroll,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Net.dp(activity, 300)).apply {
                topMargin = Net.dp(activity, 8)
                bottomMargin = Net.dp(activity, 8)
            },
        )
        root.addView(bar)
        dialog.setContentView(root)
        // Only key-down events are handled, so each press acts once. Returning true consumes the
        // key, and BACK saves through done rather than just closing the dialog.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    // Picking up or dropping only changes the highlight; the order changes only
                    // through move.
                    grabbing.element = !grabbing.element
                    render()
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    move(-1)
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    move(1)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    toggleHidden()
                    true
                }
                KeyEvent.KEYCODE_BACK -> {
                    done()
                    true
                }
                else -> false
            }
        }
        // The rows are drawn before the dialog is shown, so it opens with content and focus in
        // place.
        render()
        dialog.show()
        // The width is 70% of the screen width, capped at 620 dp. For example, a 1920 px screen
        // wants 1344 px, and at density 2 the cap of 1240 px wins.
        dialog.window?.let { w ->
            val wanted = (activity.resources.displayMetrics.widthPixels * 0.7f).toInt()
            w.setLayout(minOf(wanted, Net.dp(activity, 620)), LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        }
            }
            1 -> {
        // The channel URL without the yt:retro- prefix is the key for this channel's saved episode
        // order.
        val sid = channel.url.removePrefix("yt:retro-")
        val current = Ideas.orders[sid] ?: ""
        // When there is no saved order, or the saved one is not among the ORDER_NAMES keys, the
        // first option is preselected.
        val keys = Ideas.ORDER_NAMES.keys.toList()
        Ideas.dlg(activity)
            .setTitle("Episode order on ${channelDisplayName(channel.name)}")
            .setSingleChoiceItems(
                Ideas.ORDER_NAMES.values.toTypedArray(),
                keys.indexOf(current).let { if (it >= 0) it else 0 },
            ) { d, which ->
                val picked = keys[which]
                // The pick is saved at once, and the channel popup is reopened.
                d.dismiss()
                Ideas.orders[sid] = picked
                Ideas.saveOrders()
                activity.chPopup(channel)
            }.show()
            }
            2 -> {
        val here = activity.guideRows.indexOf(channel)
        // Focus afterwards goes to the row below the hidden one, or to the row above when it was
        // the last row.
        val alt = activity.guideRows.getOrNull(here + 1) ?: activity.guideRows.getOrNull(here - 1)
        val k = Layout.key(channel)

        // Hiding a channel also removes it from favourites.
        Layout.hiddenCh.add(k)
        Layout.favs.remove(k)
        Layout.save()
        Repo.applyLayout()
        Log.i("BooKooGuide", "hid ${channelDisplayName(channel.name)}")

        // The neighbour's index is looked up in Repo.channels after applyLayout, so it reflects
        // the list without the hidden channel; it is -1 when there is no neighbour.
        val focusIdx = if (alt != null) Repo.channels.indexOf(alt) else -1
        // The activity restarts with a copy of its own intent plus focus and preview extras.
        // overridePendingTransition(0, 0) around both finish and start suppresses the transition
        // animations.
        val intent = Intent(activity.intent)
            .putExtra("focusIdx", focusIdx)
            .putExtra("resumePreview", true)
        // If the preview has a target, its stream id and the launcherGuide flag are passed to the
        // restarted activity.
        activity.preview.target?.let { keep ->
            intent.putExtra("startupStreamId", keep.streamId).putExtra("launcherGuide", true)
        }
        activity.finish()
        activity.overridePendingTransition(0, 0)
        activity.startActivity(intent)
        activity.overridePendingTransition(0, 0)
            }
            3 -> {
        // Pairs a menu label with the action that runs when the label is picked.
        fun plain(label: String, action: Any) = label to action

        val hidden = Layout.hiddenCh.size
        val hiddenGroups = Layout.hiddenGroups.size

        val adultHidden = "Adult/XXX" in Filters.hiddenTypes
        // takeIf turns an empty flagged list into null, so listOfNotNull drops the mass-hide entry
        // entirely.
        val deadCount = Net.list(activity).size.takeIf { it > 0 }
        // The hide-group entry is offered only for a non-blank group that is not the favourites
        // group.
        Net.popup(
            activity,
            "\u2699 Options & setup",
            listOfNotNull(
                deadCount?.let {
                    plain("\u26a0 Hide ${deadCount} channels that keep failing", AcctAction(activity, 20))
                },
                plain("\u26a0 Hide dead channels: ${if (activity.getSharedPreferences("bookoo_free", Activity.MODE_PRIVATE).getBoolean("hideDead", false)) "on" else "off"} (${Net.list(activity).size} flagged)", AcctAction(activity, 26)),
                plain("\uD83D\uDCBE Back up channel layout to a file", AcctAction(activity, 27)),
                plain("\uD83D\uDCE5 Restore channel layout from backup", AcctAction(activity, 28)),
                plain("\u267B Restore hidden channels & groups ($hidden channels, $hiddenGroups groups)", FilterMenuAction(activity, 1)),
                channel.group.takeIf { it.isNotBlank() && it != "\u2605 Favorites" }?.let { group ->
                    plain(
                        "\uD83D\uDE48 Hide group \u201C$group\u201D",
                        ChPopupAction(group, activity),
                    )
                },
                plain(
                    if (Filters.bypass) "\u23F8 Channel filters: paused (tap to re-apply)"
                    else "\u23F8 Channel filters: on, ${Filters.hiddenCount} hidden (tap to show all)",
                    FilterMenuAction(activity, 0),
                ),
                plain(
                    if (adultHidden) "\uD83D\uDD1E Adult channels: hidden" else "\uD83D\uDD1E Adult channels: shown",
                    AdultChannelsMenuAction(adultHidden, activity),
                ),
                plain("\u21BA Reset channel filters", AcctAction(activity, 12)),
                plain("\u2699 Settings", AcctAction(activity, 13)),
                plain("\uD83C\uDF26 Weather crawl: ${if (GuideExtras.crawlOn(activity)) "on" else "off"}", AcctAction(activity, 14)),
                plain("\uD83C\uDF19 Screensaver after 10 idle minutes: ${if (GuideExtras.saverOn(activity)) "on" else "off"}", AcctAction(activity, 15)),
                plain("\uD83D\uDD0A Preview audio: ${if (Settings.previewAudio(activity)) "on" else "off"}", AcctAction(activity, 16)),
                plain("\uD83D\uDE34 Sleep timer default: ${Settings.sleep(activity).let { if (it == 0) "off" else "$it min" }}", AcctAction(activity, 17)),
                plain("\u25B6 Resume last channel at start: ${if (Settings.startLast(activity)) "on" else "off"}", AcctAction(activity, 18)),
                plain("\uD83D\uDD14 Smart reminders (${SmartRemind.rules(activity).size} saved)", AcctAction(activity, 19)),
                plain("\uD83D\uDD58 Clear recently watched", AcctAction(activity, 21)),
                plain("\u21BA Reset channel layout (order, groups, hidden, favorites)", AcctAction(activity, 22)),
                plain("\uD83D\uDC41 Channels and groups\u2026", AcctAction(activity, 23)),
                plain("\u27F3 Reload channel lineup", AcctAction(activity, 24)),
                plain("\u2139 About BooKooTV", AcctAction(activity, 25)),
            ),
        )
            }
            4 -> {
        activity.play(channel)
            }
            5 -> {
        val now = System.currentTimeMillis()
        // The programme airing now has start <= now < stop. For example, with now = 1000, a
        // programme from 900 to 1000 is over and one from 1000 to 1100 is chosen. null is passed
        // when nothing is airing.
        val prog = Repo.programmesFor(channel).firstOrNull { it.start <= now && it.stop > now }
        activity.chPopup(channel, prog)
            }
            6 -> {
        activity.chPopup(channel, null)
            }
            7 -> {
        activity.chPopup(channel, null)
            }
            else -> {
        activity.play(channel)
            }
        }
        return Unit
    }
}
