/*
 * On disposal, stops and releases the step-video player kept in shared state and then clears that
 * state. Errors from each step are ignored, so the later steps still run.
 */
package com.daltetix.qipao.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class StepVideoDisposableEffect(
    private val effectScope: DisposableEffectScope,
    private val playerRef: MutableState<*>,
) : DisposableEffectResult {
    override fun dispose() {
        try {
            getStepVideoPlayer(playerRef)?.stop()
        } catch (_: Throwable) {
        }
        try {
            getStepVideoPlayer(playerRef)?.release()
        } catch (_: Throwable) {
        }
        setStepVideoPlayer(playerRef, null)
    }
}
