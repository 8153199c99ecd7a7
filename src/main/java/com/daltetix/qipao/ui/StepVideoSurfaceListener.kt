/*
 * Plays a looping, muted video from an app resource onto a TextureView. When the surface texture
 * appears, it builds a MediaPlayer, prepares it asynchronously and stores it in shared state. When
 * the texture is destroyed, it stops and releases that player and its Surface and clears the state.
 */
package com.daltetix.qipao.ui

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.MutableState

class StepVideoSurfaceListener(
    private val resourceContext: Context,
    private val videoResId: Int,
    private val playbackContext: Context,
    private val playerRef: MutableState<*>,
) : TextureView.SurfaceTextureListener {
    // The Surface wrapping the texture, released with the player.
    private var videoSurface: Surface? = null

    /**
     * Any failure while building the player is ignored, so no video shows and playerRef is left
     * unchanged; the player built so far is released.
     */
    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        var createdPlayer: MediaPlayer? = null
        try {
            videoSurface = Surface(texture)
            val player = MediaPlayer().also { createdPlayer = it }
            player.setDataSource(
                playbackContext,
                Uri.parse("android.resource://${resourceContext.packageName}/$videoResId"),
            )
            player.setSurface(videoSurface)
            player.isLooping = true
            player.setVolume(0f, 0f)
            player.setOnPreparedListener { mediaPlayer ->
                try {
                    mediaPlayer.start()
                } catch (_: Throwable) {
                }
            }
            // prepareAsync returns at once, and start runs later in the prepared listener, so the
            // player is stored before it plays.
            player.prepareAsync()
            setStepVideoPlayer(playerRef, player)
        } catch (_: Throwable) {
            createdPlayer?.release()
        }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        try {
            getStepVideoPlayer(playerRef)?.stop()
        } catch (_: Throwable) {
        }
        try {
            getStepVideoPlayer(playerRef)?.release()
        } catch (_: Throwable) {
        }
        setStepVideoPlayer(playerRef, null)
        videoSurface?.release()
        videoSurface = null
        // Returning true lets TextureView release the texture at once, because the player using it
        // has already been released.
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
    }
}
