/*
 * When disposed, stops and releases the player in mediaPlayerRef, each in its own try so a failing
 * stop still allows release. It then clears the reference, so a second disposal does nothing.
 */
package com.daltetix.qipao.ui

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class VoiceoverPlayerDisposable(
    private val effectScope: DisposableEffectScope,
    private val mediaPlayerRef: MutableState<MediaPlayer?>,
) : DisposableEffectResult {

    override fun dispose() {
        try {
            mediaPlayerRef.value?.stop()
        } catch (e: Throwable) {}
        try {
            mediaPlayerRef.value?.release()
        } catch (e: Throwable) {}
        mediaPlayerRef.value = null
    }
}
