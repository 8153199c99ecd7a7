/*
 * Tears down voice playback when the effect is disposed: removes the lifecycle observer, passes
 * false to setVoicePlaying, then stops and releases any MediaPlayer in the shared reference and
 * sets it to null.
 */
package com.daltetix.qipao.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

class VoicePlaybackDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleObserver,
    private val effectScope: DisposableEffectScope,
    private val player: Ref.ObjectRef<MediaPlayer?>,
    private val isVoicePlaying: MutableState<*>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        setVoicePlaying(isVoicePlaying, false)

        // Stop and release sit in separate try blocks, so a failed stop still lets release run,
        // and the reference is always cleared.
        try {
            player.element?.stop()
        } catch (_: Throwable) {
        }

        try {
            player.element?.release()
        } catch (_: Throwable) {
        }

        player.element = null
    }
}
