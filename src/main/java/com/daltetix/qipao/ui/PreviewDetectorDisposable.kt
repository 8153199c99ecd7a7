/*
 * Turns off the preview shake detector's listening flag when the enclosing disposable effect is
 * disposed.
 */
package com.daltetix.qipao.ui

import androidx.compose.runtime.DisposableEffectResult
import com.daltetix.qipao.service.ShakeTranslateDetector

/** 离开页面时停止预览用的摇晃检测监听。 */
internal class PreviewDetectorDisposable(
  private val previewDetector: ShakeTranslateDetector,
) : DisposableEffectResult {
  override fun dispose() {
    previewDetector.listeningActive = false
  }
}
