/*
 * Acts on the positive answer of three guide dialogs, chosen by classId: it steps the genre
 * filter, unhides the Adult/XXX type, or wipes the saved channel layout.
 */
package com.renlator.player

import android.content.DialogInterface

class GuideConfirmListener(val activity: GuideActivity, val classId: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        when (classId) {
            0 -> {
                val list = activity.FILTERS
                // Adding the list size keeps the index in range; with 5 filters and i = 0, (5 +
                // -1) % 5 = 4.
                activity.genreFilter = (list.size + (i - 1)) % list.size
                activity.cycleFilter?.invoke()
            }
            1 -> {
                Filters.hiddenTypes.remove("Adult/XXX")
                Filters.save()
                // Filters are reapplied before the layout, then the guide reloads to show the
                // result.
                Repo.applyFilters()
                Repo.applyLayout()
                activity.reloadGuide("adult shown")
            }
            else -> {
                // Every layout collection is emptied before saving, so Repo rebuilds from
                // defaults.
                Layout.groupOrder.clear()
                Layout.hiddenGroups.clear()
                Layout.hiddenCh.clear()
                Layout.chGroup.clear()
                Layout.chOrder.clear()
                Layout.favs.clear()
                Layout.save()
                Repo.applyLayout()
                activity.reloadGuide("layout reset")
            }
        }
    }
}
