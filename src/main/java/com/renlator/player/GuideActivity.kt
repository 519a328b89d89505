/*
 * Shows a TV programme guide: a button bar, an info strip with art, details and a live preview of
 * the focused channel, and a twelve-hour time grid with one lane per channel. build() lays out the
 * whole screen from Repo.guideRows and can be run again through reloadGuide. Shared Ref holders
 * and arrays carry state between the focus, scroll and first-layout listeners it creates and the
 * companion helpers showCurrent and fetchVisible. Programme cells are only built for rows near the
 * visible area. The activity also installs itself in global hooks (Net.play, Loader listeners,
 * GuideNewsRefresh) and clears them in onDestroy only if they are still its own. It runs a
 * one-minute refresh tick, a ten-minute idle screensaver, and a reorder/hide dialog and a search
 * dialog for channels.
 */
package com.renlator.player

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import coil.Coil
import coil.request.ImageRequest
import com.renlator.player.Net.hm
import kotlin.jvm.internal.Ref

/**
 * The programme guide: a top bar, the info strip with the preview, a time header and one row per
 * channel of [Repo.guideRows] (narrowed by [genreFilter]), programme cells placed by time.
 */
class GuideActivity : AppCompatActivity() {
    /** Kinds of the genre filter: entry 0 shows every row, the others match ProSources' genre rules. */
    val FILTERS: List<String> = listOf("All channels") + ProSources.RULES.map { it.first }
    val FILTER_COLORS: IntArray = intArrayOf(Color.WHITE, -11751600, -12627531, -1072842, -16121, -6543440, -10011977, -26624, -5317)
    /**
     * Index into FILTERS; 0 means no filtering, and N selects ProSources.RULES[N - 1] in build().
     */
    var genreFilter = 0
    /**
     * Set in onCreate; each call moves to the next filter, wrapping back to 0 after the last, and
     * rebuilds the grid.
     */
    var cycleFilter: (() -> Unit)? = null
    /**
     * Rows of the last build after the genre filter, in grid order.
     */
    var guideRows: List<Channel> = emptyList()
    lateinit var numberBadge: TextView
    /**
     * Created once in onCreate and kept across builds; build() moves its view into each new info
     * strip.
     */
    lateinit var preview: Preview
    var trailer: TrailerOverlay? = null
    /**
     * View that gets focus back when the trailer closes.
     */
    var trailerFocus: View? = null
    /**
     * Channel the preview is tuned back to in trailerClosed; cleared there so it is used only
     * once.
     */
    var trailerResume: Channel? = null
    val updHandler = Handler(Looper.getMainLooper())
    /** Refreshes the info strip of the focused row every minute. */
    val updTick: Runnable = object : Runnable {
        // Runs on the main looper and posts itself again every 60000 ms (one minute); onDestroy
        // removes it.
        override fun run() {
            // Stops the chain once the activity is finishing, because it does not post itself
            // again.
            if (isFinishing) return
            infoRefresh?.invoke()
            showNews()
            SmartRemind.check(this@GuideActivity)
            updHandler.postDelayed(this, 60000L)
        }
    }
    /**
     * Stored from elapsedRealtime, which is monotonic and does not follow wall-clock changes.
     */
    var guideCreateUptime = 0L

    /**
     * Channel of the last row shown in the info strip; showCurrent sets it, and play, Options,
     * MENU and resumes use it.
     */
    private var focused: Channel? = null
    /** The lineup of the last build; a screen that changed it makes [onResume] build again. */
    private var built: List<Channel>? = null
    /**
     * Built by each build() around that build's views, so it always fills the current strip.
     */
    private var infoRefresh: (() -> Unit)? = null
    /**
     * Non-null only while the screensaver overlay is on screen; dispatchKeyEvent and the bounce
     * runnable test it.
     */
    private var saver: FrameLayout? = null
    /**
     * Posted by poke after ten idle minutes, then cancelled on every key, pause and destroy.
     */
    private val idle = Runnable { startSaver() }
    /**
     * Created lazily on the first digit key.
     */
    private val numbers by lazy { AcctAction(this, 10)() as NumberEntry }
    private val offerOv by lazy { AcctAction(this, 9)() as TextView }
    /**
     * Hooks are kept as fields so onDestroy can compare them by identity (===); a new lambda would
     * never match.
     */
    private val playHook: (Activity, Channel) -> Unit = { _, ch -> play(ch) }
    private val epgHook: () -> Unit = { reloadGuide("epg") }
    /**
     * runOnUiThread makes the rebuild run on the UI thread whatever thread calls the hook.
     */
    private val lineupHook: () -> Unit = { runOnUiThread { reloadGuide("lineup") } }
    private val newsHook: () -> Unit = { showNews() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        guideCreateUptime = SystemClock.elapsedRealtime()
        Ideas.app = applicationContext
        preview = Preview(this, 300)
        cycleFilter = {
            genreFilter = (genreFilter + 1) % FILTERS.size
            reloadGuide("filter " + FILTERS[genreFilter])
        }
        // These globals hold one owner each, so the most recently created guide receives the
        // callbacks.
        Net.play = playHook
        Loader.epgListener = epgHook
        Loader.channelsListener = lineupHook
        GuideNewsRefresh.news = newsHook
        build()
        // Background jobs start after build(), and only once per activity instance.
        if (GuideExtras.crawlOn(this)) Thread(BackgroundJob(applicationContext, 1), "bk-headlines").start()
        // Account push, Pro recheck and the web channels' check
        for (id in intArrayOf(0, 2, 7)) Thread(BackgroundJob(applicationContext, id), "bk-cloud-$id").start()
    }

    override fun onResume() {
        super.onResume()
        // != compares list contents, so a Repo.guideRows that was replaced by an equal list does
        // not cause a rebuild.
        if (built != Repo.guideRows) reloadGuide("lineup changed")
        // The preview was released when the player opened; take it up again on the focused row.
        if (preview.blocked && trailer?.showing != true) {
            preview.blocked = false
            focused?.let { tune(it) }
        }
        // Restarts the screensaver countdown when the screen comes back.
        poke()
    }

    override fun onPause() {
        super.onPause()
        // The preview player is let go whenever the guide is not in front; onResume tunes it
        // again.
        preview.release()
        GuideExtras.main.removeCallbacks(idle)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending callback and message, including updTick.
        updHandler.removeCallbacksAndMessages(null)
        GuideExtras.main.removeCallbacks(idle)
        // Clearing saver also stops the bounce runnable, which checks saver !== lay on each run.
        saver = null
        preview.release()
        // A guide started in our place may have taken the hooks already.
        if (Net.play === playHook) Net.play = null
        if (Loader.epgListener === epgHook) Loader.epgListener = null
        if (Loader.channelsListener === lineupHook) Loader.channelsListener = null
        if (GuideNewsRefresh.news === newsHook) GuideNewsRefresh.news = null
    }

    /** Builds the whole screen from the current lineup; [reloadGuide] calls it again. */
    private fun build() {
        // The new grid's GuideFirstLayoutTask posts the tick again; one guide tick already
        // waiting stays.
        updHandler.removeCallbacks(updTick)
        val now = System.currentTimeMillis()
        // genreFilter 0 gives getOrNull(-1), which is null, so every row is shown; genreFilter 2
        // uses RULES[1].
        val kind = ProSources.RULES.getOrNull(genreFilter - 1)?.second
        val chans = if (kind == null) Repo.guideRows else Repo.guideRows.filter { ch ->
            val prog = Net.nowNext(Repo.programmesFor(ch)).first
            // The rule is matched against the lowercased text of the name, group, current title
            // and categories joined by spaces; a row with no current programme is matched on its
            // name and group only.
            kind.containsMatchIn(listOfNotNull(ch.name, ch.group, prog?.title, prog?.categories?.joinToString(" ")).joinToString(" ").lowercase())
        }
        guideRows = chans
        // The unfiltered lineup is stored, so onResume only rebuilds when the lineup changed, not
        // when the filter narrows it.
        built = Repo.guideRows
        if (kind != null && chans.isEmpty()) shortToast("No ${FILTERS[genreFilter]} channels right now")

        val rowH = Net.dp(this, 52)
        val chW = Net.dp(this, 150)
        val headH = Net.dp(this, 26)
        val artWidth = Net.dp(this, 84)
        val artHeight = Net.dp(this, 118)
        // Half an hour is 240dp wide; the grid starts on the half hour before the last one.
        val pxPerMs = Net.dp(this, 240) / 1800000f
        // Rounds down to a half-hour boundary of epoch time, then goes back one slot; at 14:47 the
        // grid starts at 14:00.
        val gridStart = now - now % 1800000L - 1800000L
        val gridEnd = gridStart + 12 * 3600000L
        // Twelve hours make 24 half-hour slots of 240dp, so the grid is 5760dp wide.
        val gridW = x(pxPerMs, gridStart, gridEnd)
        // Rows per screen plus four; for example, 1080 px height and 104 px rows give 10 + 4 = 14.
        val fetchRows = resources.displayMetrics.heightPixels / rowH + 4

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(-16445412)

        // Top bar
        val bar = LinearLayout(this)
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.setPadding(Net.dp(this, 12), Net.dp(this, 4), Net.dp(this, 12), Net.dp(this, 4))
        bar.addView(Net.label(this, "Guide", 18f, Color.WHITE), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Guest means not signed in to Pro but with a non-empty stored acct_mode; guests get
        // AcctAction 0 on Latest and Sources.
        val guest = !Pro.signedIn(this) && getSharedPreferences("bookoo_free", MODE_PRIVATE).getString("acct_mode", "").orEmpty().isNotEmpty()
        // Each call adds the new label to the bar as a side effect, so the calls below set the
        // button order.
        fun button(label: String, action: () -> Any?) = Net.label(this, label, 14f, Color.WHITE).apply {
            isFocusable = true
            setPadding(Net.dp(this@GuideActivity, 10), Net.dp(this@GuideActivity, 4), Net.dp(this@GuideActivity, 10), Net.dp(this@GuideActivity, 4))
            setOnClickListener { action() }
            setOnFocusChangeListener { v, hasFocus -> Net.focusFx(v, hasFocus, 1.08f) }
            bar.addView(this)
        }
        button("\uD83D\uDD0D Search", AcctAction(this, 3))
        button("\u25CF ${FILTERS[genreFilter]}", AcctAction(this, 2))
        button("\u25A6 On now", AcctAction(this, 5))
        button("\u2728 Latest", if (guest) AcctAction(this, 0) else AcctAction(this, 1))
        button("\u2B50 Pro", AcctAction(this, 6))
        button("\uD83D\uDCE1 Sources", if (guest) AcctAction(this, 0) else AcctAction(this, 7))
        // Falls back to the first row when nothing is focused yet; with no rows the click does
        // nothing.
        button("\u2699 Options") { GuideChannelAction(this, focused ?: chans.firstOrNull() ?: return@button Unit, 3)() }
        root.addView(bar)

        // Info strip: art, programme details, preview
        val info = LinearLayout(this)
        info.setPadding(Net.dp(this, 12), Net.dp(this, 4), Net.dp(this, 12), Net.dp(this, 6))
        val artBox = FrameLayout(this)
        val infoArt = ImageView(this)
        infoArt.scaleType = ImageView.ScaleType.CENTER_CROP
        // Placeholder behind the art; showCurrent fills it with the channel's first letter and
        // hides it once an image loads.
        val infoArtPh = Net.label(this, "", 28f, -7288071)
        infoArtPh.gravity = Gravity.CENTER
        infoArtPh.setBackgroundColor(-14671840)
        artBox.addView(infoArtPh, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Added after the placeholder, so a loaded image is drawn on top of it.
        artBox.addView(infoArt, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        info.addView(artBox, LinearLayout.LayoutParams(artWidth, artHeight))
        val text = LinearLayout(this)
        text.orientation = LinearLayout.VERTICAL
        text.setPadding(Net.dp(this, 12), 0, Net.dp(this, 12), 0)
        val programmeTitle = Net.label(this, "", 20f, Color.WHITE)
        programmeTitle.maxLines = 1
        programmeTitle.typeface = Typeface.DEFAULT_BOLD
        val programmeTime = Net.label(this, "", 13f, -7288071)
        val pgBox = LinearLayout(this)
        pgBox.gravity = Gravity.CENTER_VERTICAL
        val pgFill = View(this)
        pgFill.setBackgroundColor(Net.ACCENT)
        val pgRest = View(this)
        pgRest.setBackgroundColor(0x33FFFFFF)
        val pgText = Net.label(this, "", 11f, -7288071)
        // The progress bar is two weighted views whose weights showCurrent sets to the elapsed and
        // remaining parts.
        pgBox.addView(pgFill, LinearLayout.LayoutParams(0, Net.dp(this, 3), 0f))
        pgBox.addView(pgRest, LinearLayout.LayoutParams(0, Net.dp(this, 3), 1f))
        pgBox.addView(pgText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = Net.dp(this@GuideActivity, 8) })
        val programmeExtra = Net.label(this, "", 12f, -5592406)
        programmeExtra.maxLines = 1
        val programmeDesc = Net.label(this, "", 13f, -2236963)
        programmeDesc.addOnLayoutChangeListener(FitMaxLinesListener())
        val programmeRate = Net.label(this, "", 12f, Net.ACCENT)
        text.addView(programmeTitle)
        text.addView(programmeTime)
        text.addView(pgBox, LinearLayout.LayoutParams(Net.dp(this, 260), ViewGroup.LayoutParams.WRAP_CONTENT))
        text.addView(programmeExtra)
        // Weight 1 with height 0 gives the description whatever height is left in the strip.
        text.addView(programmeDesc, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        text.addView(programmeRate)
        info.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        (preview.view.parent as? LinearLayout)?.removeView(preview.view)
        info.addView(preview.view)
        root.addView(info, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Time header, scrolled together with the grid
        val headRow = LinearLayout(this)
        // A spacer as wide as the channel column, so the time labels line up with the programme
        // lanes.
        headRow.addView(View(this), LinearLayout.LayoutParams(chW, headH))
        val headHsv = HorizontalScrollView(this)
        headHsv.isHorizontalScrollBarEnabled = false
        val head = FrameLayout(this)
        var t = gridStart
        while (t < gridEnd) {
            val lbl = Net.label(this, hm.format(t), 12f, -7288071)
            // Each label is one 240dp slot wide and sits 4dp to the right of its half-hour line.
            head.addView(lbl, FrameLayout.LayoutParams(Net.dp(this, 240), headH).apply { leftMargin = x(pxPerMs, gridStart, t) + Net.dp(this@GuideActivity, 4) })
            t += 1800000L
        }
        headHsv.addView(head, FrameLayout.LayoutParams(gridW, headH))
        headRow.addView(headHsv, LinearLayout.LayoutParams(0, headH, 1f))
        root.addView(headRow)

        // Grid: the channel column and the programme rows
        val vs = ScrollView(this)
        vs.isVerticalScrollBarEnabled = false
        val body = LinearLayout(this)
        val col = LinearLayout(this)
        col.orientation = LinearLayout.VERTICAL
        val gridHsv = HorizontalScrollView(this)
        gridHsv.isHorizontalScrollBarEnabled = false
        val gridCol = LinearLayout(this)
        gridCol.orientation = LinearLayout.VERTICAL
        body.addView(col, LinearLayout.LayoutParams(chW, ViewGroup.LayoutParams.WRAP_CONTENT))
        gridHsv.addView(gridCol, FrameLayout.LayoutParams(gridW, ViewGroup.LayoutParams.WRAP_CONTENT))
        body.addView(gridHsv, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        vs.addView(body)
        root.addView(vs, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val syncing = Ref.BooleanRef()
        // Each scroller's listener is given the other scroller and the same syncing flag.
        gridHsv.setOnScrollChangeListener(HorizontalSyncScrollListener(syncing, headHsv, 0))
        headHsv.setOnScrollChangeListener(HorizontalSyncScrollListener(syncing, gridHsv, 1))

        // artKey and artUrl hold the strip's current programme and image; async results that no
        // longer match them are dropped.
        val artKey = Ref.ObjectRef<String>()
        artKey.element = ""
        val artUrl = Ref.ObjectRef<String>()
        artUrl.element = ""
        val metaToken = Ref.LongRef()
        // rendered marks rows whose programme cells are built; cellFill holds each row's
        // channel-cell filler until fetchVisible first runs it.
        val rendered = BooleanArray(chans.size)
        val renderedSet = HashSet<Int>()
        val cellFill = arrayOfNulls<() -> Unit>(chans.size)
        val rows = ArrayList<LinearLayout>()
        val favKeys = Layout.favs.toSet()
        // Favourite membership is worked out once per build and shared by every row's CellBuilder.
        val favSet = chans.filterTo(HashSet()) { Layout.key(it) in favKeys }
        chans.forEachIndexed { i, ch ->
            val cell = LinearLayout(this)
            cell.isFocusable = true
            cell.setBackgroundColor(if (i % 2 == 0) -15392734 else -15787492)
            // Row badges number Repo.guideRows, as typed numbers (NumbersHandler) do.
            cellFill[i] = CellBuilder(this, ch, if (kind == null) i else Repo.guideRows.indexOf(ch), cell, favSet)
            cell.onFocusChangeListener = ShowCurrentFocusListener(i, ch, cellFill, this, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, artWidth, artHeight)
            cell.setOnClickListener(GuideClickListener(this, ch, 0))
            cell.setOnLongClickListener { GuideChannelAction(this, ch, 5)(); true }
            // The channel cell and its lane share rowH, so both columns stay aligned row for row.
            col.addView(cell, LinearLayout.LayoutParams(chW, rowH))
            val lane = LinearLayout(this)
            lane.setBackgroundColor(if (i % 2 == 0) -15392734 else -15787492)
            gridCol.addView(lane, LinearLayout.LayoutParams(gridW, rowH))
            rows.add(lane)
        }
        // The listener is given the same state that fetchVisible takes, so the rows built follow
        // the vertical scroll.
        vs.setOnScrollChangeListener(GuideScrollListener(pxPerMs, rowH, fetchRows, artWidth, artHeight, gridStart, gridEnd, pgFill, pgRest, infoArt, pgBox, col, vs, programmeTitle, programmeTime, pgText, programmeExtra, programmeDesc, programmeRate, infoArtPh, this, rows, renderedSet, chans, metaToken, artKey, artUrl, cellFill, rendered))
        infoRefresh = { focused?.let { showCurrent(this, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, artWidth, artHeight, it) } }

        val frame = FrameLayout(this)
        frame.addView(root, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        numberBadge = Net.label(this, "", 26f, Color.WHITE)
        numberBadge.setPadding(Net.dp(this, 16), Net.dp(this, 8), Net.dp(this, 16), Net.dp(this, 8))
        numberBadge.setBackgroundColor(-536870912)
        numberBadge.visibility = View.GONE
        frame.addView(numberBadge, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply { topMargin = Net.dp(this@GuideActivity, 48); rightMargin = Net.dp(this@GuideActivity, 24) })
        // Replaces the previous build's views; anything added with addContentView is dropped with
        // them.
        setContentView(frame)
        // The headlines crawl (AcctAction 9) goes back on top of the new screen.
        if (offerOv.parent == null) addContentView(offerOv, offerOv.layoutParams)

        // The row to focus: a neighbour after hiding a channel, the channel that was playing, or
        // the one the caller names.
        val focusRow = Ref.IntRef()
        val sid = intent.getStringExtra("startupStreamId")
        // The first non-null choice wins: a one-shot focusIdx, then the focused channel if it is
        // still in the grid, then the startup stream id, then idx.
        val want = Repo.channels.getOrNull(intent.getIntExtra("focusIdx", -1))
            ?: focused?.takeIf { it in chans }
            ?: sid?.let { s -> chans.firstOrNull { it.streamId == s } }
            ?: Repo.channels.getOrNull(intent.getIntExtra("idx", -1))
        // indexOf returns -1 when there is no match or want is null, so focus falls back to row 0.
        focusRow.element = chans.indexOf(want).coerceAtLeast(0)
        // Removed so a later rebuild does not jump back to this row.
        intent.removeExtra("focusIdx")
        // Posted, so it runs after the new tree has been laid out and row positions are known.
        root.post(GuideFirstLayoutTask(col, focusRow, chans, vs, rowH, headH, info, bar, this, now, gridHsv, headHsv, root, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, artWidth, artHeight, gridStart, pxPerMs, rendered, renderedSet, cellFill, rows, fetchRows, gridEnd))
    }

    /** OK on a channel cell or one of its programmes. */
    fun guideOk(ch: Channel) {
        Log.i("BooKooGuide", "ok ${channelDisplayName(ch.name)}")
        play(ch)
    }

    /** Opens the channel full screen, or hands it back to the player that asked for a pick. */
    fun play(ch: Channel) {
        // The preview player live on ch is detached and goes to the player, which adopts it;
        // PlayerHandoff.expire releases it if nobody does.
        val live = preview.sp?.takeIf { it.isLiveOn(ch) && !intent.getBooleanExtra("fromPlayer", false) }
        // sp is cleared before the release below, so that release has no reference to the player
        // being handed over.
        if (live != null) { preview.sp = null; PlayerHandoff.held = live; PlayerHandoff.h.postDelayed(PlayerHandoff.expire, 5000L) }
        preview.release()
        if (intent.getBooleanExtra("fromPlayer", false)) {
            // The picked channel goes back as both index and stream id, and the guide closes
            // without starting a new player.
            setResult(RESULT_OK, Intent().putExtra("idx", Repo.channels.indexOf(ch)).putExtra("sid", ch.streamId))
            finish()
            return
        }
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("idx", Repo.channels.indexOf(ch)).putExtra("sid", ch.streamId).putExtra("group", ch.group))
    }

    /**
     * Uses the programme airing now, or null when there is none.
     */
    fun chPopup(ch: Channel) = chPopup(ch, Net.nowNext(Repo.programmesFor(ch)).first)

    /** The channel's actions; [p] is the programme they are about, when there is one. */
    fun chPopup(ch: Channel, p: Programme?) {
        // Label and action pairs, shown by Net.popup in the order they are added.
        val items = ArrayList<Pair<String, () -> Any?>>()
        items += "\u25B6 Play ${channelDisplayName(ch.name)}" to GuideChannelAction(this, ch, 4)
        if (p != null) {
            items += "\uD83D\uDD14 Follow \u201C${p.title}\u201D" to ChPopupAction(this, p.title)
            // Reminders are only offered for programmes that have not started yet.
            if (p.start > System.currentTimeMillis()) items += "\u23F0 Remind me at ${hm.format(p.start)}" to { SmartRemind.remind(this, ch, p) }
            items += "\uD83D\uDC4D More like \u201C${p.title}\u201D" to ChannelVoteAction(this, ch, p.title, 0)
            items += "\uD83D\uDC4E Less like this" to ChannelVoteAction(this, ch, p.title, 1)
            if (MovieDetect.check(ch, p).isMovie) items += "\uD83C\uDFAC Watch the trailer" to {
                // The trailer URL is looked up off the UI thread; the result is shown only if the
                // guide is still open.
                Thread(IdeasTask({
                    val url = MovieDetect.trailerUrl(this, ch, p)
                    runOnUiThread { if (!isFinishing) MovieOfferHandler(this, 0)(ch, p, url) }
                }, 11, "trailer"), "bk-trailer").start()
            }
        }
        if (Retro.isRetro(ch)) {
            val pos = Retro.now(ch, System.currentTimeMillis())
            // pos.first is the index of the segment playing now; a missing lineup or index gives
            // null.
            val seg = if (pos != null) Retro.lineup(ch)?.segs?.getOrNull(pos.first) else null
            // Ad segments get no play or list entries.
            if (seg != null && !seg.ad) {
                items += "\u23EE Play \u201C${seg.item.title}\u201D from the start" to RetroItemAction(this, seg.item, 0)
                items += "\u2795 Add \u201C${seg.item.title}\u201D to a list" to RetroItemAction(this, seg.item, 1)
            }
            items += "\uD83D\uDD00 Episode order" to GuideChannelAction(this, ch, 1)
        }
        val k = Layout.key(ch)
        items += (if (k in Layout.favs) "\u2606 Remove from favorites" else "\u2605 Add to favorites") to {
            // remove returns false when the key was absent, so one line toggles the favourite
            // either way.
            if (!Layout.favs.remove(k)) Layout.favs.add(k)
            // The layout is saved and reapplied before the rebuild, so the new grid reflects the
            // change.
            Layout.save(); Repo.applyLayout(); reloadGuide("favorite ${channelDisplayName(ch.name)}")
        }
        items += "\u2195 Reorder / hide channels of \u201C${ch.group}\u201D" to GuideChannelAction(this, ch, 0)
        items += "\uD83D\uDC41 Manage channels\u2026" to { manageChannels(ch) }
        items += "\uD83D\uDEAB Hide this channel" to GuideChannelAction(this, ch, 2)
        if (ch.group.isNotBlank()) items += "\uD83D\uDE48 Hide group \u201C${ch.group}\u201D" to ChPopupAction(ch.group, this)
        Net.popup(this, channelDisplayName(ch.name), items)
    }

    /** The reorder / hide list of the channel's group, driven by the remote. */
    fun manageChannels(ch: Channel) {
        val group = ch.group
        val order = Layout.chOrder[group] ?: emptyList()
        // Channels listed in the stored order come first; unlisted ones sort as Int.MAX_VALUE and
        // keep their Repo.all order, because sortedBy is stable.
        val list = ArrayList(Repo.all.filter { it.group == group }.sortedBy { order.indexOf(Layout.key(it)).let { i -> if (i >= 0) i else Int.MAX_VALUE } })
        // A group with no channels opens no dialog.
        if (list.isEmpty()) return
        // A working copy of the hidden keys for this group; manageChannelsDone writes it back.
        val hid: MutableSet<String> = list.map { Layout.key(it) }.filterTo(HashSet()) { it in Layout.hiddenCh }
        val sel = Ref.IntRef()
        // Selection starts on the channel the dialog was opened for, or on row 0 if it is not
        // found.
        sel.element = list.indexOfFirst { Layout.key(it) == Layout.key(ch) }.coerceAtLeast(0)
        // grab is true while a channel is picked up to be moved; changed tells manageChannelsDone
        // whether to save.
        val grab = Ref.BooleanRef()
        val changed = Ref.BooleanRef()
        val rowsBox = LinearLayout(this)
        rowsBox.orientation = LinearLayout.VERTICAL
        val scroll = ScrollView(this)
        scroll.addView(rowsBox)
        val box = LinearLayout(this)
        box.orientation = LinearLayout.VERTICAL
        box.setPadding(Net.dp(this, 16), Net.dp(this, 14), Net.dp(this, 16), Net.dp(this, 12))
        box.setBackgroundColor(-16445412)
        box.addView(Net.label(this, "Channels of $group", 18f, Color.WHITE))
        box.addView(Net.label(this, "\u25b2\u25bc = choose   OK = pick up / drop   \u25c0\u25b6 = hide / show   BACK = done", 12f, -7288071))
        box.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Net.dp(this, 300)))
        val dialog = Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
        dialog.setContentView(box)
        dialog.setOnKeyListener(ManageChannelsKeyListener(grab, sel, list, changed, rowsBox, scroll, hid, this, dialog, group, ch))
        manageChannelsRender(rowsBox, list, scroll, hid, this, grab, sel)
        dialog.show()
    }

    /** The search dialog: a text field and the matching channels and programmes. */
    fun openGuideSearch(q: String) {
        // matches and labels are parallel lists: entry i of the list view plays matches[i].
        val matches = ArrayList<Channel>()
        val labels = ArrayList<String>()
        val dialog = Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
        val box = LinearLayout(this)
        box.orientation = LinearLayout.VERTICAL
        box.setPadding(Net.dp(this, 16), Net.dp(this, 12), Net.dp(this, 16), Net.dp(this, 12))
        box.setBackgroundColor(-16445412)
        val field = EditText(this)
        field.hint = "Channel or programme"
        field.setSingleLine()
        val list = ListView(this)
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
        list.adapter = adapter
        val pick = GuideListPickListener(matches, this)
        // The dialog is dismissed before the pick is handled.
        list.setOnItemClickListener { _, _, i, _ -> dialog.dismiss(); pick.onClick(dialog, i) }
        fun find(s: String) {
            matches.clear(); labels.clear()
            // Blank or whitespace-only input clears the list.
            val w = s.trim().lowercase()
            if (w.isNotEmpty()) {
                // Channel-name hits are listed before programme hits.
                for (ch in Repo.guideRows) if (channelDisplayName(ch.name).lowercase().contains(w)) { matches += ch; labels += "\u25B6 " + channelDisplayName(ch.name) }
                val now = System.currentTimeMillis()
                for (ch in Repo.guideRows) for (p in Repo.programmesFor(ch)) {
                    // Only programmes that have not ended and start within the next 24 hours are
                    // searched.
                    if (p.stop > now && p.start < now + 86400000L && p.title.lowercase().contains(w)) {
                        matches += ch; labels += "${hm.format(p.start)}  ${p.title}  \u2014 ${channelDisplayName(ch.name)}"
                    }
                    // Ends the current channel's programme loop once 60 entries exist; each later
                    // channel is still entered and can add one match before its own check.
                    if (matches.size >= 60) break
                }
            }
            adapter.notifyDataSetChanged()
        }
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = find(s?.toString() ?: "")
        })
        box.addView(Net.label(this, "\uD83D\uDD0D Search", 18f, Color.WHITE))
        box.addView(field)
        box.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Net.dp(this, 320)))
        dialog.setContentView(box)
        dialog.setOnKeyListener(DismissOnBackListener(dialog))
        dialog.setOnDismissListener(SearchClosedListener())
        // Setting the text fires afterTextChanged, so the list is filled for q before the dialog
        // shows.
        field.setText(q)
        dialog.show()
        field.requestFocus()
        field.post(IdeasTask(this, 5, field))
    }

    /** Rebuilds the grid from Repo after a filter, layout or lineup change, keeping the focused channel. */
    fun reloadGuide(reason: String) {
        Log.i("BooKooGuide", "reload: $reason")
        // A rebuild on a closing activity would only build views that are never shown.
        if (isFinishing || isDestroyed) return
        build()
    }

    fun shortToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /** The trailer overlay closed: live preview and focus come back. */
    fun trailerClosed(reason: String) {
        val back = trailerResume
        // Read and cleared first, so each close tunes at most once.
        trailerResume = null
        Log.i("BooKooTrailer", "trailer closed ($reason) → ${back?.let { channelDisplayName(it.name) }}")
        trailerFocus?.requestFocus()
        trailerFocus = null
        preview.blocked = false
        if (back != null) tune(back)
    }

    /** Takes the preview up again on [ch] at once, without the debounce of a focus change. */
    private fun tune(ch: Channel) {
        preview.target = ch
        // Clears the old status text before the new channel starts.
        preview.status.text = ""
        preview.h.post(IdeasTask(preview, 10, ch))
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // Every key, including ones consumed below, restarts the idle countdown.
        poke()
        if (saver != null) {
            // Both the down and up events of the waking key are consumed; the overlay is removed
            // on key up.
            if (e.action == KeyEvent.ACTION_UP) stopSaver()
            return true
        }
        // The trailer owns the remote while it plays; BACK closes it.
        val tr = trailer?.takeIf { it.showing }
        if (tr != null) {
            // Every key is consumed while the trailer shows; only BACK or ESCAPE on key up closes
            // it.
            if (e.action == KeyEvent.ACTION_UP && (e.keyCode == KeyEvent.KEYCODE_BACK || e.keyCode == KeyEvent.KEYCODE_ESCAPE)) tr.close("back")
            return true
        }
        if (e.action == KeyEvent.ACTION_DOWN) {
            // Digits go to number entry on key down and are not passed on.
            val d = NumberEntry.digit(e.keyCode)
            if (d != null) {
                numbers.push(d)
                return true
            }
            when (e.keyCode) {
                KeyEvent.KEYCODE_MENU -> { focused?.let { GuideChannelAction(this, it, 7)() }; return true }
                KeyEvent.KEYCODE_SEARCH -> { openGuideSearch(""); return true }
            }
        }
        return super.dispatchKeyEvent(e)
    }

    /** Shows the headlines in the crawl when it is on. */
    private fun showNews() {
        // Nothing changes when the crawl is off or there are no headlines, so a crawl already
        // visible keeps its last text.
        if (!GuideExtras.crawlOn(this) || GuideExtras.news.isEmpty()) return
        offerOv.text = GuideExtras.news.joinToString("   \u2022   ")
        offerOv.setSingleLine()
        offerOv.ellipsize = android.text.TextUtils.TruncateAt.MARQUEE
        // -1 repeats the marquee forever; the view must be selected for the marquee to scroll.
        offerOv.marqueeRepeatLimit = -1
        offerOv.isSelected = true
        offerOv.visibility = View.VISIBLE
    }

    /** Any key restarts the 10 idle minutes before the screensaver. */
    private fun poke() {
        GuideExtras.main.removeCallbacks(idle)
        // 600000 ms is ten minutes; nothing is scheduled when the screensaver is off.
        if (GuideExtras.saverOn(this)) GuideExtras.main.postDelayed(idle, 600000L)
    }

    private fun startSaver() {
        // The guard keeps a second overlay from being stacked when the idle runnable fires twice.
        if (isFinishing || saver != null) return
        preview.release()
        val lay = FrameLayout(this)
        lay.setBackgroundColor(Color.BLACK)
        val tv = Net.label(this, hm.format(System.currentTimeMillis()), 40f, -7288071)
        lay.addView(tv, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addContentView(lay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        saver = lay
        val bounce = object : Runnable {
            override fun run() {
                // Each bounce belongs to one overlay and stops once saver is cleared or replaced.
                if (saver !== lay) return
                tv.text = hm.format(System.currentTimeMillis())
                IdeasTask(lay, 6, tv).run()
                // The clock text refreshes every 5000 ms.
                GuideExtras.main.postDelayed(this, 5000L)
            }
        }
        GuideExtras.main.post(bounce)
    }

    private fun stopSaver() {
        val lay = saver ?: return
        saver = null
        (lay.parent as? FrameLayout)?.removeView(lay)
        preview.blocked = false
        // The preview was released when the saver started; it comes back on the focused row.
        focused?.let { tune(it) }
    }

    companion object {
        /** Left edge in px of time [t] on a grid starting at [gridStart]. */
        fun x(pxPerMs: Float, gridStart: Long, t: Long): Int = ((t - gridStart) * pxPerMs).toInt()

        /** Fills the info strip for the focused row and tunes the preview to it. */
        fun showCurrent(activity: GuideActivity, artKey: Ref.ObjectRef<String>, programmeTitle: TextView, programmeTime: TextView, pgFill: View, pgRest: View, pgText: TextView, pgBox: LinearLayout, programmeExtra: TextView, programmeDesc: TextView, programmeRate: TextView, metaToken: Ref.LongRef, artUrl: Ref.ObjectRef<String>, infoArt: ImageView, infoArtPh: TextView, artWidth: Int, artHeight: Int, ch: Channel) {
            // Stored in the activity so the minute tick, play and MENU act on this row.
            activity.focused = ch
            val now = System.currentTimeMillis()
            val (cur, nxt) = Net.nowNext(Repo.programmesFor(ch))
            val name = channelDisplayName(ch.name)
            programmeTitle.text = cur?.title ?: name
            if (cur != null) {
                programmeTime.text = "${hm.format(cur.start)}\u2013${hm.format(cur.stop)}  \u2022  $name"
                // At least 1 ms, so a programme with equal start and stop does not divide by zero.
                val len = (cur.stop - cur.start).coerceAtLeast(1L)
                // For 20:00 to 21:00 at 20:15 this is 0.25, giving weights 0.25 and 0.75.
                val progress = ((now - cur.start).toFloat() / len).coerceIn(0f, 1f)
                (pgFill.layoutParams as LinearLayout.LayoutParams).weight = progress
                (pgRest.layoutParams as LinearLayout.LayoutParams).weight = 1f - progress
                pgFill.requestLayout()
                // Integer division rounds down: 44.5 minutes left shows 44.
                pgText.text = "${(cur.stop - now).coerceAtLeast(0L) / 60000L} min left"
                pgBox.visibility = View.VISIBLE
            } else {
                programmeTime.text = name
                pgBox.visibility = View.GONE
            }
            // The preview only retunes when the target changes, so a minute refresh on the same
            // row leaves it playing.
            if (activity.preview.target != ch) {
                // A one-shot extra: the first focus after the start tunes at once, and later ones
                // use preview.show.
                if (activity.intent.getBooleanExtra("resumePreview", false)) {
                    activity.intent.removeExtra("resumePreview")
                    activity.tune(ch)
                } else activity.preview.show(ch, false)
            }
            // Art and cast from the guide entry at once, then from TVmaze.
            val key = "${ch.url} ${cur?.title ?: ""}"
            // Time and progress above update on every call, but art, details and metadata reload
            // only when the channel or current title changes.
            if (artKey.element == key) return
            artKey.element = key
            programmeExtra.text = nxt?.let { "Next: ${hm.format(it.start)}  ${it.title}" } ?: ""
            programmeDesc.text = cur?.desc ?: ""
            programmeRate.text = ""
            infoArt.setImageDrawable(null)
            artUrl.element = ""
            infoArtPh.text = name.take(1).uppercase()
            infoArtPh.visibility = View.VISIBLE
            // Without a current programme the strip keeps only the name and placeholder.
            if (cur == null) return
            metaToken.element = Meta.enrich(cur.title, cur, 700L) { tok, meta ->
                if (tok != metaToken.element || artKey.element != key || meta == null) return@enrich
                // Four actors fill the line when there is no next programme; otherwise three
                // actors share it with the next title.
                if (meta.actors.isNotEmpty() && nxt == null) programmeExtra.text = "With " + meta.actors.take(4).joinToString(", ")
                else if (meta.actors.isNotEmpty()) programmeExtra.text = "With " + meta.actors.take(3).joinToString(", ") + "   \u2022   Next: ${hm.format(nxt!!.start)}  ${nxt.title}"
                // Guide descriptions win; the metadata summary is only used when the guide has
                // none.
                if (programmeDesc.text.isNullOrBlank()) programmeDesc.text = meta.summary ?: ""
                // Year and up to three genres; an empty genre list is left out rather than shown
                // blank.
                programmeRate.text = listOfNotNull(meta.year, meta.genres.take(3).joinToString(", ").ifBlank { null }).joinToString("  \u2022  ")
                val url = meta.imageUrl
                // Only a new image URL starts a load, so repeated callbacks for one image do not
                // reload it.
                if (url != null && url != artUrl.element) {
                    artUrl.element = url
                    Coil.imageLoader(activity).enqueue(ImageRequest.Builder(activity).data(url).size(artWidth, artHeight)
                        .target(onSuccess = { d -> if (artUrl.element == url) { infoArt.setImageDrawable(d); infoArtPh.visibility = View.GONE } })
                        .build())
                }
            }
        }

        /** Builds the programme cells of the rows in and just below the visible part of the grid. */
        fun fetchVisible(pxPerMs: Float, rowH: Int, fetchRows: Int, artWidth: Int, artHeight: Int, gridStart: Long, gridEnd: Long, pgFill: View, pgRest: View, infoArt: ImageView, pgBox: LinearLayout, col: LinearLayout, vs: ScrollView, programmeTitle: TextView, programmeTime: TextView, pgText: TextView, programmeExtra: TextView, programmeDesc: TextView, programmeRate: TextView, infoArtPh: TextView, activity: GuideActivity, rows: ArrayList<LinearLayout>, renderedSet: HashSet<Int>, chans: List<Channel>, metaToken: Ref.LongRef, artKey: Ref.ObjectRef<String>, artUrl: Ref.ObjectRef<String>, cellFill: Array<(() -> Unit)?>, rendered: BooleanArray) {
            // Zero row height or no rows would give a meaningless or empty range.
            if (rowH <= 0 || chans.isEmpty()) return
            // Starts two rows above the first visible row; scrollY 1040 with 104 px rows gives row
            // 8.
            val first = (vs.scrollY / rowH - 2).coerceAtLeast(0)
            // Capped at the last row; with fetchRows 14 and first 8, rows 8 to 24 are covered.
            val last = (first + fetchRows + 2).coerceAtMost(chans.size - 1)
            val now = System.currentTimeMillis()
            for (i in first..last) {
                // The filler is cleared before it runs, so each channel cell is filled exactly
                // once.
                cellFill[i]?.let { cellFill[i] = null; it() }
                // Each lane is filled once; later scrolls skip it.
                if (rendered[i]) continue
                rendered[i] = true
                val ch = chans[i]
                val lane = rows[i]
                // Right edge in px of the last cell placed; each leftMargin is measured from it,
                // because the lane lays cells out one after another.
                var cursor = 0
                for (p in Repo.programmesFor(ch)) {
                    // Programmes entirely outside the twelve-hour window are skipped.
                    if (p.stop <= gridStart || p.start >= gridEnd) continue
                    val l = x(pxPerMs, gridStart, maxOf(p.start, gridStart))
                    // Both edges are clipped to the grid, so a programme that began before
                    // gridStart starts at 0.
                    val r = x(pxPerMs, gridStart, minOf(p.stop, gridEnd))
                    // Slivers under 2 px and programmes that begin left of the previous cell's end
                    // are not drawn.
                    if (r - l < 2 || l < cursor) continue
                    val airing = p.start <= now && p.stop > now
                    // Programmes that have ended are drawn in grey.
                    val cell = Net.label(activity, p.title, 13f, if (p.stop <= now) -8355712 else Color.WHITE)
                    cell.maxLines = 1
                    cell.gravity = Gravity.CENTER_VERTICAL
                    cell.setPadding(Net.dp(activity, 8), 0, Net.dp(activity, 4), 0)
                    cell.background = Net.round(activity, if (airing) -14466745 else -14737633, -15198184, 4, 1)
                    // The click mode tells airing cells (1) from other programmes (2); the
                    // empty-lane cell uses 3.
                    cell.setOnClickListener(GuideClickListener(activity, ch, if (airing) 1 else 2))
                    cell.setOnLongClickListener { activity.chPopup(ch, p); true }
                    // leftMargin is the gap since the previous cell, so gaps in the listing stay
                    // visible as space.
                    lane.addView(cell, LinearLayout.LayoutParams(r - l, ViewGroup.LayoutParams.MATCH_PARENT).apply { leftMargin = l - cursor })
                    cursor = r
                }
                // A lane with no drawable programme gets a single full-width cell with the channel
                // name.
                if (cursor == 0) {
                    val cell = Net.label(activity, channelDisplayName(ch.name), 13f, -8355712)
                    cell.gravity = Gravity.CENTER_VERTICAL
                    cell.setPadding(Net.dp(activity, 8), 0, 0, 0)
                    cell.setOnClickListener(GuideClickListener(activity, ch, 3))
                    lane.addView(cell, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                }
            }
        }

        fun manageChannelsRender(rowsBox: LinearLayout, list: ArrayList<Channel>, scroll: ScrollView, hid: MutableSet<String>, activity: GuideActivity, grab: Ref.BooleanRef, sel: Ref.IntRef) {
            // Every row is rebuilt on each change, so numbering, hidden marks and the highlight
            // always match list and hid.
            rowsBox.removeAllViews()
            list.forEachIndexed { i, ch ->
                val hidden = Layout.key(ch) in hid
                val row = Net.label(activity, "${i + 1}. ${channelDisplayName(ch.name)}" + if (hidden) "   \u2610 Hidden" else "", 14f, if (hidden) -7288071 else Color.WHITE)
                row.setPadding(Net.dp(activity, 6), Net.dp(activity, 3), Net.dp(activity, 6), Net.dp(activity, 3))
                // Only the selected row is highlighted, with a tint while it is grabbed.
                if (i == sel.element) row.setBackgroundColor(if (grab.element) Theme.tint(-11157712) else 0x33FFFFFF)
                row.setOnClickListener(ManageChannelsClickListener(sel, i, grab, rowsBox, list, scroll, hid, activity))
                rowsBox.addView(row)
            }
            // Posted so the row has been laid out and its top is known before scrolling to it.
            rowsBox.post { rowsBox.getChildAt(sel.element)?.let { scroll.smoothScrollTo(0, it.top) } }
        }

        fun manageChannelsStep(d: Int, rowsBox: LinearLayout, scroll: ScrollView, activity: GuideActivity, list: ArrayList<Channel>, hid: MutableSet<String>, grab: Ref.BooleanRef, changed: Ref.BooleanRef, sel: Ref.IntRef) {
            val to = sel.element + d
            // Moves past either end are ignored.
            if (to < 0 || to >= list.size) return
            if (grab.element) {
                // While grabbed, the channel swaps with its neighbour, so the selection carries it
                // along the list.
                java.util.Collections.swap(list, sel.element, to)
                changed.element = true
            }
            sel.element = to
            manageChannelsRender(rowsBox, list, scroll, hid, activity, grab, sel)
        }

        fun manageChannelsDone(dialog: Dialog, changed: Ref.BooleanRef, group: String, list: ArrayList<Channel>, activity: GuideActivity, hid: MutableSet<String>, channel: Channel) {
            dialog.dismiss()
            // Nothing is saved unless changed was set, and the dialog closes either way.
            if (!changed.element) return
            // The whole group order is written from the dialog's list, replacing the stored one.
            Layout.chOrder[group] = ArrayList(list.map { Layout.key(it) })
            for (ch in list) {
                val k = Layout.key(ch)
                // Each channel of the group is set to hidden or shown to match the working set.
                if (k in hid) Layout.hiddenCh.add(k) else Layout.hiddenCh.remove(k)
            }
            // Saved, applied to Repo, then the grid is rebuilt from the new layout.
            Layout.save()
            Repo.applyLayout()
            activity.reloadGuide("manage channels of $group (${channelDisplayName(channel.name)})")
        }
    }
}
