package com.renlator.player

/** Posted on GuideExtras.main; classId 2: the headlines changed, so the open guide re-reads GuideExtras.news. */
class GuideNewsRefresh(private val classId: Int) : Runnable {
    override fun run() {
        if (classId == 2) news?.invoke()
    }

    companion object {
        /** Set by the open guide: shows GuideExtras.news in its crawl. */
        @Volatile var news: (() -> Unit)? = null
    }
}
