/*
 * Runs connection setup: syncs the handle layout from prefs, turns off shake listening when the
 * setting is off, and schedules background inspection after 80 ms.
 */
package com.daltetix.qipao.service

import com.daltetix.qipao.storage.PrefsStore

/** 同步把手布局、按设置关闭晃一晃监听并调度后台扫描。 */
internal class OnServiceConnectedShakeSetupTask(
    private val service: QipaoAccessibilityService,
) {
    suspend operator fun invoke(elapsedMs: Long) {
    service.ballController?.syncHandleLayoutFromPrefs()
    // Listening is only switched off here and never on, so an enabled setting leaves the detector
    // unchanged.
    if (!PrefsStore.isShakeToTranslateEnabled()) {
        service.shakeDetector?.setListeningActive(false)
    }
    service.scheduleBackgroundInspection(initialDelay = 80L)
    }
}
