/*
 * Casts an up or down vote on a title for a channel and shows the outcome as a toast. A classId of
 * 0 votes +1 and any other value votes -1. A result other than the vote sent is reported as
 * removed.
 */
package com.renlator.player

class ChannelVoteAction(
    private val activity: GuideActivity,
    private val channel: Channel,
    private val title: String,
    private val classId: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when(classId) {
            0 -> {
        val result = Net.vote(activity, channel, title, +1)
        activity.shortToast(
            if (result == 1) "\uD83D\uDC4D Thanks! More shows like this will be added to ${channelDisplayName(channel.name)}."
            else "Vote removed.",
        )
            }
            else -> {
        val result = Net.vote(activity, channel, title, -1)
        activity.shortToast(
            if (result == -1) "\uD83D\uDC4E Got it. Less of this on ${channelDisplayName(channel.name)} from tomorrow."
            else "Vote removed.",
        )
            }
        }
        return Unit
    }
}
