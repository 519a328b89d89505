/*
 * A no-argument callback that calls activity.zap with -1 when classId is 0 and with +1 for any
 * other classId, passing along keyWhy's result for the key event.
 */
package com.renlator.player

import android.view.KeyEvent

class KeyZapAction(
    private val activity: PlayerActivity,
    private val event: KeyEvent,
    private val classId: Int
) : () -> Any?
{
    override fun invoke(): Any?
    {
        when (classId)
        {
            0 ->
            {
                activity.zap(-1, activity.keyWhy(event))
                return kotlin.Unit
            }

            else ->
            {
                activity.zap(1, activity.keyWhy(event))
                return kotlin.Unit
            }
        }
    }
}
