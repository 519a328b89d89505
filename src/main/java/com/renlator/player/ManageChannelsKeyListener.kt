/*
 * Drives the manage-channels dialog from keys. Up and down call manageChannelsStep with -1 or 1.
 * Left and right hide or unhide the selected channel. Centre, enter and numpad enter flip grab
 * mode. Back and escape end the dialog through manageChannelsDone. The sel, grab and changed
 * holders and the hid set are shared by reference with the helpers they are passed to, so each key
 * acts on the state the previous action left.
 */
package com.renlator.player

import android.app.Dialog
import android.content.DialogInterface
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

class ManageChannelsKeyListener(private val grab: Ref.BooleanRef, private val sel: Ref.IntRef, private val list: List<*>, private val changed: Ref.BooleanRef, private val rowsBox: LinearLayout, private val scroll: ScrollView, private val hid: MutableSet<String>, private val activity: GuideActivity, private val dialog: Dialog, private val group: String, private val channel: Channel) : DialogInterface.OnKeyListener {
    // 19/20 move, 21/22 toggle hidden, 23/66/160 toggle grab, 4/111 close
    override fun onKey(di: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        // Only key-down acts; key-up and other actions skip to the last line.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    GuideActivity.manageChannelsStep(-1, rowsBox, scroll, activity, list as ArrayList<Channel>, hid, grab, changed, sel)
                    return true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    GuideActivity.manageChannelsStep(1, rowsBox, scroll, activity, list as ArrayList<Channel>, hid, grab, changed, sel)
                    return true
                }

                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val channels = list as ArrayList<Channel>
                    // Hidden state is keyed by Layout.key of the selected channel; sel must index
                    // into list or this throws.
                    val key = Layout.key(channels[sel.element])
                    // add returns false when the key is already present, so one call hides a shown
                    // channel and, through remove, unhides a hidden one.
                    if (!hid.add(key)) {
                        hid.remove(key)
                    }
                    // Records the edit so manageChannelsDone receives changed set.
                    changed.element = true
                    GuideActivity.manageChannelsRender(rowsBox, channels, scroll, hid, activity, grab, sel)
                    return true
                }

                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    grab.element = !grab.element
                    GuideActivity.manageChannelsRender(rowsBox, list as ArrayList<Channel>, scroll, hid, activity, grab, sel)
                    return true
                }

                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                    GuideActivity.manageChannelsDone(dialog, changed, group, list as ArrayList<Channel>, activity, hid, channel)
                    return true
                }

                KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    grab.element = !grab.element
                    GuideActivity.manageChannelsRender(rowsBox, list as ArrayList<Channel>, scroll, hid, activity, grab, sel)
                    return true
                }

                else -> return false
            }
        }
        // For non-down actions every key except back is reported as handled; back's key-up returns
        // false and is left to the dialog's own handling.
        return keyCode != KeyEvent.KEYCODE_BACK
    }
}
