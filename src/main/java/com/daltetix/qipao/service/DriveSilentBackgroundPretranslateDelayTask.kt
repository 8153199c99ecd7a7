/*
 * After waitMs, rescans the chat and applies the draft only if the input still holds exactly the
 * same Chinese text, so a draft edited during the wait is not translated.
 */
package com.daltetix.qipao.service

import com.daltetix.qipao.rules.AccessibilityNodeScanner
import kotlinx.coroutines.delay

/** 稳定草稿一致性校验后沿用当前草稿翻译。 */
internal class DriveSilentBackgroundPretranslateDelayTask(
    private val waitMs: Long,
    private val service: QipaoAccessibilityService,
    private val chineseDraft: String,
    private val targetLang: String,
) {
    suspend operator fun invoke() {
    delay(waitMs)
    // A null scan result skips the apply.
    service.scanUnderlyingChatNow(excludeOwn = true)?.let { snap ->
        val cleanFreshDraft = snap.activeInputDraft.trim()
        // The trimmed fresh draft must equal the captured one, contain Chinese, and have no match
        // for the service's trailing-pinyin pattern.
        if (
            cleanFreshDraft == chineseDraft &&
            AccessibilityNodeScanner.containsChinese(cleanFreshDraft) &&
            !service.TRAILING_UNCOMMITTED_PINYIN_RE.containsMatchIn(cleanFreshDraft)
        ) {
            service.applySpecificChineseDraftToInput(cleanFreshDraft, targetLang)
        }
    }
    }
}
