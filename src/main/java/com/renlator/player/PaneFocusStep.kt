/*
 * A callback that moves the active pane index down by one for classId 0 or up by one otherwise,
 * but only when multi is true; otherwise it does nothing.
 */
package com.renlator.player

class PaneFocusStep(
    private val multi: Boolean,
    private val activity: PlayerActivity,
    private val classId: Int
) : () -> Any?
{
    override fun invoke(): Any?
    {
        when (classId)
        {
            0 ->
            {
                if (multi) activity.setActive(activity.active - 1)
                return kotlin.Unit
            }

            else ->
            {
                if (multi) activity.setActive(activity.active + 1)
                return kotlin.Unit
            }
        }
    }
}
