package com.renlator.player

import androidx.media3.common.PlaybackException
import java.net.HttpURLConnection

object Playback {
    /** Position in ms of the live stream when its player last stopped. */
    @Volatile var last = 0L

    /** HTTP statuses a provider answers when the account, its connection limit or an IP lock refuses the stream. */
    fun isLimit(code: Int): Boolean = code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN || code == 429 || code == 458

    fun position(): Long = last
}

/** The label of the stream the preview last started, for logs. */
object PlaybackSession {
    @Volatile var label = ""
}

/** An HDMI output protection refusal (HDCP / mirroring). */
fun PlaybackException.isHdmiUnsupported(): Boolean =
    errorCode == PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION ||
        generateSequence<Throwable>(this) { it.cause }.any { it.message?.contains("HDCP", true) == true }
