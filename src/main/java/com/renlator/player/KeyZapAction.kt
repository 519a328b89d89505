package com.renlator.player

class KeyZapAction(
    private val activity: com.renlator.player.PlayerActivity,
    private val event: android.view.KeyEvent,
    private val classId: Int
) : () -> Any?
{
    override fun invoke(): Any?
    {
        when (classId)
        {
            0 ->
            {
                // Id 0 zaps down and any other id up; keyWhy passes the triggering key event
                // along.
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
