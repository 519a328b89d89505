/*
 * Handles page events for the WebView of YtView and of TrailerOverlay, casting owner according to
 * classId. For YtView it injects scripts once a page has finished loading. On a Local News site, a
 * driver navigates to the channel grid, clicks the wanted station, fills the screen with the
 * largest video and reports playing through the Bk bridge. On a retro embed page, a script nudges
 * the video to play and ends the segment on a timer. It also loads the pittsburgh feed once when
 * the Local News main frame answers 4xx, keeps the player pages from navigating away, and recovers
 * from a lost renderer by dropping the view.
 */
package com.renlator.player

import android.net.Uri
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import org.json.JSONObject

class YtViewWebClient(private val classId: Int, private val owner: Any) : WebViewClient() {
    // Shared by YtView (classId 0) and TrailerOverlay (any other classId).
    override fun onPageFinished(view: WebView?, url: String?) {
        when (classId) {
            0 -> {
                val ytv = owner as YtView
                // Local News: the load is a real web page — drive it to the wanted channel's video.
                if (ytv.localMode && url != null && url.startsWith("http") && view != null) {
                    // Marks the page as driven, so play can steer it with bkGo instead of loading
                    // the site again.
                    ytv.lnLive = true
                    // vol is baked into the script: it is applied when a video is first hooked and
                    // again 1.5 s after a muted retry.
                    val vol = if (ytv.muted) 0 else ytv.volume
                    val pinsStation = LocalNews.isPittsburgh(ytv.a)   // only PG pins an exact station
                    // wantPath is the pinned station's URL path, or empty when no station is
                    // pinned. An empty path turns off station clicking and the muting of
                    // off-target videos in the script.
                    val wantPath = if (pinsStation) Uri.parse(LocalNews.station(ytv.a).url).path ?: "" else ""
                    // drive() works every tick while no video is hooked and for the first 15
                    // ticks, then only on every 5th tick. In that heavy phase it clicks
                    // reject-style consent buttons (accept ones after 10 ticks) and the
                    // make-this-my-city prompt. On any tick it runs, it sends the page to
                    // /channels, then clicks the .epgRow-channel row containing MATCH at most
                    // every 5 ticks until the path equals WANT.
                    val matchText = LocalNews.station(ytv.a).match
                    // The __bkLN guard installs the script once per page; later page-finished
                    // events only reapply the volume. Every 500 ms it re-adds its style sheet,
                    // runs drive(), and mutes and pauses every video while a wanted path is not
                    // reached. Once on target, it picks the largest video, pins its player box
                    // full screen, hides siblings up the tree, clears transforms on ancestors,
                    // lifts the black cover, calls Bk.ready(0), and sends Bk.state(1) on playing
                    // or once readyState passes 2.
                    view.evaluateJavascript("""
(function(){
 if(window.__bkLN){try{window.bkVol($vol);}catch(e){} return;} window.__bkLN=1;
 var WANT=${JSONObject.quote(wantPath)},MATCH=${JSONObject.quote(matchText)},navT=0,clickT=0,ticks=0;
 var fixedFor=null,vid=null,hooked=false,tries=0,sent=false;
 function pick(){var vs=document.querySelectorAll('video'),best=null,ba=-1;
  for(var i=0;i<vs.length;i++){var r=vs[i].getBoundingClientRect(),a=r.width*r.height;if(a>ba){ba=a;best=vs[i];}}return best;}
 var st=document.createElement('style');
 st.textContent='html,body{overflow:hidden!important;background:#000!important}.__bka{transform:none!important;filter:none!important;perspective:none!important;contain:none!important;will-change:auto!important;overflow:visible!important;clip-path:none!important;backdrop-filter:none!important}.__bkc{position:fixed!important;left:0!important;top:0!important;width:100vw!important;height:100vh!important;max-width:none!important;max-height:none!important;z-index:2147483646!important;background:#000!important;margin:0!important;padding:0!important;transform:none!important}.__bkh{display:none!important}html.__bkw::after{content:"";position:fixed;left:0;top:0;right:0;bottom:0;background:#000;z-index:2147483647}.__bkc video{width:100%!important;height:100%!important;object-fit:contain!important}';
 document.head.appendChild(st);document.documentElement.classList.add('__bkw');
 function clickConsent(){ if(tries++>12)return;
  var bs=document.querySelectorAll('button,[role=button],a');
  for(var i=0;i<bs.length;i++){var t=(bs[i].innerText||'').trim();
   if(/^(accept all|accept|i agree|agree|got it|allow|continue|ok|close)$/i.test(t)&&bs[i].offsetParent!==null){try{bs[i].click();}catch(e){}}}}
 window.bkGo=function(p,m){WANT=p;MATCH=m;ticks=0;navT=-10;clickT=-10;vid=null;fixedFor=null;sent=false;hooked=false;document.documentElement.classList.add('__bkw');};
 window.bkVol=function(x){try{var v=vid||pick();if(v){v.volume=Math.max(0,Math.min(1,x/100));v.muted=(x<=0);}}catch(e){}};
 window.bkPause=function(){try{var v=vid||pick();if(v)v.pause();}catch(e){}};
 window.bkPlay=function(){try{var v=vid||pick();if(v)v.play();}catch(e){}};
 window.bkToggle=function(){try{var v=vid||pick();if(v){if(v.paused)v.play();else v.pause();}}catch(e){}};
 window.bkMutedPlay=function(){try{var v=vid||pick();if(v){v.muted=true;v.play();setTimeout(function(){window.bkVol($vol);},1500);}}catch(e){}};
 function drive(){ ticks++;
  var heavy=!vid||ticks<15; if(!heavy&&ticks%5!==0) return;
  if(heavy){
  var cb=document.querySelectorAll('button,[role=button],a,span,div');
  for(var k=0;k<cb.length;k++){var ce=cb[k];if(ce.children.length>2||ce.offsetParent===null)continue;var ct=(ce.innerText||'').trim();
   if(/^(reject all|decline all|confirm my choices)$/i.test(ct)||(ticks>10&&/^(allow all|accept all)$/i.test(ct))){try{ce.click();}catch(x){}}}
  var bs=document.querySelectorAll('button,[role=button],a,div');
  for(var i=0;i<bs.length;i++){var e=bs[i]; if(e.children.length<3&&/^yes,? make this my city/i.test((e.innerText||'').trim())){try{e.click();}catch(x){} return;}}
  }
  var p=location.pathname;
  if(p.indexOf('/channels')!==0){ if(ticks-navT>6){navT=ticks;try{window.next.router.push('/channels');}catch(e){location.href='/channels';}} return;}
  if(WANT&&p!==WANT&&MATCH){ var rows=document.querySelectorAll('.epgRow-channel');
   if(rows.length&&ticks-clickT>4){clickT=ticks;for(var j=0;j<rows.length;j++){if((rows[j].innerText||rows[j].textContent||'').indexOf(MATCH)>=0||(rows[j].innerHTML||'').indexOf(MATCH)>=0){try{rows[j].click();}catch(e){}break;}}}}
 }
 setInterval(function(){
  if(!st.isConnected){try{(document.head||document.documentElement).appendChild(st);}catch(e){}}
  drive();
  if(WANT&&location.pathname!==WANT){var ov=document.querySelectorAll('video');for(var z=0;z<ov.length;z++){try{ov[z].muted=true;ov[z].pause();}catch(e){}}vid=null;return;}
  var v=pick(); if(!v){clickConsent();return;}
  if(v!==vid){vid=v;hooked=false;sent=false;}
  var bc=(v.closest&&v.closest('.video-js'))||v;
  if(bc!==fixedFor||!bc.classList.contains('__bkc')){fixedFor=bc;bc.classList.add('__bkc');
   try{var hn=bc;while(hn&&hn!==document.body){var sb=hn.parentElement?hn.parentElement.children:[];for(var q=0;q<sb.length;q++){var se=sb[q];if(se!==hn&&se.tagName!=='SCRIPT'&&se.tagName!=='STYLE'&&se.tagName!=='LINK')se.classList.add('__bkh');}hn=hn.parentElement;}}catch(e){}
   document.documentElement.classList.remove('__bkw');
   try{var an=bc.parentElement;while(an&&an!==document.documentElement){an.classList.add('__bka');an=an.parentElement;}}catch(e){}}
  if(!hooked){hooked=true;
   v.addEventListener('playing',function(){sent=true;Bk.state(1);});
   try{Bk.ready(0);}catch(e){}
   window.bkVol($vol);}
  if(v.paused&&!v.ended){try{var p=v.play();if(p&&p.catch)p.catch(function(){window.bkMutedPlay();});}catch(e){}}
  if(!sent&&!v.paused&&v.readyState>2){sent=true;Bk.state(1);}
 },500);
})();""", null)
                }
                // Retro embed segment loaded: drive it toward playing — press a play button or the
                // centre of the picture, keep calling play(), prove "playing" by currentTime
                // advancing, and end the segment on the clock (Bk.endSeg).
                if (ytv.embedNow && url?.startsWith("http") == true && view != null) {
                    // The window.__bk guard keeps a second page-finished event from installing it
                    // twice. kick() runs once a second for 61 calls. A play-control or centre
                    // press is tried on tries 2, 5, 8 and so on, and each stuck try sends an
                    // "embed:" note to the badge. Bk.ready comes at 9 s at the latest, and
                    // Bk.endSeg(embedG) fires after E seconds.
                    view.evaluateJavascript("""
(function(){ if(window.__bk)return; window.__bk=1; var G=${ytv.embedG},E=${ytv.embedE},done=false,rdy=false;
 function V(){return document.querySelector('video');}
 window.bkVol=function(x){try{var v=V();if(v){v.volume=Math.max(0,Math.min(1,x/100));v.muted=(x<=0);}}catch(e){}};
 window.bkPause=function(){try{V().pause()}catch(e){}}; window.bkPlay=function(){try{V().play()}catch(e){}};
 window.bkToggle=function(){try{var v=V();if(v.paused)v.play();else v.pause();}catch(e){}}; window.bkMutedPlay=function(){try{var v=V();v.muted=true;v.play();}catch(e){}};
 var last=-1,tries=0;
 function press(){try{var b=document.querySelector('.bigPlayUI,[class*="bigPlay"],[class*="BigPlay"],.vjs-big-play-button,[class*="play-button"],[class*="playButton"],[aria-label="Play"],[title="Play"],[data-a-target="player-play-pause-button"]');
   if(b){b.click();return 'button';}
   var el=document.elementFromPoint(window.innerWidth/2,window.innerHeight/2);
   if(el){['pointerdown','mousedown','pointerup','mouseup','click'].forEach(function(t){el.dispatchEvent(new MouseEvent(t,{bubbles:true,cancelable:true,view:window,clientX:window.innerWidth/2,clientY:window.innerHeight/2}));});return 'centre';}
   return 'nothing';}catch(e){return 'error';}}
 function kick(){try{var v=V(),moving=v&&!v.paused&&v.currentTime>0&&v.currentTime!==last;
   if(v)last=v.currentTime;
   if(moving){ if(!rdy){rdy=true;Bk.ready(0);} Bk.state(1); Bk.note(''); return; }
   tries++;
   var how='';
   if(v&&v.paused){var p=v.play(); if(p&&p.catch)p.catch(function(){try{v.muted=true;v.play();}catch(e){}}); how='play';}
   if(tries%3==2) how+=' '+press();
   Bk.note('embed: '+(v?('video '+(v.paused?'paused':'waiting')+' t='+Math.round(v.currentTime)+' src='+(v.currentSrc?'yes':'no')):'no video yet')+' '+how+' try '+tries);
 }catch(e){Bk.note('embed: '+e);}}
 var n=0,t=setInterval(function(){kick(); if(++n>60)clearInterval(t);},1000);
 setTimeout(function(){ if(!rdy){rdy=true;Bk.ready(0);} },9000);
 setTimeout(function(){ if(!done){done=true;Bk.endSeg(G);} },E*1000);
})();""", null)
                }
            }
            else -> super.onPageFinished(view, url)
        }
    }
    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?) {
        when (classId) {
            0 -> {
                val ytv = owner as YtView
                // Local News: if the chosen Local Now slug returns 4xx, fall back to the pittsburgh
                // feed ONCE and say so. Only the main frame — never sub-resources.
                if (ytv.localMode && request?.isForMainFrame == true) {
                    // A missing response counts as 0, which is outside 400..499 and so never falls
                    // back.
                    val code = response?.statusCode ?: 0
                    if (code in 400..499 && !ytv.lnFallbackTried) {
                        ytv.lnFallbackTried = true
                        Log.w("BooKooYT", "Local Now has no page for '${ytv.lnSlug}' (HTTP ${response?.statusCode}); using pittsburgh")
                        // Post the fallback: we're inside a WebView callback.
                        ytv.h.post { view?.loadUrl(LocalNews.PITTSBURGH[0].url) }
                    }
                }
            }
            else -> super.onReceivedHttpError(view, request, response)
        }
    }
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        when (classId) {
            // Outside Local News, returning true cancels main-frame navigations away from the
            // player page while subframes load normally. Local News lets every navigation through.
            0 -> return if ((owner as YtView).localMode) false else (request?.isForMainFrame == true)
            else -> return request?.isForMainFrame == true // keep the player in place
        }
    }
    /**
     * The URL-string overload that older WebView versions call. Outside Local News it cancels
     * every navigation it sees, and the overlay cancels all of them.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        when (classId) {
            0 -> return !(owner as YtView).localMode
            else -> return true
        }
    }
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        when (classId) {
            0 -> {
                val ytv = owner as YtView
                // Returning true keeps the app alive; drop the dead view on the main thread and say so.
                Log.w("BooKooYT", "WebView renderer gone")
                // Because fail(-2) runs after destroyWeb, any skip it triggers goes through
                // loadPage and builds a fresh WebView.
                ytv.h.post { ytv.destroyWeb(); ytv.fail(-2) }
                return true
            }
            else -> {
                val ov = owner as TrailerOverlay
                Log.w("BooKooTrailer", "renderer gone")
                // Returning true tells the WebView the app handled the loss. The overlay only
                // stops its trailer, on the main thread.
                ov.h.post { ov.stopTrailer() }
                return true
            }
        }
    }
}
