package com.renlator.player

/** Options menu: classId 0 pauses or re-applies the channel filters, 1 restores hidden channels and groups. */
class FilterMenuAction(private val activity: GuideActivity, private val classId: Int) : () -> Any? {
    override fun invoke(): Any? {
        if (classId == 0) {
            Filters.bypass = !Filters.bypass
            Filters.save()
            Repo.applyFilters()
            Repo.applyLayout()
            return activity.reloadGuide(if (Filters.bypass) "filters paused" else "filters on")
        }
        Layout.hiddenCh.clear()
        Layout.hiddenGroups.clear()
        Layout.save()
        Repo.applyLayout()
        activity.shortToast("Hidden channels and groups restored")
        return activity.reloadGuide("restore hidden")
    }
}
