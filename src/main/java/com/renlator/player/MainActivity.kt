package com.renlator.player

import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    var errorBox: LinearLayout? = null
    var splash: SplashBrand? = null   // branded intro
    var cover: FrameLayout? = null    // full-screen splash host
    var resumes = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hardware volume keys control media volume for the whole app.
        volumeControlStream = AudioManager.STREAM_MUSIC
        // Refresh a signed-in account session in the background.
        val appContext = applicationContext
        val refresh = appContext.getSharedPreferences("bookoo_free", MODE_PRIVATE)
            .getString("acct_refresh", "") ?: ""
        if (Pro.signedIn(appContext) && refresh.isNotEmpty()) {
            Thread({ Pro.refresh(refresh, appContext) {} }, "bk-account").start()
        }
        // A launcher start re-arms the one-shot auto start; any incoming
        // deep link is remembered for autoStart.
        if (savedInstanceState == null) {
            val startup = intent?.action == Intent.ACTION_MAIN
            if (startup) autoDone = false
            Net.take(getIntent())
        }
        onBackPressedDispatcher.addCallback(this, PageBackCallback(this))
        // Fresh creation that has not auto-started yet.
        val first = savedInstanceState == null && !autoDone
        // Full-screen black host for the intro.
        val cover = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            isClickable = true
            fitsSystemWindows = false
        }.also { this.cover = it }
        // Safe start: the flag stays armed when the previous launch never finished.
        val safeArmed = first && getSharedPreferences("bookoo", MODE_PRIVATE)
            .getBoolean("safeStartupArmed", false)
        if (first) {
            val previousFailed = getSharedPreferences("bookoo", MODE_PRIVATE)
                .getBoolean("safeStartupArmed", false)
            // The count grows only across consecutive unfinished launches: a stored "2" becomes 3,
            // an empty or non-numeric value counts as 0, becoming 1. Without a leftover flag it
            // resets to 0.
            val failures = if (previousFailed) {
                ((getSharedPreferences("bookoo", MODE_PRIVATE).getString("safeStartupFails", "") ?: "")
                    .toIntOrNull() ?: 0) + 1
            } else 0
            // Armed on every fresh start; the flag stays set if this launch dies before it is
            // cleared.
            getSharedPreferences("bookoo", MODE_PRIVATE).edit()
                .putBoolean("safeStartupArmed", true)
                .putString("safeStartupFails", failures.toString())
                .apply()
            Log.i("BooKooSafe", "startup armed previousFailed=$previousFailed fails=$failures")
        }
        if (!autoDone && !safeArmed) {
            try {
                enterImmersiveIntro()
                // Branded intro, running while the channels load.
                val brand = SplashBrand(this)
                splash = brand
                brand.attach(cover, first)
            } catch (t: Throwable) {
                // A failing intro must never take the whole app down with it —
                // skip the intro and continue to the channel load.
                Log.e("BooKooSplash", "intro setup failed, skipping: $t", t)
                // splash is assigned before attach, so an intro that failed part way is released too.
                try { splash?.release() } catch (_: Throwable) {}
                splash = null
                // enterImmersiveIntro may already have changed the window before the failure, so
                // undo it here.
                exitImmersiveIntro()
            }
        } else {
            // Solid black fallback for the normal auto-resume path or when
            // Safe Start explicitly suppresses the decorative intro.
            if (safeArmed) Log.w("BooKooSafe", "safe start: previous launch did not finish — intro skipped")
            cover.removeAllViews()
            cover.setBackgroundColor(Color.BLACK)
            val boot = Brand3DTextView(this).apply {
                contentDescription = "RenlaTor loading"
                setShinePos(0.42f)
            }
            cover.addView(boot, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        }
        setContentView(cover)
        // first and safeArmed were already computed from the earlier value, so this reset only
        // affects the autoStart call below.
        if (savedInstanceState == null) autoDone = false
        // Channels already in memory skip the network load; filters are re-applied and the start
        // is handed off directly.
        if (Repo.channels.isEmpty()) load() else { Layout.init(this); Filters.init(this); Repo.applyFilters(); Net.load(this); autoStart("create") }
    }

    fun enterImmersiveIntro() {
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            // Display-cutout mode needs API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val attributes = window.attributes
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window.attributes = attributes
            }
            // Black system bars through the intro match the black cover.
            window.statusBarColor = Color.BLACK
            window.navigationBarColor = Color.BLACK
            // Sticky immersive mode lets a swipe show the bars briefly without leaving full
            // screen.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        } catch (e: Exception) { Log.w("BooKooSplash", "immersive enter failed: ${e.message}") }
    }

    fun exitImmersiveIntro() {
        try {
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            // SYSTEM_UI_FLAG_VISIBLE (0) clears every system UI flag set in enterImmersiveIntro.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        } catch (e: Exception) { Log.w("BooKooSplash", "immersive exit failed: ${e.message}") }
    }

    override fun onDestroy() { splash?.release(); splash = null; super.onDestroy() }

    fun load() {
        // Remove the error box from the cover before reloading.
        errorBox?.let { cover?.removeView(it) }
        errorBox = null
        lifecycleScope.launch {
            loadChannels(this@MainActivity)
        }
    }

    fun autoStart(from: String) {
        val done = autoDone
        val setting = Settings.startLast(this)
        Log.i("BooKooAuto", "check from=$from done=$done setting=$setting channels=${Repo.channels.size} shown=${Repo.shown.size} finishing=$isFinishing")
        if (isFinishing) return
        if (Repo.channels.isEmpty()) return

        // A pending deep link (stream id or search) always wins and is consumed once.
        if (Net.query != null || Net.streamId != null) {
            autoDone = true
            val query = Net.query
            val incomingStreamId = Net.streamId
            Net.query = null
            Net.streamId = null
            incomingStreamId?.let { sid ->
                Repo.channels.firstOrNull { it.streamId == sid }?.let { channel ->
                    Log.i("BooKooAuto", "incoming stream_id=$sid -> ${channelDisplayName(channel.name)}")
                    startActivity(Intent(this, PlayerActivity::class.java)
                        .putExtra("idx", Repo.channels.indexOf(channel))
                        .putExtra("sid", channel.streamId)
                        .putExtra("group", null as String?))
                    return
                }
                // An unknown stream id falls through to a Guide search, which may carry a null
                // query.
                Log.i("BooKooAuto", "incoming stream_id=$sid not found")
            }
            Log.i("BooKooAuto", "incoming search '$query' → Guide search")
            startActivity(Intent(this, GuideActivity::class.java).putExtra("query", query))
            return
        }

        // Only one automatic start per creation, except when resuming.
        if (autoDone && from != "resume") return

        autoDone = true

        // Saved channel first, matched by stream id, url or layout key.
        val saved = getSharedPreferences("bookoo", MODE_PRIVATE).getString("lastSid", null)
        var resolved = saved?.let { id ->
            Repo.channels.firstOrNull {
                // A saved id may be any of the three keys, so matching all of them keeps older
                // saved values working.
                it.streamId == id || it.url == id || Layout.key(it) == id
            }
        }
        Log.i("BooKooAuto", "saved id=$saved -> ${resolved?.name}")
        // Fall back to the first provider channel, then the most recent one.
        if (resolved == null) {
            resolved = Net.channels().firstOrNull()
            if (resolved == null) {
                val recent = getSharedPreferences("bookoo", MODE_PRIVATE).getString("recents", "")
                val topKey = (recent ?: "").split('\n').firstOrNull { it.isNotBlank() }
                resolved = topKey?.let { k -> Repo.channels.firstOrNull { Layout.key(it) == k } }
            }
            Log.i("BooKooAuto", "fallback recents -> ${resolved?.name}")
        }
        if (resolved == null) {
            // Last resort; resolved can still be null here, which sends idx -1 below.
            resolved = Repo.shown.firstOrNull()
        }

        // The saved group is kept only if it still exists and contains the channel.
        var openingGroup = getSharedPreferences("bookoo", MODE_PRIVATE).getString("lastGrp", null)
        if (openingGroup != null) {
            // "All" skips the name check but still goes through the membership check below.
            if (openingGroup != "All") {
                val fav = "\u2605 Favorites"
                val validGroups = Repo.shown.map { it.group }.toMutableSet().toList()
                    .sortedBy { it.lowercase() }
                // Favorites counts as a group only if at least one favorite key matches a loaded
                // channel.
                val topGroups = (if (Layout.favs.any { k -> Repo.channels.any { Layout.key(it) == k } }) listOf(fav) else emptyList()) +
                    validGroups
                if (openingGroup !in topGroups) openingGroup = null
            }
            // A null resolved channel is never in the list, so the saved group is dropped.
            if (openingGroup != null && resolved !in Repo.channelsIn(openingGroup)) openingGroup = null
        }
        Log.i("BooKooAuto", "opening guide resume=${Settings.startLast(this)} stream_id=${resolved?.streamId} (introNonBlocking)")

        // && binds tighter than ||: signed in with Bkx active, or an account mode stored while
        // signed out. Any throw counts as not ready.
        val proReady = try {
            Bkx.init(this)
            (Pro.signedIn(this) && Bkx.active) ||
                getSharedPreferences("bookoo_free", MODE_PRIVATE)
                    .getString("acct_mode", "").orEmpty().isNotEmpty() &&
                !Pro.signedIn(this)
        } catch (t: Throwable) { false }
        // A resume always reopens the Guide, whatever the account state.
        val target = when {
            from == "resume" -> GuideActivity::class.java
            proReady -> LoadingActivity::class.java
            else -> SourcesActivity::class.java
        }
        startActivity(Intent(this, target)
            .putExtra("group", openingGroup)
            .putExtra("startupStreamId", resolved?.streamId)
            .putExtra("idx", resolved?.let { Repo.channels.indexOf(it) } ?: -1)
            .putExtra("launcherGuide", true)
            .putExtra("resumePreview", Settings.startLast(this)))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A launcher tap re-arms the one-shot auto start.
        if (intent.action == Intent.ACTION_MAIN) autoDone = false
        Net.take(intent)
        // Restart in a fresh task so the new intent is evaluated from scratch.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    // Swallow back-type keys so the remote can't exit the app; Home is the
    // way out. Delete still works inside text fields.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While the error box is shown, back keys pass through to it.
        if (errorBox == null && when (event.keyCode) {
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_B,
                KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_DEL -> true else -> false
            } && !(event.keyCode == KeyEvent.KEYCODE_DEL && currentFocus is EditText)) {
            // Both key-down and key-up are consumed, but the toast is shown only on key-up, once
            // per press.
            if (event.action == KeyEvent.ACTION_UP) {
                Toast.makeText(this, "Use Home to leave RenlaTor", Toast.LENGTH_SHORT).show()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onResume() {
        super.onResume()
        // The first resume follows onCreate, which already started or loaded, so only later
        // resumes re-run autoStart.
        if (++resumes > 1 && Repo.channels.isNotEmpty() && errorBox == null &&
            (autoDone || Net.query != null || Net.streamId != null)) {
            // Posted so autoStart runs after the current resume pass finishes.
            window.decorView.post {
                autoStart("resume")
            }
        }
    }

    companion object {
        // One automatic resume/deep-link handoff per creation.
        @JvmField
        var autoDone = false
    }
}

/**
 * Loads the lineup off the main thread, then hands on to autoStart; with no source chosen yet the
 * sources screen opens. A failed load shows the error box on the cover, whose Retry calls load().
 */
suspend fun loadChannels(ctx: MainActivity) {
    val error = withContext(Dispatchers.IO) {
        try { Loader.load(ctx, false); null } catch (t: Throwable) {
            Log.w("BooKooLoad", "load failed: $t"); t.message ?: t.toString()
        }
    }
    if (ctx.isFinishing || ctx.isDestroyed) return
    if (error == null) {
        if (Repo.channels.isEmpty()) ctx.startActivity(Intent(ctx, SourcesActivity::class.java))
        else { Net.load(ctx); ctx.autoStart("load") }
        return
    }
    val retry = Net.label(ctx, "Retry", 18f, Color.WHITE).apply {
        gravity = Gravity.CENTER
        isFocusable = true; isClickable = true
        background = Net.round(ctx, 0xFF12406E.toInt(), Net.ACCENT, 8, 2)
        setPadding(Net.dp(ctx, 24), Net.dp(ctx, 10), Net.dp(ctx, 24), Net.dp(ctx, 10))
        setOnClickListener { ctx.load() }
    }
    val box = Net.vbox(ctx).apply {
        gravity = Gravity.CENTER
        setPadding(Net.dp(ctx, 24), Net.dp(ctx, 20), Net.dp(ctx, 24), Net.dp(ctx, 20))
        background = Net.round(ctx, 0xE6101824.toInt(), 0xFFEF5350.toInt(), 12, 2)
        Net.add(this, Net.label(ctx, "Couldn't load the channels", 22f, Color.WHITE), 8)
        Net.add(this, Net.label(ctx, error, 16f, 0xFFCCCCCC.toInt()), 16)
        addView(retry, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    ctx.errorBox = box
    ctx.cover?.addView(box, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    retry.requestFocus()
}
