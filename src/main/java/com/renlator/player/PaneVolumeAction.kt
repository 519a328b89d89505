/*
 * A callback that changes a pane's volume or mute state according to classId, then calls showVol.
 */
package com.renlator.player

class PaneVolumeAction(
    private val pane: PlayerActivity.Pane,
    private val classId: Int
) : () -> Any?
{
    override fun invoke(): Any?
    {
        when (classId)
        {
            0 ->
            {
                // The volume is capped at 100, so 95 becomes 100. Raising the volume also clears
                // mute.
                pane.volume = Math.min(100, pane.volume + 10)
                pane.muted = false
                pane.showVol()
                return kotlin.Unit
            }

            1 ->
            {
                // The volume is floored at 0, so 5 becomes 0. The mute flag is left unchanged.
                pane.volume = Math.max(0, pane.volume - 10)
                pane.showVol()
                return kotlin.Unit
            }

            else ->
            {
                // Any classId other than 0 and 1 toggles mute without touching the volume.
                pane.muted = !pane.muted
                pane.showVol()
                return kotlin.Unit
            }
        }
    }
}
