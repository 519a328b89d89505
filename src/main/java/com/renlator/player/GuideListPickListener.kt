/*
 * Handles a pick from one of two guide list dialogs, and the public constructor used decides
 * which. The ArrayList form opens the picked channel in the player; the List form deletes the
 * picked reminder rule.
 */
package com.renlator.player

import android.content.DialogInterface
import android.content.Intent

class GuideListPickListener private constructor(
    private val classId: Int,
    val items: List<*>,
    val activity: GuideActivity
) : DialogInterface.OnClickListener {

    constructor(activity: GuideActivity, list: List<*>) : this(1, list, activity)

    constructor(arrayList: ArrayList<*>, activity: GuideActivity) : this(0, arrayList, activity)

    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        when (classId) {
            0 -> {
                val ch = items[i] as Channel
                // The guide's preview player is released before full playback starts.
                activity.preview.release()
                // idx is the channel's position in Repo.channels, or -1 if it is absent; the
                // stream id and group are sent along with it.
                val intent = Intent(activity, PlayerActivity::class.java).putExtra("idx", Repo.channels.indexOf(ch)).putExtra("sid", ch.streamId).putExtra("group", ch.group)
                activity.startActivity(intent)
            }
            else -> {
                val selected = items[i] as SmartRemind.Rule
                // Keep every rule except the one with the selected kind and key
                val kept = ArrayList<SmartRemind.Rule>()
                for (rule in SmartRemind.rules(activity)) {
                    if (rule.kind == selected.kind && rule.key == selected.key) {
                        continue
                    }
                    kept.add(rule)
                }
                // Saving the filtered list drops every rule that matches both kind and key,
                // duplicates included.
                SmartRemind.saveRules(activity, kept)
                activity.shortToast("Stopped: " + selected.label)
            }
        }
    }
}
