/*
 * Fills the pre-translation cache for a draft after a 95 ms pause, so a later apply can inject
 * without a network call.
 */
package com.daltetix.qipao.service

import com.daltetix.qipao.network.FreeTranslateEngine
import kotlinx.coroutines.delay

/** 短暂延迟后调用免费翻译引擎写入预译缓存。 */
internal class DriveSilentBackgroundPretranslateTranslateTask(
    private val chineseDraft: String,
    private val targetLang: String,
    private val service: QipaoAccessibilityService,
) {
    suspend operator fun invoke() {
    delay(95L)
    // A failure gives null and leaves the cache as it was, and a success writes all three fields
    // so they stay matched.
    FreeTranslateEngine.translateSingle(chineseDraft, "zh-CN", targetLang).getOrNull()?.let { outcome ->
        service.pretranslatedZhKey = chineseDraft
        service.pretranslatedTargetLang = targetLang
        service.pretranslatedForeignResult = outcome.translatedText
    }
    }
}
