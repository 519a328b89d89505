package com.renlator.player

import android.content.Context
import android.util.Log

/** Official live YouTube streams that may be offered as channels ("yt:live:ID"). */
object OfficialLive {
    class Entry(val name: String, val channelId: String, val logo: String?, val group: String, val key: String)
    val LIST: List<Entry> = emptyList()
}

/** Background refresh of the lineup's web channels: live ids, uploads, live streams on uploads channels, Local News stations. */
object WebChannels {
    fun check(ctx: Context) {
        if (Retro.app == null) Retro.app = ctx.applicationContext
        var n = 0
        for (c in Repo.all) {
            if (!YtChannels.isYt(c)) continue
            // Read ahead off the main thread: YtView asks for the stations on it.
            if (LocalNews.isLocal(c)) { LocalNews.stations(ctx); n++; continue }
            val liveId = YtChannels.liveId(c)
            if (liveId != null) { YtChannels.fetchLiveId(liveId); n++; continue }
            val s = YtChannels.source(c) ?: continue
            YtChannels.videos(s)
            if (!s.key.startsWith("ch:")) continue
            val vid = YtChannels.fetchLiveId(s.id)
            if (vid != null) YtChannels.live[s.key] = YtVideo(0, vid, c.name, null) else YtChannels.live.remove(s.key)
            n++
        }
        Log.i("BooKooWeb", "checked $n web channels")
    }
}
