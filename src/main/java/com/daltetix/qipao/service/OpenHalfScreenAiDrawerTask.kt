/*
 * Translates every detected bubble into the reading language and opens the AI drawer with the
 * result. Texts that are not mostly Chinese are batch-translated once. Each bubble then takes the
 * live translation, else a cached one, else its trimmed original. Nothing opens if the service has
 * no drawer controller.
 */
package com.daltetix.qipao.service

import com.daltetix.qipao.model.ChatContextTurn
import com.daltetix.qipao.model.DetectedBubble
import com.daltetix.qipao.model.TranslationOutcome
import com.daltetix.qipao.network.FreeTranslateEngine
import com.daltetix.qipao.rules.AccessibilityNodeScanner
import com.daltetix.qipao.storage.TranslationCacheDb

class OpenHalfScreenAiDrawerTask(
    private val allBubbles: List<DetectedBubble>,
    private val readingLang: String,
    private val service: QipaoAccessibilityService,
    private val chatTitle: String,
    private val targetLang: String,
    private val recentTurns: List<ChatContextTurn>,
    private val initialTab: Int,
    private val focusText: String
) {
    suspend fun run() {
        val foreignOnly = allBubbles.map { it.text.trim() }
            .filter { !AccessibilityNodeScanner.isMostlyChinese(it) }
        val translations = if (foreignOnly.isEmpty()) {
            emptyMap<String, TranslationOutcome>()
        } else {
            // distinct() sends each repeated text only once, and the lookups below use the same
            // trimmed text as the key.
            FreeTranslateEngine.translateBatch(foreignOnly.distinct(), readingLang)
        }
        val translatedList = allBubbles.map { b ->
            var t0 = b.text.trim()
            if (!AccessibilityNodeScanner.isMostlyChinese(t0)) {
                val live = translations[t0]?.translatedText
                if (live != null) t0 = live
                else {
                    // This is the fallback when the batch result has no entry, or a null
                    // translation, for this text.
                    val cached = TranslationCacheDb.getInstance().get(t0, readingLang)
                    if (cached != null) t0 = cached.translatedText
                }
            }
            // Every item is built complete here, so isLoading is always false.
            SnapshotTranslatedItem(b, t0, isLoading = false)
        }
        service.aiDrawerController?.show(chatTitle, targetLang, translatedList, recentTurns, initialTab, focusText)
    }
}
