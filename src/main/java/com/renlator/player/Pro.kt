package com.renlator.player

import android.content.Context

/*
 * STAND-IN for the account service (sign-in, Pro purchase, cloud backup of the setup). Sign-in
 * and billing are not rebuilt here: this device is always signed out and unpaid, and every call
 * that would go to the service is answered as the service answers a signed-out device. No key,
 * setting or date changes that; only test code sets [Pro]'s state.
 */

/** What the service answers a device that is not signed in. */
private const val SIGNED_OUT = "Sign in with your account first."

/** The account state of this device. */
object Pro {
    @Volatile private var signed = false
    @Volatile private var paid = false

    /** The account's record id in the service; known only after a fetch while signed in. */
    @Volatile var itemId: String? = null
        private set

    fun signedIn(ctx: Context): Boolean = signed
    fun unlocked(ctx: Context): Boolean = paid

    /** Renews the session with the stored refresh token. The stand-in has nothing to renew. */
    fun refresh(token: String, ctx: Context, done: () -> Unit) { done() }

    /** Reads the account record; false when the service gave none (always, with the stand-in). */
    fun fetch(ctx: Context): Boolean = false

    /** Writes this device's account record; false when the service took none. */
    fun push(ctx: Context): Boolean = false
}

/** Account-side lineups ("channels") and the provider login kept with the account. */
object ProClient {
    /** Suffix of a lineup title that may carry ads. */
    const val ADS = " (ads)"

    /** Sends this device's provider login to the account; returns the message to show. */
    fun push(ctx: Context): String = SIGNED_OUT

    /** Makes a lineup in the account and returns its id. */
    fun makeCh(ctx: Context, title: String, code: String): String? = throw IllegalStateException(SIGNED_OUT)

    /** Puts lineup [ch] into the region's slot. */
    fun setSlot(ctx: Context, region: String, ch: String, name: String, timeoutMs: Int): Boolean =
        throw IllegalStateException(SIGNED_OUT)

    class Pro(private val ctx: Context) {
        /** Publishes lineup [ch] for the app [pkg]. */
        fun saveCast(ch: String, pkg: String): Boolean = throw IllegalStateException(SIGNED_OUT)
    }
}

/** Cloud backup of the whole setup. */
object SettingsCloudSync {
    /** Both preference files of the app, as one map. */
    fun collect(ctx: Context): Map<String, Any?> = mapOf(
        "bookoo" to ctx.getSharedPreferences("bookoo", 0).all,
        "bookoo_free" to ctx.getSharedPreferences("bookoo_free", 0).all,
    )

    /** Restores the setup saved in the account; [auto] is the quiet restore at start. */
    fun download(ctx: Context, auto: Boolean): Boolean = if (auto) false else throw IllegalStateException(SIGNED_OUT)
}

object Changelog {
    object Cloud {
        /** Uploads the setup [json] with the live position; true when the account took it. */
        fun up(ctx: Context, json: String, position: Long): Boolean = false
    }
}
