/*
 * Performs one of two actions on a label from a guide pop-up. The public constructor's argument
 * order fixes which one: activity then label follows or unfollows a title; label then activity
 * hides the channel group with that name.
 */
package com.renlator.player

// classId 0 follows or unfollows a title, 1 hides a channel group.
class ChPopupAction private constructor(
    private val activity: GuideActivity,
    private val label: String,
    private val classId: Int,
) : () -> Any? {

    /**
     * Activity-first order selects mode 0, toggling follow for the label.
     */
    constructor(activity: GuideActivity, label: String) : this(activity, label, 0)

    /**
     * Label-first order selects mode 1, hiding the group; both constructors share the same types,
     * so swapping arguments changes the action.
     */
    constructor(label: String, activity: GuideActivity) : this(activity, label, 1)

    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                val on = Ideas.toggleFollow(activity, label)
                val message = if (on) "Following $label. A pop-up comes up when it's on soon." else "Unfollowed $label"
                return activity.shortToast(message)
            }
            else -> {
            // Adding to a set makes hiding an already hidden group harmless. The layout is saved
            // and reapplied before the guide reloads.
            Layout.hiddenGroups.add(label)
            Layout.save()
            Repo.applyLayout()
            return activity.reloadGuide("hide group $label")
            }
        }
    }
}
