package com.renlator.player

import android.widget.Toast

/** Per-pane menu actions; [classId] selects which action this instance runs. */
class PaneMenuAction(
    private val activity: PlayerActivity,
    private val i: Int,
    private val pane: PlayerActivity.Pane,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            2 -> {
                activity.setActive(i)
                val ch = Repo.guideRows.randomOrNull()
                if (ch != null) { pane.play(ch); activity.showTitle() }
            }
            1 -> {
                activity.setActive(i)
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
                activity.setActive(i)
                val yt = pane.yt
                val ch = yt.channel
                val retro = yt.active && ch != null && Retro.isRetro(ch) && yt.rIdx >= 0
                val L = if (retro && ch != null) Retro.lineup(ch) else null
                // An rIdx outside segs gives null, which leads to the toast below.
                val cur = if (L != null && yt.rIdx in L.segs.indices) L.segs[yt.rIdx] else null
                if (!yt.active || ch == null || !retro || L == null || cur == null)
                    Toast.makeText(activity, "Only on scheduled channels (Originals and your own sources)", Toast.LENGTH_SHORT).show()
                else {
                    // Jump to the start of the current block (skipping its ad slots).
                    var s0 = yt.rIdx; var b = s0
                    // Walks back while segments share the current prog, so b ends at the earliest
                    // non-ad one. Example: segs 0 (ad), 1 and 2 of one prog with rIdx 2 give b =
                    // 1. If every segment is an ad, b stays at rIdx.
                    while (s0 >= 0 && L.segs[s0].prog == cur.prog) { if (!L.segs[s0].ad) b = s0; s0-- }
                    yt.loadSeg(b, 0)
                }
            }
        }
    }
}
