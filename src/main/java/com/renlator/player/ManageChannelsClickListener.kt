/*
 * Handles a click on a manage-channels row: it selects that row, flips grab mode, and redraws the
 * list through manageChannelsRender with the shared sel and grab holders. Clicking one row twice
 * turns grab on, then off.
 */
package com.renlator.player

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

class ManageChannelsClickListener(private val sel: Ref.IntRef, private val index: Int, private val grab: Ref.BooleanRef, private val rowsBox: LinearLayout, private val list: List<*>, private val scroll: ScrollView, private val hid: MutableSet<String>, private val activity: GuideActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        sel.element = index
        grab.element = !grab.element
        GuideActivity.manageChannelsRender(rowsBox, list as ArrayList<Channel>, scroll, hid, activity, grab, sel)
    }
}
