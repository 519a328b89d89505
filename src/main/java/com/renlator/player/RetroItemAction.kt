package com.renlator.player

import android.widget.EditText

/**
 * Runs an action on a retro item: classId 0 plays it, any other id adds it to a named list.
 */
class RetroItemAction(
    private val activity: GuideActivity,
    private val item: RetroItem,
    private val classId: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when(classId) {
            0 -> {
        // Release the preview player before the full-screen player opens.
        activity.preview.release()
        Net.play(activity, item)
            }
            else -> {
        // Pick an existing list or create a new one, then add the item to it.
        val names = Ideas.lists.keys.toList()
        Ideas.dlg(activity)
            .setTitle("Add \u201C${item.title}\u201D to\u2026")
            .setItems((names + "\u2795 New list\u2026").toTypedArray()) { _, which ->
                if (which == names.size) {
                    val input = EditText(activity)
                    Ideas.dlg(activity).setTitle("New list name")
                        .setView(input)
                        .setPositiveButton("Create") { _, _ ->
                            val name = input.text.toString().trim()
                            // A blank name does nothing. An existing name adds the item to that
                            // list, unless its id is already there.
                            if (name.isNotEmpty()) {
                                val created = Ideas.lists.getOrPut(name) { mutableListOf() }
                                if (created.any { it.id == item.id }) { activity.shortToast("Already in \u201C$name\u201D"); return@setPositiveButton }
                                created += item; Ideas.saveLists(); activity.shortToast("Added to \u201C$name\u201D")
                            }
                        }
                        .setNegativeButton("Cancel", null).show()
                    return@setItems
                }
                val target = names[which]
                val dest = Ideas.lists.getOrPut(target) { mutableListOf() }
                // An item whose id is already in the list is not added again.
                if (dest.any { it.id == item.id }) { activity.shortToast("Already in \u201C$target\u201D"); return@setItems }
                dest += item; Ideas.saveLists(); activity.shortToast("Added to \u201C$target\u201D")
            }.show()
            }
        }
        return Unit
    }
}
