/*
 * Creates a MediaPlayer once the TextureView's surface exists, renders it into that surface and
 * reports state through the shared constructor fields. Preparation is asynchronous: the prepared
 * callback clears buffering and error, records the duration, applies mute and starts playback.
 * Completion and error callbacks update the same fields. Destroying the surface stops and releases
 * the player held in mediaPlayerRef, clears it and releases the Surface.
 */
package com.daltetix.qipao.ui

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class VoiceoverSurfaceTextureListener(
    private val context: Context,
    private val mediaPlayerRef: MutableState<MediaPlayer?>,
    private val isPrepared: MutableState<Boolean>,
    private val isBuffering: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val totalDurMs: MutableIntState,
    private val isMuted: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val currentPosMs: MutableIntState,
) : TextureView.SurfaceTextureListener {
    // The Surface wrapping the texture, released with the player.
    private var videoSurface: Surface? = null

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        var playerInitFailed = false
        var createdPlayer: MediaPlayer? = null

        try {
            MediaPlayer().also { createdPlayer = it }.apply {
                setDataSource(context, Uri.parse("https://media.example/videos/tutorial-v1.mp4?v=329"))
                setSurface(Surface(surface).also { videoSurface = it })
                setOnPreparedListener { player ->
                    mediaPlayerRef.value = player
                    isPrepared.value = true
                    isBuffering.value = false
                    loadError.value = null
                    // Only trust durations longer than one second
                    if (player.duration > 1000) {
                        // A duration of 1000 ms or less, including the -1 MediaPlayer reports for
                        // an unknown length, leaves totalDurMs unchanged.
                        totalDurMs.value = player.duration
                    }
                    val volume = if (isMuted.value) 0.0f else 1.0f
                    player.setVolume(volume, volume)
                    player.start()
                    this@VoiceoverSurfaceTextureListener.isPlaying.value = true
                }
                setOnCompletionListener {
                    this@VoiceoverSurfaceTextureListener.isPlaying.value = false
                    // Moves the position to the stored duration so progress reads as full at the
                    // end.
                    currentPosMs.value = totalDurMs.value
                }
                setOnErrorListener { _, _, _ ->
                    isBuffering.value = false
                    loadError.value = "\u89c6\u9891\u52a0\u8f7d\u8d85\u65f6\uff0c\u8bf7\u70b9\u51fb\u91cd\u8bd5"
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                prepareAsync()
                // Stored before preparation finishes, so surface destruction can release a player
                // that is still preparing.
                mediaPlayerRef.value = this
            }
        } catch (e: Throwable) {
            playerInitFailed = true
            // A player whose setup threw was never stored, so it is released here.
            createdPlayer?.release()
        }

        // The message is set after the try, so buffering is cleared even when setup threw.
        if (playerInitFailed) {
            isBuffering.value = false
            loadError.value = "\u89c6\u9891\u521d\u59cb\u5316\u5931\u8d25\uff0c\u8bf7\u70b9\u51fb\u91cd\u8bd5"
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        try {
            // Stop and release are guarded separately, so a failing stop still lets release run.
            mediaPlayerRef.value?.stop()
        } catch (e: Throwable) {}
        try {
            mediaPlayerRef.value?.release()
        } catch (e: Throwable) {}
        mediaPlayerRef.value = null
        videoSurface?.release()
        videoSurface = null
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
