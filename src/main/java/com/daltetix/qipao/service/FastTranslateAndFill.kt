/*
 * Translates the Chinese text from zh-CN into the drawer's active target language, then closes the
 * drawer and passes both the translation and the original to onFillForeignIntoChat.
 */
package com.daltetix.qipao.service

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.daltetix.qipao.model.TranslationOutcome
import com.daltetix.qipao.network.FreeTranslateEngine

suspend fun fastTranslateAndFill(
    controller: com.daltetix.qipao.service.HalfScreenAiDrawerController,
    zh: String,
    view: View,
) {
    val r = FreeTranslateEngine.translateSingle(zh, sourceLang = "zh-CN", targetLang = controller.activeTargetLang)
    r.onSuccess { out: TranslationOutcome ->
        controller.dismiss()
        controller.onFillForeignIntoChat(out.translatedText, zh)
    }
    // On failure the drawer stays open, the tapped button gets its idle label back and is enabled
    // again, and the error message is toasted.
    r.onFailure { e ->
        val btn = view as TextView
        btn.text = "译为外语填入"
        btn.isEnabled = true
        Toast.makeText(btn.context, e.message ?: "翻译失败", Toast.LENGTH_SHORT).show()
    }
}
