/*
 * Lists a leading "Everyone" row, one row per stored profile and an add row, all rebuilt by paint.
 * Tapping a profile row passes its name to Profiles.use and repaints, so the filled dot moves to
 * that row. The add row opens a dialog whose positive button goes to IdeasClickListener with the
 * name field. rows must exist before paint runs, which is why onCreate creates it before anything
 * else.
 */
package com.renlator.player

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** Profiles setup: pick the profile in use, or make a Kids profile (IdeasClickListener 4). */
class SettingsSetupActivity : AppCompatActivity() {
    lateinit var rows: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rows = Net.vbox(this)
        val root = Net.vbox(this).apply {
            setBackgroundColor(0xFF0B0E14.toInt())
            setPadding(Net.dp(context, 32), Net.dp(context, 20), Net.dp(context, 32), Net.dp(context, 20))
        }
        Net.add(root, Net.label(this, "Profiles", 22f, Color.WHITE), 4)
        Net.add(root, Net.label(this, "A Kids profile shows only Kids & Family channels while it is on.", 13f, 0xFFB0BEC5.toInt()), 12)
        // Height 0 with weight 1 lets the scroll view take whatever height the two labels leave.
        root.addView(ScrollView(this).apply { addView(rows) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        paint()
    }

    /** One row per profile (the one in use ticked), then the add row. */
    fun paint() {
        rows.removeAllViews()
        val cur = Profiles.current(this)
        // The empty name stands for no profile; it is always first and never marked Kids. When cur
        // is empty, this row gets the filled dot.
        val items = listOf("" to false) + Profiles.all(this)
        for ((name, kids) in items) {
            val text = (if (name == cur) "●  " else "○  ") + name.ifEmpty { "Everyone (no profile)" } + (if (kids) "   · Kids" else "")
            Net.add(rows, row(text) {
                Profiles.use(this, name)
                toast(if (name.isEmpty()) "No profile: every channel shows." else "$name is on.")
                paint()
            }, 4)
        }
        Net.add(rows, row("➕  Make a Kids profile") {
            val nameField = Net.field(this, "Profile name", "Kids", false)
            AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("New Kids profile")
                .setView(Net.vbox(this).also { it.setPadding(Net.dp(this, 20), Net.dp(this, 10), Net.dp(this, 20), Net.dp(this, 4)); Net.add(it, nameField, 6) })
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Make it", IdeasClickListener(this, 4, nameField))
                .setOnDismissListener { paint() }
                .show()
        }, 4)
        // After each repaint, focus returns to the first row, the Everyone row.
        rows.getChildAt(0)?.requestFocus()
    }

    private fun row(text: String, go: () -> Unit): TextView = Net.label(this, text, 16f, Color.WHITE).apply {
        isFocusable = true; isClickable = true
        setPadding(Net.dp(context, 14), Net.dp(context, 10), Net.dp(context, 14), Net.dp(context, 10))
        setOnFocusChangeListener { v, has -> v.setBackgroundColor(if (has) 0x33FFFFFF else Color.TRANSPARENT) }
        setOnClickListener { go() }
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
