/*
 * Handles a tap in the channel grid by handing the channel at the tapped position to the player,
 * then closing the grid activity.
 */
package com.renlator.player

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.GridView

/** Opens the clicked channel in the running player, or starts it through LoadingActivity. */
class NowGridItemClick(
    private val chs: List<Channel>,
    private val grid: GridView,
    private val activity: NowGridActivity
) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val channel = chs[position]
        val play = Net.play
        // With no player callback in Net.play, LoadingActivity gets the channel's streamId as
        // startupStreamId instead.
        if (play != null) {
            play(activity, channel)
            activity.finish()
        } else {
            activity.startActivity(Intent(activity, LoadingActivity::class.java).putExtra("startupStreamId", channel.streamId))
            activity.finish()
        }
    }
}
