/*
 * Builds a prompt from the chosen language, intent, tone, saved sales knowledge and recent chat
 * turns, asks an AI backend for three reply options and returns them as a Result. All failures,
 * including a missing login or quota, surface as a failed Result from the outer runCatching rather
 * than as thrown exceptions. With a token, a direct chat call is tried first and any failure there
 * falls back to the cloud assist call. The parsed options are then capped at three and repaired
 * when Chinese leaks into the foreign text.
 */
package com.daltetix.qipao.network

import android.content.Context
import com.daltetix.qipao.model.AiReplyOption
import com.daltetix.qipao.model.ChatContextTurn
import com.daltetix.qipao.model.ForeignTradeIntents
import com.daltetix.qipao.model.SupportedLanguages
import com.daltetix.qipao.rules.AccessibilityNodeScanner
import com.daltetix.qipao.storage.PrefsStore
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun generateAiSalesReplies(
    targetLangCode: String,
    tone: String,
    recentTurns: List<ChatContextTurn>,
    context: Context,
    intentId: String = "auto_open",
    customHint: String = ""
): Result<List<AiReplyOption>> = runCatching {
        val jwt = QipaoApiClient.requireLoggedInAndActiveEntitlement()
        val tLang = SupportedLanguages.findByCode(targetLangCode)
        // An unknown intentId silently uses the first entry of ForeignTradeIntents.ALL; if that
        // list were empty, first() would throw and the Result would fail.
        val intent = ForeignTradeIntents.ALL.firstOrNull { it.id == intentId } ?: ForeignTradeIntents.ALL.first()

        // Any tone other than "concise" or "professional", including an empty string, gets the
        // warm default instruction.
        val toneInstruction = when (tone) {
            "concise" -> "简短干练手机秒回语气（1~2句话直击重点）"
            "professional" -> "正式严谨商务语气"
            else -> "亲切热情、拉近距离的外贸销冠语气"
        }

        val pitch = PrefsStore.getSalesPitchKnowledge()
        val style = PrefsStore.getPersonalStyleHint()

        val systemPrompt = """
                You are an elite B2B/cross-border foreign-trade sales copilot.
                TARGET LANGUAGE IRON RULE:
                - Every `foreign` field MUST be written 100% in ${tLang.zhName} (ISO code: ${tLang.code}).
                - NEVER output Chinese characters inside `foreign` unless target language is Chinese.
                - Every `zh` field MUST be accurate Simplified Chinese explaining the exact meaning for the Chinese salesperson.
                - Output ONLY a valid JSON array of 3 objects: [{"tag":"2-4字中文策略标签","foreign":"...","zh":"..."}]
            """.trimIndent()

        // Only role "seller" is labelled as our side, and every other role is treated as the
        // customer; an empty list becomes a placeholder asking for an opening or follow-up line
        // instead.
        val historyText = recentTurns.takeIf { it.isNotEmpty() }
            ?.joinToString("\n") { turn -> "[${if (turn.role == "seller") "我方销售" else "海外客户"}]: ${turn.text}" }
            ?: "（当前暂无历史气泡，请针对该外贸场景直接生成高转化开场或推进话术）"

        val userPrompt = buildString {
            appendLine("【目标客户语言】：${tLang.zhName} (${tLang.code})")
            appendLine("【推进意图】：${intent.shortLabel} —— ${intent.promptInstruction}")
            appendLine("【语气要求】：$toneInstruction")
            // Blank style, pitch and hint values are left out entirely, so the prompt carries no
            // empty labelled sections.
            if (style.isNotBlank()) appendLine("【销售个人说话风格】：$style")
            if (pitch.isNotBlank()) appendLine("【产品报价与底牌知识库（严禁编造未提及的价格）】：$pitch")
            if (customHint.isNotBlank()) appendLine("【本次补充指令】：$customHint")
            appendLine("【当前屏幕最近对话上下文】：")
            appendLine(historyText)
            appendLine()
            appendLine("请严格输出 3 条 JSON 数组建议：")
        }

        // Without a token the cloud assist endpoint is used directly; otherwise it is the fallback for a failed direct call.
        val aiText = if (jwt.isBlank()) {
            QipaoApiClient.callDalteTixCloudAiAssist(context, "sales_reply", "$systemPrompt\n\n$userPrompt")
        } else {
            // This sits outside the inner runCatching, so a refused quota fails the whole call
            // instead of reaching the cloud fallback.
            QipaoApiClient.consumeQuotaAllowed(context, "ai_reply").getOrThrow()
            val directBody = JSONObject().apply {
                put("messages", JSONArray().apply {
                    put(JSONObject().put("role", "system").put("content", systemPrompt))
                    put(JSONObject().put("role", "user").put("content", userPrompt))
                })
            }.toString().toRequestBody(QipaoApiClient.jsonMedia)

            val directReq = Request.Builder()
                .url("https://ai-backend.example/api/ai/chat")
                .header("Authorization", "Bearer $jwt")
                .method("POST", directBody)
                .build()

            runCatching {
                QipaoApiClient.http.newCall(directReq).execute().use { resp ->
                    val respStr = resp.body?.string() ?: ""
                    val json = runCatching { JSONObject(respStr) }.getOrNull()
                    if (!resp.isSuccessful) throw RuntimeException(QipaoApiClient.extractErrMsg(json, "AI 销冠服务响应异常 (${resp.code})"))
                    // The reply is taken from data.message, then the top-level message, then the
                    // raw body; ifEmpty turns "" into null so the chain moves on. For example, a
                    // body of {"message":"[...]"} with no data object yields the top-level
                    // message.
                    json?.optJSONObject("data")?.optString("message")?.ifEmpty { null } ?: json?.optString("message")?.ifEmpty { null } ?: respStr
                }
            }.getOrElse {
                // Any exception from the direct call ends up here, whether it is a network error,
                // a non-2xx status or a body read failure.
                QipaoApiClient.callDalteTixCloudAiAssist(context, "sales_reply", "$systemPrompt\n\n$userPrompt")
            }
        }

        val parsed = QipaoApiClient.parseAiReplyArray(aiText)
        if (parsed.isEmpty()) throw RuntimeException("AI 未返回有效建议，请点击重试")

        val isTargetChinese = tLang.code.equals("zh", ignoreCase = true)
        // At most three options are kept. Unless the target is Chinese, an option whose foreign
        // text contains Chinese is translated from zh-CN, and the original text is kept if
        // translation fails.
        parsed.take(3).map { opt ->
            if (!isTargetChinese && AccessibilityNodeScanner.containsChinese(opt.foreignText)) {
                val fixedForeign = FreeTranslateEngine.translateSingle(opt.foreignText, "zh-CN", tLang.code).getOrNull()?.translatedText ?: opt.foreignText
                opt.copy(foreignText = fixedForeign)
            } else opt
        }
    }
