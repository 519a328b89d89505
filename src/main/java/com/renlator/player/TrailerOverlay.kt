/*
 * Shows one page at a time in a reused black root view: play tears down any earlier page, fills
 * the root with a fresh WebView and the title label, and loads inline HTML that calls back through
 * the "Bk" bridge. stopTrailer only hides and destroys; close adds the owner callback. The
 * non-null web field is the single "showing" flag, so every path must clear it.
 */
package com.renlator.player

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import org.json.JSONObject

/**
 * Full-screen trailer over the activity: a WebView plays a YouTube id through the IFrame API, or a
 * direct video link (direct = true) in an HTML5 video. The page's bkToggle() pauses and resumes.
 * close(reason) tears the page down and hands the reason to onClose; the trailer ending closes it
 * with "ended".
 */
class TrailerOverlay(val a: Activity, private val onClose: (String) -> Unit) {
    /**
     * Bridge methods run on a WebView thread, so close is posted here to run on the main thread.
     */
    val h = Handler(Looper.getMainLooper())
    var web: WebView? = null
    val showing: Boolean get() = web != null
    private val title = Net.label(a, "", 18f, Color.WHITE).apply {
        setShadowLayer(4f, 0f, 0f, Color.BLACK)
        setPadding(Net.dp(a, 24), Net.dp(a, 16), Net.dp(a, 24), 0)
    }
    /**
     * The high elevation and clickable flag keep the overlay above the activity's views and stop
     * touches reaching them.
     */
    private val root = FrameLayout(a).apply { setBackgroundColor(Color.BLACK); elevation = 100f; isClickable = true }

    private inner class Bridge {
        @JavascriptInterface fun ended() { h.post { close("ended") } }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun play(idOrUrl: String, title: String, direct: Boolean) {
        // Clears any earlier page first, so the root never holds two WebViews.
        stopTrailer()
        val w = WebView(a).apply {
            settings.javaScriptEnabled = true
            // Lets autoplay start without a tap.
            settings.mediaPlaybackRequiresUserGesture = false
            isFocusable = false
            webViewClient = YtViewWebClient(1, this@TrailerOverlay)
            // The page scripts call this object as Bk.ended().
            addJavascriptInterface(Bridge(), "Bk")
        }
        web = w
        this.title.text = title
        root.addView(w, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(this.title, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        // The root is added to the content view only on the first play; later plays reuse it and
        // just make it visible again.
        if (root.parent == null) a.findViewById<ViewGroup>(android.R.id.content).addView(root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.visibility = View.VISIBLE
        root.bringToFront()
        // Quoting turns the id or URL into an escaped JavaScript string literal before it goes
        // into the script.
        val q = JSONObject.quote(idOrUrl)
        // Both ending and a load error call Bk.ended, so a failed video also closes with "ended";
        // in the YouTube branch state 0 means ended.
        val body = if (direct) """<video id="v" autoplay playsinline style="width:100%;height:100%;background:#000"></video><script>
var v=document.getElementById('v');v.src=$q;v.onended=function(){Bk.ended();};v.onerror=function(){Bk.ended();};
function bkToggle(){if(v.paused)v.play();else v.pause();}</script>"""
        else """<div id="p"></div><script>
var pl=null;function onYouTubeIframeAPIReady(){pl=new YT.Player('p',{width:'100%',height:'100%',videoId:$q,host:'https://www.youtube.com',
 playerVars:{autoplay:1,controls:0,rel:0,playsinline:1,fs:0,iv_load_policy:3,modestbranding:1,enablejsapi:1,origin:'https://www.player.example'},
 events:{onStateChange:function(e){if(e.data==0)Bk.ended();},onError:function(){Bk.ended();}}});}
function bkToggle(){if(!pl)return;if(pl.getPlayerState()==1)pl.pauseVideo();else pl.playVideo();}</script>
<script src="https://www.youtube.com/iframe_api"></script>"""
        Log.i("BooKooTrailer", "play ${if (direct) "url" else "yt"} $idOrUrl '$title'")
        // This base URL matches the origin given to the YouTube player.
        w.loadDataWithBaseURL("https://www.player.example/", """<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{margin:0;padding:0;background:#000;width:100%;height:100%;overflow:hidden}#p{position:absolute;left:0;top:0;width:100%;height:100%}</style></head>
<body>$body</body></html>""", "text/html", "utf-8", null)
    }

    /** Ends the page and hides the overlay, without telling the owner. */
    fun stopTrailer() {
        val w = web ?: return
        // Clearing web first makes showing false before the view is destroyed.
        web = null
        root.removeAllViews()
        root.visibility = View.GONE
        try { w.stopLoading(); w.destroy() } catch (_: Throwable) {}
    }

    fun close(reason: String) {
        // This guard means onClose fires at most once per trailer; a late Bk.ended after a close
        // does nothing.
        if (!showing) return
        Log.i("BooKooTrailer", "close ($reason)")
        stopTrailer()
        onClose(reason)
    }
}
