/*
 * Injects a Chinese draft into the chat input as translated text, first letting a still-running
 * pre-translation finish so its result can be reused. The cache is three service fields: the
 * draft, the target language and the foreign result. A cache hit injects the stored text, and a
 * miss calls the engine, refills the cache and injects the result. Every path clears
 * service.isApplyingTranslation.
 */
package com.daltetix.qipao.service

import android.widget.Toast
import com.daltetix.qipao.network.FreeTranslateEngine
import kotlinx.coroutines.Job

/** 一次性中译任务：可选等待预译后再用预译结果或翻译结果注入输入框。 */
internal class ApplySpecificChineseDraftToInputTask(
    private val runningPreJob: Job?,
    private val chineseDraft: String,
    private val service: QipaoAccessibilityService,
    private val targetLang: String,
    private val doneMsg: String,
    private val viaShake: Boolean,
) {
    suspend operator fun invoke() {
    // Waiting here lets the pre-translation fill the cache before the check below, and runCatching
    // keeps an exception from join from aborting the apply.
    runningPreJob?.let { pre ->
        if (pre.isActive) {
            runCatching { pre.join() }
        }
    }
    // A hit needs the draft, the language and a non-blank result; the same draft cached for a
    // different target language falls through to a new translation.
    if (chineseDraft == service.pretranslatedZhKey && targetLang == service.pretranslatedTargetLang && service.pretranslatedForeignResult.isNotBlank()) {
        service.isApplyingTranslation = false
        service.injectForeignTextIntoUnderlyingChat(
            service.pretranslatedForeignResult,
            chineseDraft,
        )
        if (viaShake) {
            service.ballController?.revealStealthHelperAfterShake()
        }
        service.ballController?.showFeedbackToast(doneMsg, "#10B981", durationMillis = 1350L)
        return
    }
    FreeTranslateEngine.translateSingle(chineseDraft, "zh-CN", targetLang)
        .onSuccess { outcome ->
            service.isApplyingTranslation = false
            // Caching the result lets a second apply of the same draft and language skip the
            // network call.
            service.pretranslatedZhKey = chineseDraft
            service.pretranslatedTargetLang = targetLang
            service.pretranslatedForeignResult = outcome.translatedText
            service.injectForeignTextIntoUnderlyingChat(outcome.translatedText, chineseDraft)
            if (viaShake) {
                service.ballController?.revealStealthHelperAfterShake()
            }
            service.ballController?.showFeedbackToast(doneMsg, "#10B981", durationMillis = 1350L)
        }
        .onFailure { e ->
            service.isApplyingTranslation = false
            // On failure nothing is injected, and the toast shows the error message or, if that is
            // null, the fixed fallback text.
            Toast.makeText(service, e.message ?: "翻译重试中", Toast.LENGTH_SHORT).show()
        }
    }
}
