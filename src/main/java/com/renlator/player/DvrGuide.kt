package com.renlator.player

import android.content.Context

/** Guide lookups by channel name. */
class DvrGuide private constructor() {
    /** The programme airing at now on the channel named name, or null. */
    fun current(name: String, now: Long): Programme? {
        val ch = Repo.channels.firstOrNull { it.name == name } ?: return null
        return Repo.programmesFor(ch).firstOrNull { it.start <= now && now < it.stop }
    }

    companion object {
        private val one = DvrGuide()
        fun get(ctx: Context): DvrGuide = one
    }
}
