package com.renlator.player

import android.content.Context
import android.util.Log
import org.json.JSONObject

/** Background actions selected by classId. All but the presence save swallow their own errors. */
internal class BackgroundJob(private val context: Context, private val classId: Int) : Runnable {
    override fun run() {
        when (classId) {
            0 -> try {
                ProClient.push(context)
            } catch (_: Throwable) {}
            1 -> try { // живые заголовки для главной
                val items = UserSources.headlines(context)
                // An empty fetch still clears news that was shown before. The post is skipped only
                // when both lists are empty.
                if (items.isNotEmpty() || GuideExtras.news.isNotEmpty()) {
                    GuideExtras.news = items
                    GuideExtras.main.post(GuideNewsRefresh(2)) // перечитать GuideExtras.news
                }
            } catch (_: Throwable) {}
            2 -> try { // фоновая перепроверка Pro
                // This is read before the refresh so that a change in Pro access can be detected.
                val was = Pro.unlocked(context)
                if (Net.refresh(context)) {
                    val now = Pro.unlocked(context)
                    if (now != was) {
                        // Доступ сменился → сверить user-источники.
                        UserSources.refresh(context)
                    }
                }
            } catch (_: Throwable) {}
            3 -> { // прогрев Retro; время пишется в лог
                    val t = System.currentTimeMillis()
                    try { Retro.init(context) } catch (e: Throwable) { Log.w("BooKooRetro", "warm: ${e.message}") }
                    // The elapsed time is logged even when init failed.
                    Log.i("BooKooRetro", "warm done in ${System.currentTimeMillis() - t} ms")
                    // Notify the guide's EPG listener, if set, on the main thread.
                    Loader.epgListener?.also { listener -> Loader.main.post { listener() } }
                }
            // This branch has no try, so a failure in the save reaches the thread running this
            // Runnable.
            4 -> {
                // Онлайн-присутствие: одна запись на устройство (id = cid).
                val payload = JSONObject()
                    .put("dataCollectionId", "BktvPresence")
                    .put("dataItem", JSONObject().put("id", Social.cid(context))
                        .put("data", JSONObject().put("cid", Social.cid(context))
                            .put("name", Social.name(context)).put("room", "app")
                            .put("watching", Social.nowSid).put("watchingName", Social.nowName)))
                Social.call("items/save", payload)
            }
            5 -> {
                try { Loader.load(context, false) } catch (_: Throwable) {}
            }
            6 -> {
                // Same call as classId 5.
                try { Loader.load(context, false) } catch (_: Throwable) {}
            }
            7 -> try {
                WebChannels.check(context)
            } catch (e: Throwable) { Log.w("BooKooWeb", "check: ${e.message}") }
            else -> { // проверка плагинов
                try { Bkx.checkPlugins(context) } catch (_: Throwable) {}
            }
        }
    }
}
