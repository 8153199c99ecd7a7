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
            var text = b.text.trim()
            if (!AccessibilityNodeScanner.isMostlyChinese(text)) {
                val live = translations[text]?.translatedText
                if (live != null) text = live
                else {
                    // This is the fallback when the batch result has no entry, or a null
                    // translation, for this text.
                    val cached = TranslationCacheDb.getInstance().get(text, readingLang)
                    if (cached != null) text = cached.translatedText
                }
            }
            // Every item is built complete here, so isLoading is always false.
            SnapshotTranslatedItem(b, text, isLoading = false)
        }
        service.aiDrawerController?.show(chatTitle, targetLang, translatedList, recentTurns, initialTab, focusText)
    }
}
