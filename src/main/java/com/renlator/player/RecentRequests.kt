package com.renlator.player

object RecentRequests {
    /** One key per channel: its stream id, or its URL when it has none. */
    fun key(ch: Channel): String = ch.streamId ?: ch.url
}
