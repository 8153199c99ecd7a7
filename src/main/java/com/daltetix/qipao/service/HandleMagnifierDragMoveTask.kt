/*
 * Translates the bubble under the magnifier with source language detection and shows the result in
 * the drag card, but only if the drag is still on that bubble. rawX and rawY are the finger
 * position captured when the task was built.
 */
package com.daltetix.qipao.service

import com.daltetix.qipao.model.DetectedBubble
import com.daltetix.qipao.network.FreeTranslateEngine

/** 放大镜拖动后重新翻译命中气泡并刷新卡片。 */
internal class HandleMagnifierDragMoveTask(
    private val hitBubble: DetectedBubble,
    private val readingLang: String,
    private val service: QipaoAccessibilityService,
    private val targetKey: String,
    private val canvas: SnapshotOverlayView,
    private val rawX: Float,
    private val rawY: Float,
) {
    suspend operator fun invoke() {
    val cleanText = hitBubble.text.trim()
    // A failed translation gives null, so the card keeps its previous state.
    FreeTranslateEngine.translateSingle(cleanText, "auto", readingLang).getOrNull()?.let { outcome ->
        if (service.lastHoveredBubbleKey == targetKey && canvas.mode == SnapshotOverlayView.RenderMode.MAGNIFIER_DRAGGING) {
            canvas.updateMagnifierDrag(
                fingerX = rawX,
                fingerY = rawY,
                bubble = hitBubble.bounds,
                isHovering = false,
                statusText = "",
                activeTranslatedItem = SnapshotTranslatedItem(
                    bubble = hitBubble,
                    translatedText = outcome.translatedText,
                    detectedLang = outcome.detectedLang,
                    bubbleHasSelf = false,
                ),
            )
        }
    }
    }
}
