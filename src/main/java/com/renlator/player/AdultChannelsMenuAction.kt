package com.renlator.player

import androidx.appcompat.app.AlertDialog

/** Options menu: shows adult channels after a confirmation when they are hidden, else hides them. */
class AdultChannelsMenuAction(private val hidden: Boolean, private val activity: GuideActivity) : () -> Any? {
    override fun invoke(): Any? {
        if (hidden) {
            AlertDialog.Builder(activity).setTitle("Show adult channels?")
                .setPositiveButton("Show", GuideConfirmListener(activity, 1))
                .setNegativeButton("Cancel", null).show()
            return Unit
        }
        Filters.hiddenTypes.add("Adult/XXX")
        Filters.save()
        Repo.applyFilters()
        Repo.applyLayout()
        return activity.reloadGuide("adult hidden")
    }
}
