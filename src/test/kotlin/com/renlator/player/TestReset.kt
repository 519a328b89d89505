/*
 * Closes the activities the last test left open and puts the app's singleton objects back to their
 * starting values, writing private fields through reflection. Closing comes first, then a wait of
 * up to 5 s for other threads still running app code, a guide-generation bump and a looper drain,
 * so late callbacks land before the fields are cleared rather than after. The callback that
 * records activities is registered during the reset, so only activities created after a first
 * reset are tracked and closed.
 */
package com.renlator.player

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Objects outlive test classes in the sandbox: back to a fresh process (private fields by reflection). */
object TestReset {
    /**
     * A thread counts as busy when it is not the caller, not named "bk-local", and has a frame
     * from the app package on its stack.
     */
    private fun busy() = Thread.getAllStackTraces().filter { (t, st) -> t !== Thread.currentThread() && t.name != "bk-local" &&
        st.any { it.className.startsWith("com.renlator.player.") } }.keys
    /**
     * Wrapped so that an exception thrown by a posted task doesn't stop the reset.
     */
    private fun idle() = runCatching { shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Takes a Class or an object instance and opens its declared field; set writes it with a null
     * receiver, as the static fields behind Kotlin object properties require.
     */
    private fun f(c: Any, n: String) = (c as? Class<*> ?: c.javaClass).getDeclaredField(n).apply { isAccessible = true }
    private fun set(c: Any, vararg nv: Pair<String, Any?>) = nv.forEach { (n, v) -> f(c, n).set(null, v) }
    /**
     * Empties the map in place instead of replacing it.
     */
    private fun clear(c: Any, n: String) = (f(c, n).get(null) as MutableMap<*, *>).clear()

    /** The activities that the last test left open: destroyed before the next one, and their players released with them. */
    private val open = LinkedHashSet<Activity>()
    private val track = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(a: Activity, b: Bundle?) { open += a }
        override fun onActivityDestroyed(a: Activity) { open -= a }
        override fun onActivityStarted(a: Activity) {}
        override fun onActivityResumed(a: Activity) {}
        override fun onActivityPaused(a: Activity) {}
        override fun onActivityStopped(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
    }

    /**
     * Pauses only if resumed and stops only if started, then always destroys, going through
     * Instrumentation so lifecycle callbacks, track included, fire.
     */
    private fun close(a: Activity) {
        val i = InstrumentationRegistry.getInstrumentation()
        val s = (a as LifecycleOwner).lifecycle.currentState
        if (s.isAtLeast(Lifecycle.State.RESUMED)) i.callActivityOnPause(a)
        if (s.isAtLeast(Lifecycle.State.STARTED)) i.callActivityOnStop(a)
        i.callActivityOnDestroy(a)
    }

    fun run() {
        // Newest first, iterating a copy because each destroy removes the activity from open; a
        // failure is printed and the next activity is still closed.
        open.toList().reversed().forEach { runCatching { close(it) }.onFailure { e -> println("close $it: $e") } }
        open.clear()
        val until = System.currentTimeMillis() + 5_000
        while (busy().isNotEmpty()) {
            if (System.currentTimeMillis() > until) { println("still busy: ${busy()}"); break }
            idle(); Thread.sleep(20)
        }
        // stale guide loads drop their chunks; old posts run now, not in the test
        Loader.guideGen.incrementAndGet(); Repo.xmltvLoading = false
        idle()
        val app = RuntimeEnvironment.getApplication()
        app.registerActivityLifecycleCallbacks(track)
        Repo.clearGuide(); Repo.lastPlayed = null
        Layout.init(app); Layout.ctx = null
        Filters.init(app); set(Filters, "ctx" to null)
        Repo.all = listOf(); Repo.applyFilters()
        Bkx.active = false; Bkx.drop.clear(); Bkx.dropGroups.clear()
        UserSources.cached = listOf(); UserSources.Failures.why.clear()
        set(UserSources, "items" to listOf<Any>(), "mixCh" to listOf<Any>(), "sig" to null, "merged" to listOf<Any>())
        Net.play = null; Net.streamId = null; Net.query = null; Net.load(app); set(Net, "profile" to Profile.TOUCH)
        Loader.channelsListener = null; Loader.epgListener = null; GuideNewsRefresh.news = null
        Ideas.app = null; set(Ideas, "ordersRead" to null, "listsRead" to null)
        Retro.app = null; Retro.warmAsked = false; set(Retro, "lineups" to null); clear(Retro, "built")
        GuideExtras.news = listOf(); GuideExtras.step = 0
        set(Social, "app" to null); set(Pro, "signed" to false, "paid" to false, "itemId" to null)
        ProSources.cache = listOf(); ProSources.autoGroup.clear(); ProSources.provGroup.clear()
        LocalNews.idx = 0; set(LocalNews, "idxRead" to false, "list" to null)
        set(ChannelsProvider::class.java, "cache" to null, "cacheSrc" to null)
        Stats.hooked = false; Stats.cur = null; Stats.since = 0
        YtChannels.liveCache.clear(); YtChannels.live.clear(); clear(YtChannels, "uploads")
        Meta.cache.clear(); Remote.room = null; Playback.last = 0; PlaybackSession.label = ""
        MainActivity.autoDone = false; MovieOffer.offered.clear(); MovieOffer.guideReady = false
        runCatching { PlayerHandoff.expire.run() }
        // Drops intents started during cleanup, so a test's first next() sees only its own
        // launches.
        shadowOf(app).clearNextStartedActivities()
    }
}
