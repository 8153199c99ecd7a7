/*
 * Sends a batch of foreign chat bubble texts to a cloud AI in one prompt, along with up to ten
 * recent turns as context, and maps each trimmed original to its refined Chinese reading. The work
 * runs on the IO dispatcher inside runCatching, so any network or parsing exception comes back as
 * a failed Result. Each accepted translation is also written to the translation cache under the
 * target reading language.
 */
package com.daltetix.qipao.network

import android.content.Context
import com.daltetix.qipao.model.ChatContextTurn
import com.daltetix.qipao.model.TranslationOutcome
import com.daltetix.qipao.storage.TranslationCacheDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ---------------------------------------------------------------------------
// AI 上下文对齐精翻：把多条外语气泡文本一次性交给 AI，
// 结合最近对话上下文精翻为地道简体中文；结果以 "✦ " 前缀标记并写入翻译缓存。
// ---------------------------------------------------------------------------
suspend fun aiBatchContextualRetranslate(texts: List<String>, recentTurns: List<ChatContextTurn>, context: Context, targetReadingLang: String): Result<Map<String, String>> = withContext(Dispatchers.IO) {
    runCatching {
        // Texts are trimmed and deduplicated, so " hi" and "hi" share one list index, and that
        // index is the only key the AI sends back.
        val uniqueTexts = texts.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (uniqueTexts.isEmpty()) return@runCatching emptyMap()

        val itemsArray = org.json.JSONArray().apply {
            uniqueTexts.forEachIndexed { index, text ->
                put(org.json.JSONObject().put("idx", index).put("text", text))
            }
        }

        val prompt = """
                你是资深跨境电商/外贸 WhatsApp 对话语境精翻专家。
                请结合整个对话上下文，将下方 JSON 列表中的每一条外语气泡精准精翻为自然地道的简体中文（自动结合上下文修正客户漏字错别字、缩写俚语与行业术语，切勿生硬机翻）。

                【对话上下文】：
                ${recentTurns.take(10).joinToString("\n") { turn ->
                    val who = if (turn.role == "seller") "我方销售" else "海外客户"
                    "[$who]: ${turn.text}"
                }}

                【待精翻列表】：
                $itemsArray

                请严格只输出 JSON 数组，格式为：[{"idx":0,"zh":"地道中文精翻"}]
            """.trimIndent()

        val aiResponseText = QipaoApiClient.callDalteTixCloudAiAssist(context, "batch_retranslate", prompt)
        val jsonStart = aiResponseText.indexOf('[')
        val jsonEnd = aiResponseText.lastIndexOf(']')
        // Slicing from the first '[' to the last ']' drops any prose around the array, and with no
        // brackets the raw reply is parsed, so a JSONArray error fails the Result.
        val safeJson = if (jsonStart != -1 && jsonEnd > jsonStart) aiResponseText.substring(jsonStart, jsonEnd + 1) else aiResponseText

        val parsedArray = org.json.JSONArray(safeJson)
        val resultMap = LinkedHashMap<String, String>()
        for (i in 0 until parsedArray.length()) {
            val obj = parsedArray.optJSONObject(i) ?: continue
            val idx = obj.optInt("idx", -1)
            val tr = obj.optString("zh").ifBlank { obj.optString("translation") }.trim()
            // A missing idx (default -1), an out-of-range idx or a blank translation is skipped
            // silently, so the map may cover only some texts.
            if (idx in uniqueTexts.indices && tr.isNotEmpty()) {
                val original = uniqueTexts[idx]
                val finalTranslated = "✦ $tr"
                resultMap[original] = finalTranslated

                // AI 上下文对齐精翻结果存入缓存
                TranslationCacheDb.getInstance().put(
                    original, targetReadingLang,
                    TranslationOutcome(original, finalTranslated, null, null, "ai_refined", false)
                )
            }
        }
        // Blank input succeeds earlier with an empty map, but a reply that yields no usable
        // entries becomes a failure here.
        resultMap.ifEmpty { throw RuntimeException("AI 批量精翻未返回结果") }
    }
}
