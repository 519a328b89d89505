package com.renlator.player

import android.app.Dialog
import android.content.DialogInterface
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

class ManageChannelsKeyListener(private val grab: Ref.BooleanRef, private val sel: Ref.IntRef, private val list: List<*>, private val changed: Ref.BooleanRef, private val rowsBox: LinearLayout, private val scroll: ScrollView, private val hid: MutableSet<String>, private val activity: GuideActivity, private val dialog: Dialog, private val group: String, private val channel: Channel) : DialogInterface.OnKeyListener {
    // 19/20 move, 21/22 toggle hidden, 23/66/160 toggle grab, 4/111 close
    override fun onKey(di: DialogInterface, i: Int, event: KeyEvent): Boolean {
        // Only key-down runs an action, so holding a key repeats it while the key-up does nothing.
        if (event.action == 0) {
            when (i) {
                19 -> {
                    GuideActivity.`manageChannels$step`(-1, rowsBox, scroll, activity, list as ArrayList<com.renlator.player.Channel>, hid, grab, changed, sel)
                    return true
                }

                20 -> {
                    GuideActivity.`manageChannels$step`(1, rowsBox, scroll, activity, list as ArrayList<com.renlator.player.Channel>, hid, grab, changed, sel)
                    return true
                }

                21, 22 -> {
                    val list2 = list as ArrayList<com.renlator.player.Channel>
                    // sel.element must be a valid index into list, or this lookup throws.
                    val key = Layout.key(list2[sel.element])
                    // add returns false when the key is already present, so this pair toggles the
                    // hidden state.
                    if (!hid.add(key)) {
                        hid.remove(key)
                    }
                    // Marks the list as modified for the close handler, which receives changed.
                    changed.element = true
                    GuideActivity.`manageChannels$render`(rowsBox, list2, scroll, hid, activity, grab, sel)
                    return true
                }

                23, 66 -> {
                    grab.element = !grab.element
                    GuideActivity.`manageChannels$render`(rowsBox, list as ArrayList<com.renlator.player.Channel>, scroll, hid, activity, grab, sel)
                    return true
                }

                4, 111 -> {
                    GuideActivity.`manageChannels$done`(dialog, changed, group, list as ArrayList<com.renlator.player.Channel>, activity, hid, channel)
                    return true
                }

                // Numpad Enter does the same as the centre and Enter keys.
                160 -> {
                    grab.element = !grab.element
                    GuideActivity.`manageChannels$render`(rowsBox, list as ArrayList<com.renlator.player.Channel>, scroll, hid, activity, grab, sel)
                    return true
                }

                else -> return false
            }
        }
        // Non-down events are consumed for every key except Back.
        return i != 4
    }
}
