/*
 * Translates uncached bubble texts in the background without showing them. It then refreshes the
 * floating ball's language badge and, in auto-after-settle mode, schedules another inspection.
 */
package com.daltetix.qipao.service

import com.daltetix.qipao.model.DetectedBubble
import com.daltetix.qipao.model.ReadingTriggerMode
import com.daltetix.qipao.network.FreeTranslateEngine
import com.daltetix.qipao.rules.SmartLanguageDetector
import com.daltetix.qipao.storage.PrefsStore

class SilentViewportInspectionTask(
    private val distinctUncached: List<String>,
    private val readingLang: String,
    private val chatTitleSnapshot: String,
    private val bubblesSnapshot: List<DetectedBubble>,
    private val service: QipaoAccessibilityService
) {
    suspend fun run() {
        // The returned map is ignored, so this call matters only for what translateBatch does
        // beyond returning it.
        FreeTranslateEngine.translateBatch(distinctUncached, readingLang)
        val active = SmartLanguageDetector.resolveActiveChatLanguage(chatTitleSnapshot, bubblesSnapshot)
        // The badge shows as locked when a language lock exists for the trimmed chat title.
        val locked = PrefsStore.getCustomerLockedLang(chatTitleSnapshot.trim().ifBlank { "当前会话" }) != null
        service.ballController?.updateLanguageBadge(active, locked)
        if (PrefsStore.readingTriggerMode == ReadingTriggerMode.AUTO_AFTER_SETTLE) {
            service.scheduleBackgroundInspection(40L)
        }
    }
}
