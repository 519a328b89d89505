package com.renlator.player

import android.content.Context
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer

/**
 * One ExoPlayer for live streams. Status text goes to onStatus: "" once the stream is ready,
 * "ERR|message" when it fails. lastHttp keeps the HTTP status of the last refused request.
 * focus says whether the player takes audio focus.
 */
class StreamPlayer(val ctx: Context, focus: Boolean, var onStatus: (String) -> Unit) {
    val exo: ExoPlayer = ExoPlayer.Builder(ctx,
        DefaultRenderersFactory(ctx).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)).build()
    var channel: Channel? = null
    var lastHttp = 0
    private var onReady: () -> Unit = {}
    private var onError: (String, PlaybackException?) -> Unit = { _, _ -> }
    private var onEnded: () -> Unit = {}
    private var onStalled: () -> Unit = {}
    private var endHlsAsEnded = true

    private val events = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_READY -> { onStatus(""); onReady() }
                Player.STATE_ENDED -> {
                    if (endHlsAsEnded) { onStatus("ERR|Stream ended"); onEnded() } else onStalled()
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // The HTTP status of a refused request is kept for Playback.isLimit.
            var cause: Throwable? = error
            while (cause != null) {
                if (cause is HttpDataSource.InvalidResponseCodeException) lastHttp = cause.responseCode
                cause = cause.cause
            }
            Log.i("BooKooPlayer", "player-error: ${error.errorCodeName} http=$lastHttp ${channel?.let { channelDisplayName(it.name) }}")
            onStatus("ERR|Can't play this channel (${error.errorCodeName})")
            onError("player-error: ${error.errorCodeName}", error)
        }
    }

    init {
        setFocus(focus)
        exo.addListener(events)
    }

    /** Plays the channel's stream URL. */
    fun play(ch: Channel) {
        channel = ch
        open(ch.url)
    }

    fun open(url: String) {
        lastHttp = 0
        onStatus("Loading…")
        // A link that no media source of the build takes (rtsp://) fails as any stream the player can't open.
        try { exo.setMediaItem(MediaItem.fromUri(url)) } catch (e: IllegalStateException) {
            exo.clearMediaItems()
            return events.onPlayerError(PlaybackException(e.message, e, PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED))
        }
        exo.prepare()
        exo.playWhenReady = true
    }

    fun stop() {
        Playback.last = exo.currentPosition
        exo.stop()
        channel = null
    }

    fun release() {
        Playback.last = exo.currentPosition
        exo.release()
        channel = null
    }

    fun setFocus(focus: Boolean) {
        exo.setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), focus)
    }

    /** True while this player is on ch and neither failed nor stopped. */
    fun isLiveOn(ch: Channel): Boolean = channel == ch && exo.playerError == null &&
        (exo.playbackState == Player.STATE_READY || exo.playbackState == Player.STATE_BUFFERING)

    companion object {
        fun start(ctx: Context, url: String, label: String, sourceKey: String, endHlsAsEnded: Boolean,
                  onReady: () -> Unit, onError: (String, PlaybackException?) -> Unit,
                  onEnded: () -> Unit, onStalled: () -> Unit): StreamPlayer {
            PlaybackSession.label = label
            Log.i("BooKooPlayer", "start $label source=$sourceKey")
            return StreamPlayer(ctx, true, {}).apply {
                this.endHlsAsEnded = endHlsAsEnded
                this.onReady = onReady; this.onError = onError; this.onEnded = onEnded; this.onStalled = onStalled
                open(url)
            }
        }
    }
}
