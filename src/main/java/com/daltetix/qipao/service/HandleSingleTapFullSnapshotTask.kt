/*
 * Translates the uncached bubble texts in one batch, then builds one overview item per bubble.
 * Each item falls back from the batch result to the engine's instant or cached lookup, and finally
 * to the bubble's own text.
 */
package com.daltetix.qipao.service

import com.daltetix.qipao.model.DetectedBubble
import com.daltetix.qipao.network.FreeTranslateEngine

/** 翻译快照气泡并填充总览。 */
internal class HandleSingleTapFullSnapshotTask(
    private val uncachedTexts: List<String>,
    private val readingLang: String,
    private val bubbles: List<DetectedBubble>,
    private val canvas: SnapshotOverlayView,
) {
    suspend operator fun invoke() {
    val batchMap = FreeTranslateEngine.translateBatch(uncachedTexts, readingLang)
    val newItems = bubbles.map { b ->
        val txt = b.text.replace("\r\n", "\n").trim()
        val fromBatch = batchMap[txt]
        val fromEngine = fromBatch ?: FreeTranslateEngine.resolveInstantOrValidCached(txt, readingLang)
        // Without any translation, the bubble shows its own text and detectedLang stays null.
        val outTxt = fromEngine?.translatedText ?: txt
        val detected = fromEngine?.detectedLang
        // An item is marked refined if the engine reports ai_refined or the text starts with the ✦
        // marker.
        val refined = fromEngine?.engineUsed == "ai_refined" || fromEngine?.translatedText?.startsWith("✦") == true
        SnapshotTranslatedItem(
            bubble = b,
            translatedText = outTxt,
            detectedLang = detected,
            bubbleHasSelf = false,
            isPremiumRefined = refined,
        )
    }
    canvas.updateFullSnapshotItems(newItems)
    }
}
