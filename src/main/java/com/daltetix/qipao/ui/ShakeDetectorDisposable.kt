/*
 * When disposed, turns off listening on the ShakeTranslateDetector passed in at construction.
 */
package com.daltetix.qipao.ui

import com.daltetix.qipao.service.ShakeTranslateDetector

import androidx.compose.runtime.DisposableEffectResult

class ShakeDetectorDisposable(
    private val detector: ShakeTranslateDetector,
) : DisposableEffectResult {

    override fun dispose() {
        detector.setListeningActive(false)
    }
}
