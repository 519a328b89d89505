/*
 * Routes a click by classId: ids 0 to 3 send the payload, as a Channel, to GuideActivity.guideOk,
 * and any other id treats it as a PlayerActivity pane. The activity and payload must match the
 * branch, or the casts throw ClassCastException.
 */
package com.renlator.player

import android.view.View
import androidx.appcompat.app.AppCompatActivity

class GuideClickListener(private val activity: AppCompatActivity, private val payload: Any?, private val classId: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (classId) {
            0, 1, 2, 3 -> {
                (activity as GuideActivity).guideOk(payload as Channel)
                return
            }

            else -> {
                val playerActivity = activity as PlayerActivity
                val pane = payload as PlayerActivity.Pane
                // With a single pane the click does nothing; otherwise the pane's position in
                // panes becomes the active index.
                if (playerActivity.panes.size > 1) {
                    playerActivity.setActive(playerActivity.panes.indexOf(pane))
                    return
                }
                return
            }
        }
    }
}
