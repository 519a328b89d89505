/*
 * Builds one TextView row per channel in the guide's list and colours the row for cur with the
 * accent colour. Each row also looks up its channel's programmes and shows the one airing at
 * nowMs.
 */
package com.renlator.player

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/** Mini guide rows: number, channel name and the programme airing at [nowMs]. */
internal class MiniGuideAdapter(
    private val guide: MiniGuide,
    private val cur: Channel?,
    private val nowMs: Long
) : BaseAdapter() {
    override fun getCount() = guide.list.size
    override fun getItem(position: Int): Any = guide.list[position]
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled view that is not a TextView is ignored and a new padded label is built
        // instead.
        val tv = (convertView as? TextView) ?: Net.label(guide.a, "", 15f, Color.WHITE).apply {
            setPadding(Net.dp(guide.a, 14), Net.dp(guide.a, 8), Net.dp(guide.a, 14), Net.dp(guide.a, 8))
        }
        val ch = guide.list[position]
        // Guide lookup failures just leave the row without a "now" line.
        val nowProg = runCatching {
            // Start is inclusive and stop exclusive, so at a shared boundary the programme that is
            // starting wins; the first match in Repo's order is taken.
            Repo.programmesFor(ch).firstOrNull { it.start <= nowMs && nowMs < it.stop }
        }.getOrNull()
        val name = channelDisplayName(ch.name)
        val line2 = if (nowProg != null)
            "\n      ${nowProg.title}  ·  ${guide.hm.format(nowProg.start)}–${guide.hm.format(nowProg.stop)}"
        else ""
        // Row numbers are 1-based, so position 0 shows as "1   name".
        tv.text = "${position + 1}   $name$line2"
        tv.setTextColor(if (ch == cur) Net.ACCENT else Color.WHITE)
        return tv
    }
}
