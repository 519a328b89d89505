package com.renlator.player

import android.widget.Toast

/** Per-pane menu actions; [classId] selects which action this instance runs. */
class PaneMenuAction(
    private val activity: PlayerActivity,
    private val paneIdx: Int,
    private val pane: PlayerActivity.Pane,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            2 -> {
                activity.setActive(paneIdx)
                val ch = Repo.guideRows.randomOrNull()
                if (ch != null) { pane.play(ch); activity.showTitle() }
            }
            1 -> {
                activity.setActive(paneIdx)
                val favs = Repo.guideRows.filter { Layout.favs.contains(Layout.key(it)) }
                // With no favorites, show a toast and return instead of an empty popup.
                if (favs.isEmpty()) {
                    Toast.makeText(activity, "No favorites yet. Mark channels as favorites in the guide.", Toast.LENGTH_SHORT).show(); return
                }
                Net.popup(activity, "★ Favorites", favs.map {
                    channelDisplayName(it.name) to { pane.play(it); activity.showTitle() }
                })
            }
            0 -> {
                activity.setActive(paneIdx)
                val yt = pane.yt
                val ch = yt.channel
                val retro = yt.active && ch != null && Retro.isRetro(ch) && yt.rIdx >= 0
                val lineup = if (retro && ch != null) Retro.lineup(ch) else null
                // An rIdx outside segs gives null, which leads to the toast below.
                val cur = if (lineup != null && yt.rIdx in lineup.segs.indices) lineup.segs[yt.rIdx] else null
                if (!yt.active || ch == null || !retro || lineup == null || cur == null)
                    Toast.makeText(activity, "Only on scheduled channels (Originals and your own sources)", Toast.LENGTH_SHORT).show()
                else {
                    // Jump to the start of the current block (skipping its ad slots).
                    var seg = yt.rIdx; var start = seg
                    // Walks back while segments share the current prog, so start ends at the
                    // earliest non-ad one. Example: segs 0 (ad), 1 and 2 of one prog with rIdx 2
                    // give start = 1. If every segment is an ad, start stays at rIdx.
                    while (seg >= 0 && lineup.segs[seg].prog == cur.prog) { if (!lineup.segs[seg].ad) start = seg; seg-- }
                    yt.loadSeg(start, 0)
                }
            }
        }
    }
}
