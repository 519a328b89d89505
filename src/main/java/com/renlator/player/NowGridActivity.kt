package com.renlator.player

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

/**
 * What is on now: one cell per shown channel with its current programme. Selecting a movie looks
 * its trailer up off the main thread (DeferredJob 3) and plays it (NowGridTrailerResult); a
 * click plays the channel (NowGridItemClick).
 */
class NowGridActivity : AppCompatActivity() {
    /** Index of the selected cell; a trailer result for another index is dropped. */
    @Volatile var sel = -1
    var trailer: TrailerOverlay? = null
    lateinit var grid: GridView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val chs = Repo.shown
        val cur = chs.map { ch -> Net.nowNext(Repo.programmesFor(ch)).first }
        grid = GridView(this).apply {
            numColumns = 4
            horizontalSpacing = Net.dp(this@NowGridActivity, 8); verticalSpacing = Net.dp(this@NowGridActivity, 8)
            adapter = object : BaseAdapter() {
                override fun getCount() = chs.size
                override fun getItem(i: Int) = chs[i]
                override fun getItemId(i: Int) = i.toLong()
                override fun getView(i: Int, v: View?, parent: ViewGroup?): View = LinearLayout(this@NowGridActivity).apply {
                    val a = this@NowGridActivity
                    orientation = LinearLayout.VERTICAL
                    setPadding(Net.dp(a, 10), Net.dp(a, 8), Net.dp(a, 10), Net.dp(a, 8))
                    setBackgroundColor(0xFF1E2430.toInt())
                    addView(Net.label(a, channelDisplayName(chs[i].name), 15f, Color.WHITE).apply { maxLines = 1 })
                    addView(Net.label(a, cur[i]?.title ?: "No guide", 12f, 0xFFB0BEC5.toInt()).apply { maxLines = 2 })
                }
            }
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: AdapterView<*>?, v: View?, position: Int, id: Long) {
                    sel = position
                    val prog = cur[position] ?: return
                    val verdict = MovieDetect.check(chs[position], prog)
                    if (verdict.isMovie) Thread(DeferredJob(this@NowGridActivity, verdict, position, grid), "bk-nowgrid-trailer").start()
                }
                override fun onNothingSelected(p: AdapterView<*>?) { sel = -1 }
            }
        }
        grid.onItemClickListener = NowGridItemClick(chs, grid, this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF0B0E14.toInt())
            setPadding(Net.dp(this@NowGridActivity, 24), Net.dp(this@NowGridActivity, 16), Net.dp(this@NowGridActivity, 24), Net.dp(this@NowGridActivity, 16))
            addView(Net.label(this@NowGridActivity, "On now", 22f, Color.WHITE).apply { gravity = Gravity.START })
            addView(grid, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = Net.dp(this@NowGridActivity, 10) })
        })
        grid.requestFocus()
    }

    /** BACK closes a playing trailer (its close hands focus back to the grid) before it leaves the grid. */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        val tr = trailer?.takeIf { it.showing }
        if (tr != null && e.keyCode == KeyEvent.KEYCODE_BACK) {
            if (e.action == KeyEvent.ACTION_UP) tr.close("back")
            return true
        }
        return super.dispatchKeyEvent(e)
    }

    override fun onDestroy() {
        trailer?.stopTrailer()
        super.onDestroy()
    }
}
