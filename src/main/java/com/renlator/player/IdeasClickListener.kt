package com.renlator.player

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.widget.EditText

/** Click receivers for the list dialogs. */
class IdeasClickListener private constructor(
    private val kind: Int, private val a: Any?, private val b: Any?,
    private val c: Any?, private val d: Any?,
) : DialogInterface.OnClickListener {

    /** a = stations, b = activity, c = onMix, d = combinable. */
    constructor(stations: List<RetroItem>, activity: Activity, onMix: (String) -> Unit, combinable: List<Pair<String, String>>)
        : this(0, stations, activity, onMix, combinable)

    /** Channel list for the remote dialog: a = channels, b = activity, c = onNewWindow, d = context. */
    constructor(channels: List<Channel>, activity: Activity, context: Context, onNewWindow: Activity)
        : this(1, channels, activity, onNewWindow, context)

    /** Mix dialog: a = current mixes, b = activity, c = base name, d = combinable. */
    constructor(activity: Activity, current: ArrayList<Pair<String, String>>, baseName: String, combinable: ArrayList<String>)
        : this(2, current, activity, baseName, combinable)

    /** Add dialog: a = save, b = URL field, c = activity, d = name field. */
    constructor(save: (String, String) -> String?, name: EditText, url: EditText, activity: SourcesActivity)
        : this(3, save, url, activity, name)

    override fun onClick(dlg: DialogInterface, w: Int) {
        @Suppress("UNCHECKED_CAST")
        when (kind) {
            0 -> {
                val stations = a as List<RetroItem>
                val activity = b as Activity
                val onMix = c as (String) -> Unit
                val combinable = d as List<Pair<String, String>>
                // Rows list the stations first, then the combinable pairs. With 3 stations, row 4
                // mixes combinable[1].
                if (w < stations.size) Net.play(activity, stations[w])
                else onMix(combinable[w - stations.size].first)
            }
            1 -> {
                val channels = a as List<Channel>
                val activity = b as Activity
                val onNewWindow = c as Activity
                val ch = channels[w]
                // A non-null streamId is sent in place of the URL.
                val request = ch.streamId ?: ch.url
                val name = channelDisplayName(ch.name)
                Net.remoteDialogGo(activity, d as Context, onNewWindow, "tune", request, name)
            }
            2 -> {
                val activity = b as Activity
                val current = a as List<Pair<String, String>>
                val baseName = c as String
                val combinable = d as List<String>
                // distinct() keeps first occurrences and take(8) keeps the earliest eight, so a
                // new pair is dropped once eight mixes already exist.
                Ideas.saveMixes(activity, (current + (baseName to combinable[w])).distinct().take(8))
                Ideas.toast(activity, "$baseName + ${combinable[w]} channel added. Back to TV to see it.")
                // A failed refresh is ignored; the mix is already saved and announced.
                try { UserSources.refresh(activity) } catch (_: Throwable) {}
            }
            else -> {
                val save = a as (String, String) -> String?
                val name = d as EditText
                val urlBox = b as EditText
                val activity = c as SourcesActivity
                // save returns a message on a problem and null on success; only null starts the
                // rebuild.
                val problem = save(name.text.toString(), urlBox.text.toString())
                if (problem != null) activity.say(problem)
                else activity.work("Adding\u2026") {
                    UserSources.forceRebuild(activity)
                }
            }
        }
    }
}
