/*
 * Plays one channel at a time in a black full-frame WebView: a looping YouTube upload list, a live
 * YouTube stream, a retro lineup of timed segments, or a Local News web site. play() picks the
 * path from the channel type, and most paths end in loadPage(), which increments the generation
 * counter gen, builds the WebView on first use with the Bk script bridge, and arms a load
 * watchdog. Pages report back through Bridge (ready, state, error, endSeg, note), whose calls are
 * reposted to the main-thread handler h. The autoplay retry, the watchdogs and the live restart
 * compare a captured gen, so work left from an older page is dropped. Errors go to fail(), which
 * skips to another video, segment or station, or shows a message and may open the stream outside
 * the app; stop() increments gen, clears everything queued on h and tears the WebView down.
 */
package com.renlator.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import coil.Coil
import coil.request.ImageRequest

import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONObject

/**
 * Plays a channel inside a WebView: YouTube videos through the IFrame API, retro lineup segments
 * as HTML5 video or site embeds, and Local News as a driven web page. Status text (loading,
 * errors) goes to [onStatus].
 */
class YtView(
    val a: Activity,
    private val fullscreen: Boolean,
    private val onStatus: (String) -> Unit
) {
    /**
     * Starts hidden. loadPage shows it and stop hides it again. The WebView is inserted at index
     * 0, so tip, bug, msg and badge are always drawn above the picture.
     */
    val root = object : FrameLayout(a) {
        // A subtree that can never take focus, at any depth.
        init {
            isFocusable = false
            isFocusableInTouchMode = false
            descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        }
    }.apply { setBackgroundColor(Color.BLACK); visibility = View.GONE }
    /**
     * The centre status line. setMsg writes it and passes the same text to onStatus, and the first
     * playing state of a load clears it.
     */
    private val msg = TextView(a).apply {
        setTextColor(Net.ACCENT); textSize = if (fullscreen) 16f else 12f; gravity = Gravity.CENTER
        setShadowLayer(4f, 0f, 0f, Color.BLACK)
    }
    /**
     * Main-thread handler. Bridge calls, watchdogs, tips and station rotation are all posted here,
     * so stop() can drop every one of them with a single removeCallbacksAndMessages.
     */
    val h = Handler(Looper.getMainLooper())

    /**
     * Created lazily by loadPage and reused across loads. destroyWeb sets it back to null, for
     * example when play switches into or out of Local News mode, because that mode builds the view
     * with different settings.
     */
    var web: WebView? = null
    /**
     * The YouTube id of the current load. It is null for HTML5, embed and Local News pages. fail
     * uses it to mark bad retro videos and to find the upload that follows.
     */
    var videoId: String? = null
    var channel: Channel? = null
    /**
     * The second into the video where the current load began. fail passes it on when it opens the
     * video outside the app.
     */
    var startSec = 0
    /**
     * Cleared by every loadPage and by a Local News re-steer, and set once the page calls
     * Bk.ready.
     */
    private var ready = false
    /**
     * Set when fail gives up and shows a message, and cleared by play. While it is set, fail no
     * longer skips uploads on codes 2, 5 or 100.
     */
    var failed = false
    /** Set by the guide's preview while it shows this view. */
    var previewing = false
    /**
     * Becomes true on the first Bk.state(1) of the current load. The load watchdog and the
     * muted-autoplay retry both act only while it is still false.
     */
    private var playing = false
    /**
     * Each new page script gets volume baked in as its starting level (0 when muted). setVolume
     * updates both fields and pushes the level to the live page.
     */
    var muted = false
    var volume = 100

    /**
     * Converts dp to pixels with the screen density and truncates the result; for example, 24 at
     * density 2.0 gives 48 and 6 at density 1.5 gives 9.
     */
    private fun dp(v: Int) = (v * a.resources.displayMetrics.density).toInt()

    /** Small corner badge: the segment's credit line, or embed diagnostics. */
    private val badge = TextView(a).apply {
        setTextColor(Color.WHITE); textSize = if (fullscreen) 15f else 10f
        setPadding(dp(10), dp(4), dp(10), dp(4)); visibility = View.GONE
        background = GradientDrawable().apply {
            setColor(0xCC000000.toInt()); setStroke(dp(2), Net.ACCENT); cornerRadius = dp(6).toFloat()
        }
    }
    /** "You're watching" / up-next line over the picture; hides itself after 5 s. */
    val tip = TextView(a).apply {
        setTextColor(Color.WHITE); textSize = if (fullscreen) 16f else 10f
        setBackgroundColor(0xB0000000.toInt()); setPadding(dp(10), dp(5), dp(10), dp(5))
        visibility = View.GONE
    }
    /**
     * Kept as a single instance so loadSeg can cancel a pending hide with removeCallbacks before
     * it schedules a new one.
     */
    val tipHide = Runnable { tip.visibility = View.GONE }
    /** The pending up-next tip for the current segment, if any. */
    private var tipNext: Runnable? = null

    /** The channel's logo in the corner, when the us_bug setting is on. */
    private val bug = ImageView(a).apply {
        // Half transparent so the picture shows through the logo. loadPage decides on every load
        // whether the logo is shown.
        alpha = 0.5f; visibility = View.GONE; scaleType = ImageView.ScaleType.FIT_CENTER
    }

    /**
     * Adds the overlays in the order tip, bug, msg, badge. Views added later draw on top, and the
     * sizes and margins depend on whether this is the full-screen player or the small preview.
     */
    init {
        root.addView(tip, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL
        ).apply { topMargin = dp(if (fullscreen) 24 else 6) })
        root.addView(bug, FrameLayout.LayoutParams(
            dp(if (fullscreen) 72 else 28), dp(if (fullscreen) 72 else 28), Gravity.BOTTOM or Gravity.END
        ).apply { val m = dp(if (fullscreen) 24 else 6); setMargins(m, m, m, m) })
        root.addView(msg, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER
        ))
        root.addView(badge, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.START
        ).apply { val m = dp(if (fullscreen) 24 else 6); setMargins(m, m, m, m) })
    }

    /**
     * Index of the retro segment now playing, or -1 when no retro lineup is running. Bridge.state,
     * fail, next and segDone test rIdx >= 0 to choose the retro path.
     */
    var rIdx = -1
    /**
     * Counts consecutive retro failures. It is reset by play and by the first playing state, and
     * fail keeps skipping segments while it stays at 8 or less.
     */
    private var rFails = 0
    /**
     * Generation counter. It is increased by every loadPage, by a Local News re-steer and by stop.
     * Delayed callbacks capture it and do nothing once it has moved on.
     */
    var gen = 0
    /**
     * The generation and length in seconds that the web client bakes into the embed script.
     * loadSeg sets them to gen + 1 and to the seconds left just before the embed loadPage, which
     * then makes gen equal embedG.
     */
    var embedG = 0
    var embedE = 0
    private var embedNext = false // the next loadPage is an embed
    var embedNow = false  // the CURRENT page is an embed (loadPage sets it)
    /**
     * Tracks whether the current channel is Local News. The WebView is built differently in that
     * mode (desktop user agent, cookies, input left to the page), so play recreates it when this
     * value flips.
     */
    var localMode = false
    var lnLive = false // the Local News page is loaded and driven by our script
    /**
     * The Local News slug for the current play. The web client only logs it when the site's main
     * frame answers with a 4xx status.
     */
    var lnSlug = ""
    var lnFallbackTried = false // the pittsburgh fallback was already tried
    private var lnSkips = 0 // consecutive local-news feeds that errored

    /** Advance to the next feed in the list (wraps), persist it, and reload. Returns the new name. */
    fun cycleStation(dir: Int): String? {
        val c = channel ?: return null
        if (!LocalNews.isLocal(c)) return null
        LocalNews.ensureIdx(a)
        val n = LocalNews.stations(a).size
        // The double modulo keeps the index in range in either direction. With 5 stations, idx 0
        // and dir -1 give ((-1 % 5) + 5) % 5 = 4.
        LocalNews.idx = ((LocalNews.idx + dir) % n + n) % n
        // Saved as a string under localNewsIdx in the bookoo preferences.
        a.getSharedPreferences("bookoo", Context.MODE_PRIVATE).edit()
            .putString("localNewsIdx", LocalNews.idx.toString()).apply()
        val s = LocalNews.station(a)
        // play takes the Local News path again. It either steers the page that is already driven
        // to the new station, or loads the site from scratch.
        play(c)
        return s.name
    }
    /**
     * Written by armHouse. fail appends it in brackets to the final retro failure message.
     */
    @Volatile private var diag = ""   // last page/player diagnostic, shown when a stream won't play

    class Bridge(private val y: YtView) {
        companion object {
            /** Bk.note's work on the main thread (posted as IdeasTask 1). */
            fun armHouse(y: YtView, text: String) = with(y) {
                diag = text
                Log.w("BooKooYT", "player note: $text")
                // An embed note replaces the badge text. An empty note clears the badge only if
                // the badge is showing an embed note, so a segment's credit line is not wiped.
                if (text.startsWith("embed") || (text.isEmpty() && badge.text.startsWith("embed"))) {
                    badge.text = text; badge.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE; badge.bringToFront()
                }
            }
        }
        @JavascriptInterface fun ready(dur: Int): Unit = with(y) {
            h.post {
                ready = true
                Log.i("BooKooYT", "ready $videoId dur=$dur")
                // Correct the channel's length lookup with YouTube's own duration.
                channel?.let { c -> videoId?.let { vid -> if (dur > 0) YtChannels.reportDuration(c, vid, dur) } }
                // If autoplay was blocked, force a MUTED play after ~6 s without playback: muted
                // autoplay is permitted, so the picture doesn't stay frozen.
                val g = gen
                // The retry captures gen, so any later load cancels it. bkMutedPlay is defined by
                // each page script this view loads or injects.
                h.postDelayed({ if (g == gen && !playing) { Log.i("BooKooYT", "autoplay retry (muted)"); js("bkMutedPlay()") } }, 6000)
            }
        }
        @JavascriptInterface fun state(s: Int): Unit = with(y) {
            h.post {
                Log.i("BooKooYT", "state $s $videoId")
                when (s) {
                    // Only the first playing state of a load acts. It clears the status line and
                    // resets the retro and Local News failure counters.
                    1 /* playing */ -> if (!playing) { playing = true; rFails = 0; lnSkips = 0; setMsg("")
                        // A stream that plays is no longer counted as dead.
                        val sid = channel?.streamId
                        // Removes the stream from the bookoo_dead counts, which fail increases on
                        // full-screen failures.
                        if (sid != null) {
                            val p = a.getSharedPreferences("bookoo_dead", Context.MODE_PRIVATE)
                            if (p.contains(sid)) p.edit().remove(sid).apply()
                        } }
                    // On ended, a retro channel moves to the next segment for the current gen, and
                    // a channel that is neither retro nor live goes to the next upload.
                    0 /* ended */ -> { Log.i("BooKooYT", "ENDED $videoId"); if (rIdx >= 0) segDone(gen) else if (YtChannels.isLive(channel)) {
                        // A live channel should run forever: when the player reports ended (a stream
                        // drop), restart the SAME tab after a short beat.
                        val c = channel; val g = gen
                        // Both gen and channel must be unchanged, so a retune or a stop during
                        // those 5 s cancels the restart.
                        h.postDelayed({ if (g == gen && c != null && channel == c) play(c) }, 5000)
                    } else next() }
                }
            }
        }
        /** Report YouTube's own duration for [videoId] (seconds) so the channel's length lookup
            corrects itself over time. Called right when a video actually starts playing. */
        @JavascriptInterface fun dur(videoId: String, seconds: Int): Unit = with(y) {
            // Ignored when no channel is tuned, the id is blank or the duration is not positive.
            h.post { channel?.let { c -> if (videoId.isNotBlank() && seconds > 0) YtChannels.reportDuration(c, videoId, seconds) } }
        }
        @JavascriptInterface fun error(code: Int): Unit = with(y) {
            // Codes come either from the YouTube player or from the page scripts' own negative
            // values: -4 when the API script fails to load and -5 for a media or hls.js error.
            h.post { Log.w("BooKooYT", "player error $code $videoId"); fail(code) }
        }
        /** Diagnostic trail from the player page: logcat always; embed notes also show on the
            badge, and an empty note clears an embed note. Errors arrive via Bk.error(code). */
        @JavascriptInterface fun note(text: String) {
            // Only hands the text to an IdeasTask posted on h, and armHouse carries out the note
            // on the main thread.
            y.h.post(IdeasTask(y, 1, text))
        }
        /** A retro segment reached its trimmed end — compare GENERATIONS, not ids. */
        @JavascriptInterface fun endSeg(g: Int): Unit = with(y) {
            // segDone ignores g unless it equals gen, so an end reported by an older page cannot
            // skip the segment that is playing now.
            h.post { Log.i("BooKooYT", "retro segment end (g=$g)"); segDone(g) }
        }
    }

    /**
     * play schedules this 15 minutes ahead whenever there is more than one station. Because
     * cycleStation calls play again, the rotation keeps repeating while Local News stays tuned.
     */
    private val rotateRun = Runnable { if (channel?.let { LocalNews.isLocal(it) } == true) { Log.i("BooKooYT", "local news: scheduled rotation"); cycleStation(1) } }

    val active: Boolean get() = channel != null

    /**
     * Clears lnLive first, so the next Local News play reloads the site instead of steering a page
     * that no longer exists. Any exception during teardown is swallowed.
     */
    fun destroyWeb() {
        lnLive = false
        val w = web ?: return
        // web is set to null before teardown, so the next loadPage builds a fresh view.
        web = null
        try {
            root.removeView(w)
            w.stopLoading()
            w.loadUrl("about:blank")
            w.removeJavascriptInterface("Bk")
            w.destroy()
        } catch (_: Throwable) {}
    }

    /**
     * Reacts to code according to the channel type. Local News tries the other stations in turn,
     * retro skips ahead up to 8 times, a live channel shows a message, and an upload channel skips
     * to the next video on codes 2, 5 or 100 before it gives up.
     */
    fun fail(code: Int) {
        val c = channel ?: return
        if (LocalNews.isLocal(c)) {
            // lnSkips counts consecutive failing stations. With 3 stations, the first and second
            // failures move on to the next station, and the third shows the message and resets the
            // count.
            if (++lnSkips < LocalNews.stations(a).size) {
                Log.w("BooKooYT", "local news: ${LocalNews.station(a).name} failed ($code); trying next")
                cycleStation(1)
                return
            }
            lnSkips = 0
            failed = true
            setMsg("Local News couldn't load here (error $code)\nOK opens it in a browser")
            return
        }
        if (rIdx >= 0 && Retro.isRetro(c)) {
            // For these codes, the video id is added to the bad string set in the bookoo_retro
            // preferences, which are opened through Retro.app.
            if (code == 100 || code == 101 || code == 150 || code == 153) {
                val vid = videoId
                if (vid != null && vid.isNotBlank()) {
                    // Remember videos YouTube refuses to embed.
                    try {
                        val p = Retro.app?.getSharedPreferences("bookoo_retro", Context.MODE_PRIVATE)
                        if (p != null) {
                            // Copies the stored set before adding to it, because a set returned by
                            // SharedPreferences must not be changed in place.
                            val bad = HashSet(p.getStringSet("bad", emptySet()) ?: emptySet())
                            if (bad.add(vid)) {
                                p.edit().putStringSet("bad", bad).apply()
                                Log.i("BooKooRetro", "marked bad $vid")
                            }
                        }
                    } catch (_: Throwable) {}
                }
            }
            // Up to 8 consecutive failures skip ahead, and the 9th shows the message. rFails goes
            // back to 0 when a segment starts playing or when play is called again.
            if (++rFails <= 8) {
                Log.w("BooKooYT", "retro skip seg#$rIdx (error $code)")
                retroSkip()
                return
            }
            failed = true
            badge.visibility = View.GONE
            // Only full-screen failures count against a stream. Each one adds 1 to the count
            // stored under its streamId in bookoo_dead.
            if (fullscreen) {
                val sid = c.streamId
                if (sid != null && !LocalNews.isLocal(c)) {
                    val p = a.getSharedPreferences("bookoo_dead", Context.MODE_PRIVATE)
                    p.edit().putInt(sid, p.getInt(sid, 0) + 1).apply()
                }
            }
            setMsg("${channelDisplayName(c.name)} can't play here right now (error $code)" +
                (if (diag.isNotEmpty()) "\n[$diag]" else ""))
            return
        }
        // The default preview text. The live and upload branches below replace it in full screen.
        var s = "YouTube can't play in the preview here\nOK again opens it full screen / in YouTube"
        if (YtChannels.isLive(c)) {
            failed = true
            if (fullscreen) {
                val sid = c.streamId
                if (sid != null && !LocalNews.isLocal(c)) {
                    val p = a.getSharedPreferences("bookoo_dead", Context.MODE_PRIVATE)
                    p.edit().putInt(sid, p.getInt(sid, 0) + 1).apply()
                }
            }
            val liveId = YtChannels.liveId(c)
            // Codes 2, 5 and 100 are reported as the channel not being live. With any other code
            // in full screen, the channel's live page is also opened outside the app.
            if (code != 2 && code != 5 && code != 100) {
                if (fullscreen) s = "YouTube can't play inside RenlaTor here (error $code)"
            } else {
                s = "${channelDisplayName(c.name)} isn't live on YouTube right now (error $code)"
            }
            setMsg(s)
            if (fullscreen && liveId != null && code != 2 && code != 5 && code != 100) openLiveExternal(liveId)
            return
        }
        // A skip leaves failed false, so a run of broken uploads is skipped one at a time until
        // after() returns null or the same id.
        if ((code == 2 || code == 5 || code == 100) && !failed) {
            val nextVideo = YtChannels.after(c, videoId)
            if (nextVideo != null && nextVideo.id != videoId) {
                Log.i("BooKooYT", "skip $videoId (error $code) -> ${nextVideo.id}")
                load(nextVideo, 0, 0, 0)
                return
            }
        }
        failed = true
        if (fullscreen) {
            val sid = c.streamId
            if (sid != null && !LocalNews.isLocal(c)) {
                val p = a.getSharedPreferences("bookoo_dead", Context.MODE_PRIVATE)
                p.edit().putInt(sid, p.getInt(sid, 0) + 1).apply()
            }
        }
        val vid = videoId
        // In full screen, the video is also handed to YouTube outside the app at the same start
        // second.
        setMsg(if (fullscreen) "YouTube can't play inside RenlaTor here (error $code)" else s)
        if (fullscreen && vid != null) YtChannels.openExternal(a, vid, startSec)
    }

    /** A plain HTML5 video page (hls.js for .m3u8), starting at [start] and ending the segment at [end]. */
    private fun html5(start: Int, end: Int, g: Int, src: String, hls: Boolean): String {
        // With hls the src attribute is left off and the script attaches hls.js instead. If hls.js
        // is unsupported or throws, the script sets src directly.
        val srcAttr = if (hls) "" else "src=\"${attr(src)}\""
        // JSONObject.quote produces a quoted, escaped string literal, so quotes and backslashes in
        // the URL stay inside the script string.
        val srcJs = JSONObject.quote(src)
        val hlsTag = if (hls) "<script src=\"https://cdn.jsdelivr.net/npm/hls.js@1.5.17/dist/hls.min.js\"></script>" else ""
        val vol = if (muted) 0 else volume
        val hlsJs = if (hls) "try{if(window.Hls&&Hls.isSupported()){var H=new Hls({maxBufferLength:20});H.on(Hls.Events.ERROR,function(e,d){if(d&&d.fatal){Bk.error(-5);}});H.loadSource($srcJs);H.attachMedia(v);}else{v.src=$srcJs;}}catch(e){v.src=$srcJs;}" else ""
        // The page seeks to S once metadata loads, reports the rounded duration through Bk.ready,
        // and falls back to a muted play when autoplay is refused. It calls Bk.endSeg(G) once,
        // either on ended or when the 500 ms poll sees currentTime reach E; an E of 0 turns the
        // poll off.
        return """
<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{margin:0;padding:0;background:#000;width:100%;height:100%;overflow:hidden}video{position:absolute;left:0;top:0;width:100%;height:100%;object-fit:contain;background:#000}</style></head>
<body><video id="v" autoplay playsinline preload="auto" $srcAttr></video>$hlsTag<script>
var v=document.getElementById('v'),S=$start,E=$end,G=$g,done=false,rdy=false;
function bkVol(x){try{v.volume=Math.max(0,Math.min(1,x/100));v.muted=(x<=0);}catch(e){}}
function bkPause(){try{v.pause()}catch(e){}}
function bkPlay(){try{v.play()}catch(e){}}
function bkToggle(){try{if(v.paused)v.play();else v.pause();}catch(e){}}
function bkMutedPlay(){try{v.muted=true;v.play();setTimeout(function(){bkVol($vol)},1500);}catch(e){}}
bkVol($vol);
v.addEventListener('loadedmetadata',function(){if(rdy)return;rdy=true;try{if(S>0)v.currentTime=S;}catch(e){} Bk.ready(Math.round(v.duration||0));
 var p=v.play(); if(p&&p.catch)p.catch(function(){bkMutedPlay();});});
v.addEventListener('playing',function(){Bk.state(1)});
v.addEventListener('ended',function(){if(!done){done=true;Bk.endSeg(G);}});
v.addEventListener('error',function(){Bk.error(-5)});
setInterval(function(){try{if(!done&&E>0&&v.currentTime>=E){done=true;Bk.endSeg(G);}}catch(e){}},500);
$hlsJs
</script></body></html>"""
    }

    /**
     * Escapes the four characters that matter inside a double-quoted HTML attribute. & is replaced
     * first so the entities added afterwards are not escaped a second time.
     */
    private fun attr(s: String): String =
        s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Runs the script in the current page with no result callback. With no WebView, or on any
     * exception, nothing happens. Callers depend on the bk* functions that each page script
     * defines.
     */
    fun js(s: String) {
        try {
            web?.evaluateJavascript(s, null)
        } catch (_: Throwable) {}
    }

    /** Loads [video] in YouTube's IFrame player from [startSec]; a positive [end] ends the segment there. */
    private fun load(video: YtVideo, startSec: Int, end: Int, g: Int) {
        val id = video.id
        videoId = id
        this.startSec = startSec
        val vol = if (muted) 0 else volume
        // In onReady, the page unloads the caption modules, applies the stored volume and starts
        // playback. It reports every state change, and the duration on playing, through Bk, and
        // polls every 500 ms to call Bk.endSeg(G) once the play time reaches a positive E. The
        // label is the bare video id, which gives the 25 s watchdog.
        loadPage("""
<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{margin:0;padding:0;background:#000;width:100%;height:100%;overflow:hidden;pointer-events:none}#p{position:absolute;left:0;top:0;width:100%;height:100%;pointer-events:none}</style></head>
<body><div id="p"></div><script>
var pl=null,ready=false;
function onYouTubeIframeAPIReady(){
 pl=new YT.Player('p',{width:'100%',height:'100%',videoId:${JSONObject.quote(id)},host:'https://www.youtube.com',
  playerVars:{autoplay:1,controls:0,start:$startSec,cc_load_policy:0,rel:0,playsinline:1,fs:0,iv_load_policy:3,disablekb:1,modestbranding:1,enablejsapi:1,origin:'https://www.player.example'},
  events:{
   onReady:function(e){ready=true;try{e.target.unloadModule('captions');e.target.unloadModule('cc');}catch(x){} try{e.target.setVolume($vol);e.target.unMute();}catch(x){} e.target.playVideo(); Bk.ready(Math.round(e.target.getDuration()||0));},
   onStateChange:function(e){Bk.state(e.data); if(e.data==1){bkNoCc();try{Bk.dur(pl.getVideoData().video_id||'',Math.round(pl.getDuration()||0));}catch(x){}}},
   onError:function(e){Bk.error(e.data);} }});
}
var E=$end,G=$g,segDone=false;
setInterval(function(){try{if(E>0&&!segDone&&ready&&pl&&pl.getPlayerState()==1&&pl.getCurrentTime()>=E){segDone=true;Bk.endSeg(G);}}catch(x){}},500);
var t=document.createElement('script');t.src='https://www.youtube.com/iframe_api';t.onerror=function(){Bk.error(-4)};document.head.appendChild(t);
var ccOff=0;function bkNoCc(){if(ccOff>2)return;ccOff++;try{pl.setOption('captions','track',{});}catch(x){} try{pl.unloadModule('captions');pl.unloadModule('cc');}catch(x){}}
function bkVol(v){try{if(pl&&ready){if(v<=0){pl.mute();}else{pl.unMute();pl.setVolume(v);}}}catch(x){}}
function bkPause(){try{pl&&pl.pauseVideo()}catch(x){}}
function bkPlay(){try{pl&&pl.playVideo()}catch(x){}}
function bkToggle(){try{if(pl){if(pl.getPlayerState()==1)pl.pauseVideo();else pl.playVideo();}}catch(x){}}
function bkMutedPlay(){try{if(pl){pl.mute();pl.playVideo();setTimeout(function(){try{pl.unMute();pl.setVolume($vol);}catch(x){}},1500);}}catch(x){}}
</script></body></html>""", id)
    }

    /** Shows [html] (or navigates to [url] when given) in the WebView, creating it on first use. */
    private fun loadPage(html: String, label: String, url: String? = null) {
        val c = channel ?: return
        // Consumes the one-shot embedNext flag, so only the page that loadSeg marked as an embed
        // is treated as one by the web client.
        embedNow = embedNext
        embedNext = false
        root.visibility = View.VISIBLE
        try {
            val logo = c.logo
            // The logo shows only when the us_bug setting is on and the channel has a logo.
            // android.resource URIs are set directly, and any other value is loaded through Coil.
            if (a.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getBoolean("us_bug", false) &&
                !logo.isNullOrBlank()) {
                if (logo.startsWith("android.resource")) {
                    bug.setImageURI(Uri.parse(logo))
                } else {
                    Coil.imageLoader(a).enqueue(ImageRequest.Builder(a).data(logo).target(bug).build())
                }
                bug.visibility = View.VISIBLE
                bug.bringToFront()
            } else {
                bug.visibility = View.GONE
            }
        } catch (_: Throwable) {
            bug.visibility = View.GONE
        }
        // Each load starts a new generation, so callbacks armed for earlier pages stop matching
        // gen.
        ready = false
        playing = false
        val g = ++gen
        setMsg("Loading ${channelDisplayName(c.name)}\u2026")
        Log.i("BooKooYT", "load $label start=${startSec}s fullscreen=$fullscreen")
        // On first use the view is built for the current mode. Any exception while creating it is
        // reported to fail as -3.
        val w = web ?: try {
            WebView(a).apply {
                isFocusable = false
                isFocusableInTouchMode = false
                setBackgroundColor(Color.BLACK)
                if (!localMode) {
                    // Input goes to the app, not the page.
                    setOnTouchListener { _, _ -> true }
                    setOnHoverListener { _, _ -> true }
                    setOnGenericMotionListener { _, _ -> true }
                }
                settings.javaScriptEnabled = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                // Lets the page scripts start playback without a user gesture.
                settings.mediaPlaybackRequiresUserGesture = false
                settings.domStorageEnabled = true
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                // Local News loads a real third-party site, so it gets a desktop browser user
                // agent, single-window navigation and cookies.
                if (localMode) {
                    settings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"
                    settings.setSupportMultipleWindows(false)
                    CookieManager.getInstance().setAcceptCookie(true)
                }
                webChromeClient = WebChromeClient()
                webViewClient = YtViewWebClient(0, this@YtView)
                // Every page script calls back into the app under the bridge name Bk.
                addJavascriptInterface(Bridge(this@YtView), "Bk")
            }.also {
                web = it
                // Index 0 keeps the WebView below the overlays that init added.
                root.addView(it, 0, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                ))
            }
        } catch (e: Throwable) {
            Log.w("BooKooYT", "WebView unavailable: $e")
            fail(-3)
            return
        }
        w.onResume()
        // A url navigates to a real site (Local News and embeds). Otherwise the HTML is loaded
        // under a fixed https base URL, the same origin that the YouTube page declares in its
        // playerVars.
        if (url != null) {
            w.loadUrl(url)
        } else {
            w.loadDataWithBaseURL("https://www.player.example/", html, "text/html", "utf-8", null)
        }
        // Load watchdog: a page that never starts playing counts as a failure.
        h.postDelayed({
            // Reports -1 only if this is still the same generation and nothing has reported
            // playing. The timeout is 45 s for a url, 75 s for labels starting with "own ", and 25
            // s for everything else.
            if (g == gen && !playing) {
                Log.w("BooKooYT", "load timed out: $label")
                fail(-1)
            }
        }, if (url != null) 45000L else if (label.startsWith("own ")) 75000L else 25000L)
    }

    /** Plays retro segment [idx], [off] seconds past its start. */
    fun loadSeg(idx: Int, off: Int) {
        val c = channel ?: return
        val lineup = Retro.lineup(c) ?: return
        val segs = lineup.segs
        val seg = segs.getOrNull(idx) ?: return
        rIdx = idx
        val from = seg.from
        // at is the absolute second within the item; for example, a segment starting at 120 with
        // off 30 starts playing at 150.
        val at = from + off
        startSec = at
        val name = c.name
        val item = seg.item
        val to = seg.to
        Log.i("BooKooYT",
            "retro ${channelDisplayName(name)} seg#$idx ${if (seg.ad) "AD" else "PROG"} ${item.kind}:${item.id} ${at}s\u2192${to}s '${item.title.take(60)}'")
        // Only non-ad items other than kinds 'u' and 'e' whose src mentions Blender get a credit
        // line. Every other segment clears the badge.
        val credit = segs.getOrNull(idx)?.let { s ->
            if (s.item.kind == 'u' || s.item.kind == 'e' || s.ad) ""
            else if (s.item.src?.contains("Blender") == true)
                "\uD83C\uDFAC ${s.item.title} \u2022 Blender Foundation | studio.blender.org (CC-BY)"
            else ""
        } ?: ""
        badge.text = credit
        badge.visibility = if (credit.isEmpty()) View.GONE else View.VISIBLE
        badge.bringToFront()
        // g is the generation the page loaded below will get, because loadPage increments gen
        // once. The up-next tip and the embed script are tied to it.
        val g = gen + 1
        // Cancels the previous segment's pending up-next tip before anything new is scheduled.
        tipNext?.let { h.removeCallbacks(it) }
        tipNext = null
        try {
            if (a.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getBoolean("us_tips", true) && !seg.ad) {
                // The welcome tip shows only when the segment starts within the item's first 5 s
                // and playback is within 5 s of that start.
                if (off < 5 && from < 5) {
                    tip.text = "You're watching ${channelDisplayName(name)}"
                    tip.visibility = View.VISIBLE
                    tip.bringToFront()
                    h.removeCallbacks(tipHide)
                    h.postDelayed(tipHide, 5000L)
                }
                val nextIdx = idx + 1
                val following = segs.getOrNull(nextIdx)
                val prog = seg.prog
                // Announce the next programme only on its last segment, a minute before it ends.
                val progEnds = following == null || following.prog != prog
                // The upcoming programme is the first non-ad segment after this one with a
                // different prog. If none follows, the search wraps to the start of the list.
                val upcoming = segs.drop(nextIdx).firstOrNull { !it.ad && it.prog != prog }
                    ?: segs.firstOrNull { !it.ad && it.prog != prog }
                val left = to - at
                // With 200 s left, the tip is scheduled 140 s from now, 60 s before the end.
                // Segments with 70 s or less left get no tip.
                if (progEnds && upcoming != null && left > 70) {
                    val r = DeferredJob(this, g, c, upcoming)
                    tipNext = r
                    h.postDelayed(r, (left - 60) * 1000L)
                }
            }
        } catch (_: Throwable) {}
        when (item.kind) {
            'e' -> {
                videoId = null
                embedG = g
                // The seconds left in the segment. The injected embed script ends the segment
                // after that long, whatever the page does.
                embedE = to - at
                embedNext = true
                loadPage("", "embed ${item.id}", item.file ?: "")
            }
            'y' -> load(YtVideo(item.durSec, item.id, item.title, null), at, to, g)
            else -> {
                val media = item.mediaUrl
                if (media == null) {
                    // No page loads, so gen stays as it is; the next segment comes up on the next pass.
                    gen.let { cur -> h.post { segDone(cur) } }
                    return
                }
                // {LOCAL} is replaced with LocalServer's base address for this activity.
                val src = if (media.startsWith("{LOCAL}")) media.replace("{LOCAL}", LocalServer.base(a)) else media
                videoId = null
                // 'u' items containing {MS} get the media-server page below. {TICKS} becomes the
                // start in seconds times 10,000,000 (90 s gives 900000000), the text after #pbi=
                // is the playback-info URL, and the text before it is the stream URL.
                if (item.kind == 'u' && src.contains("{MS}")) {
                    val full = src.replace("{TICKS}", (at * 10000000L).toString())
                    val cut = full.indexOf("#pbi=")
                    val u = if (cut == -1) full else full.substring(0, cut)
                    val p = full.substringAfter("#pbi=", "")
                    val end = to - at
                    val vol = if (muted) 0 else volume
                    // The page first sends a DELETE to the server's active-encodings endpoint,
                    // then, after that or after 2.5 s, asks the playback-info URL for an HLS
                    // transcode. With a TranscodingUrl it plays through hls.js or a plain src.
                    // After no URL, a failed request or 10 s without an answer, it plays the
                    // stream URL with {MS} filled in from the media source and session ids. A
                    // fatal hls.js error also falls back to that URL, and media errors send a
                    // diagnostic note and Bk.error(-5).
                    loadPage("""
<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{margin:0;padding:0;background:#000;width:100%;height:100%;overflow:hidden}video{position:absolute;left:0;top:0;width:100%;height:100%;object-fit:contain;background:#000}</style></head>
<body><video id="v" autoplay playsinline preload="auto"></video><script src="https://cdn.jsdelivr.net/npm/hls.js@1.5.17/dist/hls.min.js"></script><script>
var v=document.getElementById('v'),E=$end,G=$g,done=false,rdy=false,U=${JSONObject.quote(u)},P=${JSONObject.quote(p)},set=false,BASE=U.split('/Videos/')[0],H=null,how='',info='';
function note(s){try{Bk.note(String(s).slice(0,160));}catch(e){}}
function bkVol(x){try{v.volume=Math.max(0,Math.min(1,x/100));v.muted=(x<=0);}catch(e){}}
function bkPause(){try{v.pause()}catch(e){}}
function bkPlay(){try{v.play()}catch(e){}}
function bkToggle(){try{if(v.paused)v.play();else v.pause();}catch(e){}}
function bkMutedPlay(){try{v.muted=true;v.play();setTimeout(function(){bkVol($vol)},1500);}catch(e){}}
bkVol($vol);
var MS=null,PS=null;
function plain(){how='plain';if(H){try{H.destroy()}catch(e){}H=null;}v.src=U.replace('{MS}',(MS?'&MediaSourceId='+encodeURIComponent(MS):'')+(PS?'&PlaySessionId='+encodeURIComponent(PS):''));}
function go(turl){if(set)return;set=true;
 if(turl&&turl.indexOf('.m3u8')>0&&window.Hls&&Hls.isSupported()){how='hls';H=new Hls({maxBufferLength:20,manifestLoadingTimeOut:30000,fragLoadingTimeOut:40000});
  H.on(Hls.Events.ERROR,function(e,d){if(d&&d.fatal){info+=' hls:'+d.details+(d.response?' '+d.response.code:'');plain();}});H.loadSource(BASE+turl);H.attachMedia(v);}
 else if(turl){how='server';v.src=BASE+turl;} else plain();}
v.addEventListener('loadedmetadata',function(){if(rdy)return;rdy=true;Bk.ready(0);var p=v.play();if(p&&p.catch)p.catch(function(){bkMutedPlay();});});
v.addEventListener('playing',function(){Bk.state(1)});
v.addEventListener('ended',function(){if(!done){done=true;Bk.endSeg(G);}});
v.addEventListener('error',function(){if(!set)return;var c=(v.error&&v.error.code)||0;
 if(how=='server'){info+=' server-url media'+c;plain();return;}
 note(how+' media'+c+info);
 try{fetch(v.src,{method:'GET',headers:{Range:'bytes=0-1'}}).then(function(r){note(how+' media'+c+info+' http'+r.status+' '+(r.headers.get('content-type')||''));}).catch(function(x){note(how+' media'+c+info+' fetch-blocked');});}catch(e){}
 Bk.error(-5);});
setInterval(function(){try{if(!done&&E>0&&v.currentTime>=E){done=true;Bk.endSeg(G);}}catch(e){}},500);
setTimeout(function(){if(!set){info+=' ask-timeout';go(null);}},10000);
var PROF={MaxStreamingBitrate:4000000,DirectPlayProfiles:[],TranscodingProfiles:[{Container:'ts',Type:'Video',AudioCodec:'aac',VideoCodec:'h264',Context:'Streaming',Protocol:'hls',MaxAudioChannels:'2',MinSegments:'1',BreakOnNonKeyFrames:true}],SubtitleProfiles:[]};
var DEV=(/[?&]DeviceId=([^&#]+)/.exec(U)||[])[1]||'',KEY=(/[?&]api_key=([^&#]+)/.exec(U)||[])[1]||'';
function ask(){try{fetch(P,{method:'POST',headers:{'Content-Type':'application/json'},body:JSON.stringify({DeviceProfile:PROF,EnableDirectPlay:false,EnableDirectStream:false,MaxStreamingBitrate:4000000})}).then(function(r){info+=' ask'+r.status;return r.json()}).then(function(i){var ms=(i.MediaSources||[])[0];if(i.ErrorCode)info+=' '+i.ErrorCode;if(ms){MS=ms.Id;PS=i.PlaySessionId;}go(ms&&ms.TranscodingUrl);}).catch(function(x){info+=' ask-failed';go(null);});}catch(e){go(null);}}
var asked=false;function once(){if(asked)return;asked=true;ask();}
try{fetch(BASE+'/Videos/ActiveEncodings?DeviceId='+DEV+'&api_key='+KEY,{method:'DELETE'}).then(once).catch(once);setTimeout(once,2500);}catch(e){once();}
</script></body></html>""", "own ${item.id}")
                } else if (item.kind == 'u' && (src.contains("{OFF}") || src.contains("{TICKS}"))) {
                    // URLs that seek through {OFF} or {TICKS} already start at at, so the page
                    // starts at 0 and ends after to - at seconds.
                    loadPage(html5(0, to - at, g,
                        src.replace("{OFF}", at.toString()).replace("{TICKS}", (at * 10000000L).toString()),
                        src.contains(".m3u8")), "own ${item.id}")
                } else {
                    // Other sources seek to at inside the page and end at the absolute second
                    // seg.to.
                    loadPage(html5(at, seg.to, g, src, src.contains(".m3u8")), "archive ${item.id}")
                }
            }
        }
        // Segment watchdog: if the segment never reports its end, move on a few minutes past it.
        val cur = gen
        // Fires 3 minutes after the segment's planned length. The gen, rIdx and channel checks
        // make it do nothing once any other segment or channel has loaded.
        h.postDelayed({ if (cur == gen && rIdx == idx && channel == c) segDone(cur) }, (to - at) * 1000L + 180000L)
    }

    /**
     * A retro channel skips the whole current run of repeats. Any other channel loads the upload
     * after videoId, and nothing happens when after() returns null.
     */
    fun next() {
        val c = channel ?: return
        if (rIdx >= 0 && Retro.isRetro(c)) {
            retroSkip()
            return
        }
        val v = YtChannels.after(c, videoId) ?: return
        Log.i("BooKooYT", "next: $videoId -> ${v.id}")
        load(v, 0, 0, 0)
    }

    /**
     * Opens the channel's live URL with ACTION_VIEW. When nothing on the device can handle it, a
     * toast says so.
     */
    fun openLiveExternal(id: String) {
        try {
            a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/$id/live"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Throwable) {
            try {
                Toast.makeText(a, "No YouTube app or browser on this device", Toast.LENGTH_LONG).show()
            } catch (_: Throwable) {}
        }
    }

    /**
     * Tunes the web channel (YouTube, retro, Local News) of the lineup called [name] (or, with
     * [allowTitle], shown under that name); any other name stops this view. [force] reloads a
     * channel that is already on.
     */
    fun tune(name: String, allowTitle: Boolean = true, force: Boolean = false) {
        // Only channels that YtChannels.isYt accepts are considered. With allowTitle, names also
        // match when their channelDisplayName forms are equal.
        val c = Repo.all.firstOrNull { YtChannels.isYt(it) && (it.name == name || allowTitle && channelDisplayName(it.name) == channelDisplayName(name)) }
        if (c == null) { if (active) stop(); return }
        // Retuning the channel already on is skipped unless force is set.
        if (force || channel != c) play(c)
    }

    fun play(c: Channel) {
        channel = c
        failed = false
        val local = LocalNews.isLocal(c)
        // Switching into or out of Local News drops the WebView, because loadPage configures it
        // differently for each mode.
        if (local != localMode) {
            destroyWeb()
            localMode = local
        }
        val name = c.name
        if (local) {
            videoId = null
            rIdx = -1
            badge.visibility = View.GONE
            lnSlug = LocalNews.slug(a)
            lnFallbackTried = true
            val st = LocalNews.station(a)
            Log.i("BooKooYT", "local news -> ${st.name} ${st.url} (zip=${Weather.zip(a)})")
            h.removeCallbacks(rotateRun)
            // Any earlier rotation is cancelled just above, so only one is ever pending. 900000 ms
            // is 15 minutes.
            if (LocalNews.stations(a).size > 1) h.postDelayed(rotateRun, 900000L)
            // Only the pittsburgh list pins a station path. Elsewhere path is empty, so the site
            // is always loaded again.
            val path = if (LocalNews.isPittsburgh(a)) Uri.parse(LocalNews.station(a).url).path ?: "" else ""
            if (web != null && lnLive && path.isNotEmpty()) {
                // The page is already driven: just steer it to the new station.
                gen++
                ready = false
                playing = false
                root.visibility = View.VISIBLE
                setMsg("Loading ${channelDisplayName(name)}\u2026")
                // bkGo, installed by the web client's script, resets the script's driving state
                // toward the new path and match text.
                js("window.bkGo&&bkGo(" + JSONObject.quote(path) + "," + JSONObject.quote(LocalNews.station(a).match) + ")")
                return
            }
            lnLive = false
            loadPage("", "localnow $lnSlug", "https://localnow.com/")
            return
        }
        if (YtChannels.isLive(c)) {
            rIdx = -1
            badge.visibility = View.GONE
            videoId = null
            startSec = 0
            val liveId = YtChannels.liveId(c) ?: return
            setMsg("Loading ${channelDisplayName(name)}\u2026")
            val g = ++gen
            // Tune only if this tab is still the one asked for.
            val onLive: (String?) -> Unit = { vid ->
                if (g == gen && channel == c) {
                    // A blank live id goes to fail as 100, which shows the channel as not live.
                    if (vid.isNullOrBlank()) fail(100) else load(YtVideo(0, vid, c.name, null), 0, 0, 0)
                }
            }
            val main = Handler(Looper.getMainLooper())
            // A cached live video id is reused for 10 minutes (600000 ms). Otherwise fetchLiveId
            // runs on the io executor and its result is posted back to the main thread.
            val cached = YtChannels.liveCache[liveId]?.takeIf { System.currentTimeMillis() - it.first < 600000L }
            if (cached != null) {
                main.post { onLive(cached.second) }
                return
            }
            YtChannels.io.execute {
                val vid = YtChannels.fetchLiveId(liveId)
                main.post { onLive(vid) }
            }
            return
        }
        if (Retro.isRetro(c)) {
            Retro.init(a)
            rFails = 0
            // now holds the segment index and the offset into it. A null means the lineup isn't
            // ready yet, so only the loading message is shown.
            val now = Retro.now(c, System.currentTimeMillis())
            if (now == null) {
                setMsg("Loading ${channelDisplayName(name)}\u2026")
                return
            }
            // Find the next commercial break: the next ad segment that follows a programme segment.
            val t = System.currentTimeMillis()
            var breakAt: Long? = null
            val lineup = Retro.lineup(c)
            if (lineup != null) {
                val pos = Retro.now(c, t)
                if (pos != null) {
                    val cur = pos.first
                    val loopMs = lineup.loopMs
                    // loopStart is the wall time at which the current pass of the loop began,
                    // counted from Retro.ANCHOR. floorMod keeps the result correct for times
                    // before the anchor.
                    val loopStart = t - Math.floorMod(t - Retro.ANCHOR, loopMs)
                    val segs = lineup.segs
                    for (k in 1..segs.size) {
                        val j = (cur + k) % segs.size
                        val s = segs[j]
                        // A break begins at an ad whose previous segment (wrapping around) is not
                        // an ad. A match at or before cur falls in the next loop, so loopMs is
                        // added.
                        if (s.ad && !segs[(segs.size + (j - 1)) % segs.size].ad) {
                            breakAt = loopStart + s.startMs + (if (j <= cur) loopMs else 0L)
                            break
                        }
                    }
                }
            }
            if (breakAt != null) {
                Log.i("BooKooYT", "retro ${channelDisplayName(name)}: next commercial break at " +
                    SimpleDateFormat("HH:mm:ss", Locale.US).format(breakAt))
            }
            loadSeg(now.first, now.second)
            return
        }
        rIdx = -1
        badge.visibility = View.GONE
        val t = System.currentTimeMillis()
        val source = YtChannels.source(c)
        // The channel's uploads play as one endless loop anchored at YtChannels.ANCHOR.
        val pick: Pair<YtVideo, Int>? = if (source == null) null else YtChannels.live[source.key]?.let { Pair(it, 0) } ?: run {
            val list = YtChannels.videos(source)
            if (list.isEmpty()) null else {
                var total = 0L
                // Each video counts for at least 60 s, so zero or short durations still take a
                // slot in the loop.
                for (v in list) total += maxOf(v.durSec, 60) * 1000L
                var offset = Math.floorMod(t - YtChannels.ANCHOR, total)
                var found: Pair<YtVideo, Int>? = null
                for (v in list) {
                    val len = maxOf(v.durSec, 60) * 1000L
                    if (offset < len) {
                        // The seek stops 30 s before the video's end. With videos of 300 s and 600
                        // s and an offset of 590 s, the first is passed and the second plays from
                        // 290 s. A 20 s video in a 60 s slot always plays from 0.
                        found = Pair(v, minOf((offset / 1000L).toInt(), maxOf(v.durSec - 30, 0)))
                        break
                    }
                    offset -= len
                }
                // If the scan finds nothing, the first video plays from 0.
                found ?: Pair(list.first(), 0)
            }
        }
        if (pick == null) {
            setMsg("Loading ${channelDisplayName(name)}\u2026")
            return
        }
        load(pick.first, pick.second, 0, 0)
    }

    /** Jumps past the current segment and its repeats (and a whole ad run when in one). */
    private fun retroSkip() {
        val c = channel ?: return
        val lineup = Retro.lineup(c) ?: return
        val segs = lineup.segs
        val cur = segs.getOrNull(rIdx) ?: return
        var i = (rIdx + 1) % segs.size
        var n = 0
        while (n < segs.size) {
            val s = segs[i]
            // Stops at the first segment whose item id or file differs. When the current segment
            // is an ad, all ads that follow are passed over as well. After a full lap with no
            // stop, it loads the segment right after the current one.
            if ((s.item.id != cur.item.id || s.item.file != cur.item.file) && !(cur.ad && s.ad)) break
            i = (i + 1) % segs.size
            n++
        }
        loadSeg(i, 0)
    }

    /**
     * Plays the next segment and wraps to 0 after the last one. A stale g, no channel, no lineup
     * or rIdx < 0 does nothing.
     */
    private fun segDone(g: Int) {
        if (g != gen) return
        val c = channel ?: return
        val lineup = Retro.lineup(c) ?: return
        if (rIdx < 0) return
        loadSeg((rIdx + 1) % lineup.segs.size, 0)
    }

    /**
     * Also forwards the text to onStatus, so an empty string clears both. bringToFront keeps it
     * above the WebView and the other overlays.
     */
    private fun setMsg(s: String) {
        msg.text = s
        msg.bringToFront()
        onStatus(s)
    }

    /**
     * Clamps the level to 0..100 and stores it for later pages, then pushes it to the current page
     * through bkVol (0 when muted).
     */
    fun setVolume(v: Int, muted: Boolean) {
        volume = v.coerceIn(0, 100)
        this.muted = muted
        js("bkVol(${if (muted) 0 else volume})")
    }

    fun stop() {
        // Incrementing gen first makes any callback that is already running compare false.
        // Removing everything queued on h then cancels tips, watchdogs and station rotation.
        gen++
        h.removeCallbacksAndMessages(null)
        channel = null
        videoId = null
        rIdx = -1
        badge.visibility = View.GONE
        destroyWeb()
        msg.text = ""
        root.visibility = View.GONE
    }
}
