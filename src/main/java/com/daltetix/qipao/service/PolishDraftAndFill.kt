/*
 * Asks QipaoApiClient to polish the Chinese draft into a foreign draft, using the drawer's target
 * language and active turns, then closes the drawer and fills in the result with the original
 * alongside.
 */
package com.daltetix.qipao.service

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.daltetix.qipao.network.PolishOutcome
import com.daltetix.qipao.network.QipaoApiClient

suspend fun polishDraftAndFill(
    view: View,
    zh: String,
    controller: com.daltetix.qipao.service.HalfScreenAiDrawerController,
) {
    val r = QipaoApiClient.polishOutgoingDraft(view.context, zh, controller.activeTargetLang, controller.activeTurns)
    r.onSuccess { out: PolishOutcome ->
        controller.dismiss()
        controller.onFillForeignIntoChat(out.foreignDraft, zh)
    }
    // On failure the drawer stays open and a long toast is shown.
    r.onFailure { e ->
        val btn = view as TextView
        btn.text = "AI 商务润色"
        btn.isEnabled = true
        Toast.makeText(btn.context, e.message ?: "润色失败", Toast.LENGTH_LONG).show()
    }
}
