/*
 * Requests a context-aware retranslation of one snapshot bubble, using its text, its direction and
 * the drawer's active turns, and shows the refined translation in zhTv without closing the drawer.
 */
package com.daltetix.qipao.service

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.daltetix.qipao.network.AiRetranslateOutcome
import com.daltetix.qipao.network.QipaoApiClient

suspend fun refineSmallAndFill(
    view: View,
    item: SnapshotTranslatedItem,
    controller: com.daltetix.qipao.service.HalfScreenAiDrawerController,
    zhTv: TextView,
    insightTv: TextView,
) {
    val r = QipaoApiClient.aiContextualRetranslate(
        context = view.context,
        currentForeignText = item.bubble.text,
        isOutgoing = item.bubble.isOutgoing,
        historyTurns = controller.activeTurns,
    )
    r.onSuccess { out: AiRetranslateOutcome ->
        val btn = view as TextView
        btn.text = "✦ 已精翻"
        btn.isEnabled = true
        zhTv.text = out.refinedTranslation
        // The drawer redraws from its items on every tab switch or lock, so the refined text is kept there.
        controller.activeItems = controller.activeItems.map { if (it === item) it.copy(translatedText = "✦ ${out.refinedTranslation}", isPremiumRefined = true) else it }
        // Builds the insight text from the intent and strategy and skips any blank part. A newline
        // goes between them only when both are present, so an intent alone gives a single line.
        val meta = StringBuilder()
        if (!out.customerIntent.isBlank()) {
            meta.append("意图 · ").append(out.customerIntent.trim())
        }
        if (!out.salesStrategy.isBlank()) {
            if (meta.isNotEmpty()) meta.append("\n")
            meta.append("建议 · ").append(out.salesStrategy.trim())
        }
        val insight = meta.toString()
        // insightTv is made visible only when some insight exists. A blank result leaves its
        // visibility unchanged.
        if (insight.isNotBlank()) {
            insightTv.text = insight
            insightTv.visibility = View.VISIBLE
        }
    }
    r.onFailure { e ->
        val btn = view as TextView
        btn.text = "✦ 精翻"
        btn.isEnabled = true
        Toast.makeText(btn.context, e.message ?: "精翻失败", Toast.LENGTH_SHORT).show()
    }
}
