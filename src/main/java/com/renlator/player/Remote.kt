package com.renlator.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/**
 * Remote control. A control is a chat record sent through Social to the room
 * `rc-<accountItemId>`, shared by the devices signed into the same account.
 */
object Remote {
    private val main = Handler(Looper.getMainLooper())
    @Volatile var room: String? = null

    /** Listening defaults ON for the .free build, OFF otherwise. */
    fun listens(context: Context): Boolean {
        val prefs = context.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
        val free = context.packageName.endsWith(".free")
        return prefs.getBoolean("rc_on", free)
    }

    /** Send one control to this account's devices. Returns null on success, else an error string. */
    fun send(context: Context, kind: String, sid: String, name: String): String? {
        if (!Pro.signedIn(context)) return "Sign in with your account first."
        // The room is resolved once and then reused. If no item id is known, it is fetched first
        // and pushed if still missing.
        if (room == null) {
            // The room is named after this account's item id.
            if (Pro.itemId == null) Pro.fetch(context)
            if (Pro.itemId == null) Pro.push(context)
            Pro.itemId?.let { room = "rc-$it" }
        }
        // Without an item id there is no room, so nothing is sent.
        val r = room ?: return "Your account couldn't be reached. Try again in a moment."
        // A null reply from Social.call counts as a failed send.
        return if (Social.call("items", JSONObject().put("dataCollectionId", "BktvChat")
                .put("dataItem", JSONObject().put("data", JSONObject()
                    .put("room", r).put("kind", kind).put("text", "")
                    .put("name", Social.name(context)).put("color", "#80d8ff")
                    .put("cid", Social.cid(context)).put("watching", sid).put("watchingName", name)))
            ) == null) "That didn't send. Check your connection." else null
    }
}
