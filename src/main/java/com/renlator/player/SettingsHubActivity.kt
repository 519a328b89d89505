/*
 * Builds a vertical list of settings rows, each a focusable label that starts another activity
 * through the Intent paired with its text. The heading is added to root first and the rows follow
 * it in list order. Each row gets a translucent background while it has focus, so a remote can
 * show where it is.
 */
package com.renlator.player

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The settings hub (AcctAction 4, 11, 13): one row for each settings screen. */
class SettingsHubActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = Net.vbox(this).apply {
            setBackgroundColor(0xFF0B0E14.toInt())
            setPadding(Net.dp(context, 32), Net.dp(context, 20), Net.dp(context, 32), Net.dp(context, 20))
        }
        Net.add(root, Net.label(this, "Settings", 22f, Color.WHITE), 12)
        // The Groups and Group order intents carry the extra "hub" set to true; the other three
        // start their screens with no extras.
        listOf(
            "📡  Sources" to Intent(this, SourcesActivity::class.java),
            "🗂  Channels and groups" to Intent(this, GroupsActivity::class.java).putExtra("hub", true),
            "↕  Group order" to Intent(this, OrderActivity::class.java).putExtra("hub", true),
            "👤  Profiles" to Intent(this, SettingsSetupActivity::class.java),
            "💬  Chat and parties" to Intent(this, SocialActivity::class.java),
        ).forEach { (text, go) ->
            Net.add(root, Net.label(this, text, 17f, Color.WHITE).apply {
                isFocusable = true; isClickable = true
                setPadding(Net.dp(context, 14), Net.dp(context, 10), Net.dp(context, 14), Net.dp(context, 10))
                setOnFocusChangeListener { v, has -> v.setBackgroundColor(if (has) 0x33FFFFFF else Color.TRANSPARENT) }
                setOnClickListener { startActivity(go) }
            }, 4)
        }
        setContentView(root)
        // The heading was added first, so child 1 is the first row, Sources.
        root.getChildAt(1).requestFocus()
    }
}
