/*
 * Turns off the shake detector's listening when this effect is disposed.
 */
package com.daltetix.qipao.ui

import com.daltetix.qipao.service.ShakeTranslateDetector
import androidx.compose.runtime.DisposableEffectResult

class ShakeListeningDisposableEffect(
    private val detector: ShakeTranslateDetector,
) : DisposableEffectResult {
    override fun dispose() {
        detector.setListeningActive(false)
    }
}
