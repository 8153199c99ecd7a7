/*
 * Translates the Chinese source text from zh-CN into the newly chosen target language and writes
 * it into the underlying chat input. On failure nothing is injected.
 */
package com.daltetix.qipao.service

import com.daltetix.qipao.network.FreeTranslateEngine

class RetranslateExistingInputTask(
    private val sourceChinese: String,
    private val newTargetLang: String,
    private val service: QipaoAccessibilityService
) {
    suspend fun run() {
        val result = FreeTranslateEngine.translateSingle(sourceChinese, "zh-CN", newTargetLang)
        if (result.isSuccess) {
            val foreignText = result.getOrThrow().translatedText
            service.injectForeignTextIntoUnderlyingChat(foreignText, sourceChinese)
        }
    }
}
