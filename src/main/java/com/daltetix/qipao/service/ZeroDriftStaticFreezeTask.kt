/*
 * Translates uncached bubble texts and passes a full list of translated items to the canvas, which
 * applies them only while a static freeze is active.
 */
package com.daltetix.qipao.service

import com.daltetix.qipao.model.DetectedBubble
import com.daltetix.qipao.network.FreeTranslateEngine

class ZeroDriftStaticFreezeTask(
    private val distinctUncached: List<String>,
    private val readingLang: String,
    private val bubbles: List<DetectedBubble>,
    private val canvas: SnapshotOverlayView
) {
    suspend fun run() {
        val translations = FreeTranslateEngine.translateBatch(distinctUncached, readingLang)
        val freezeItems = bubbles.map { sourceB ->
            val originalText = sourceB.text.replace("\r\n", "\n").trim()

            val instantHit = translations[originalText] ?: FreeTranslateEngine.resolveInstantOrValidCached(originalText, readingLang)
            // With no batch or cached hit, the original text is shown and detectedLang stays null.
            val finalText = instantHit?.translatedText ?: originalText
            val detectedLang = instantHit?.detectedLang
            // Either the engine tag or a leading ✦ marks the item as AI-refined, and a null hit
            // gives false.
            val isAiRefined = instantHit?.engineUsed == "ai_refined" || instantHit?.translatedText?.startsWith("✦") == true

            SnapshotTranslatedItem(
                bubble = sourceB,
                translatedText = finalText,
                detectedLang = detectedLang,
                isLoading = false,
                isPremiumRefined = isAiRefined
            )
        }
        canvas.updateStaticFreezeItemsIfActive(freezeItems)
    }
}
