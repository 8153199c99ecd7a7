/*
 * Polishes a Chinese sales draft into the target language and returns it with a Chinese
 * back-translation. With a token, it first consumes ai_reply quota and then sends the prompts to
 * the direct chat endpoint. Without a token, or if the direct call fails, it uses the cloud assist
 * call instead. The first JSON object in the reply supplies the foreign text and the Chinese text.
 * Machine translation then removes leftover Chinese from the foreign text and fills in a missing
 * back-translation.
 */
package com.daltetix.qipao.network

import android.content.Context
import com.daltetix.qipao.model.ChatContextTurn
import com.daltetix.qipao.model.SupportedLanguages
import com.daltetix.qipao.rules.AccessibilityNodeScanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Polishes a Chinese draft into the target language and returns it together with a Chinese back-translation. */
internal suspend fun QipaoApiClient.polishOutgoingDraft(
    targetLangCode: String,
    recentTurns: List<ChatContextTurn>,
    draftText: String,
    context: Context
): Result<PolishOutcome> = withContext(Dispatchers.IO) {
    // Any exception, including a refused quota or a failed fallback, becomes a failed Result
    // instead of propagating to the caller.
    runCatching {
        // The returned token is checked for null or blank below, and that check decides which
        // route the prompts take.
        val token = requireLoggedInAndActiveEntitlement()
        val target = SupportedLanguages.findByCode(targetLangCode)
        val systemPrompt = """
                You polish a Chinese salesperson's rough chat draft into natural, polite, high-converting ${target.zhName} (${target.code}) suitable for instant messaging (WhatsApp/Telegram).
                Return ONLY JSON: {"foreign":"polished text strictly in ${target.code}","zh":"完整的中文含义回译，绝不截断"}
            """.trimIndent()
        val userPrompt = buildString {
            append("最近对话：\n")
            // Only the last five turns are sent, so with eight turns the first three are dropped.
            append(recentTurns.takeLast(5).joinToString("\n") { "[${it.role}]: ${it.text}" })
            append("\n\n待润色草稿：")
            append(draftText)
            append("\n目标语言：")
            append(target.zhName)
            append(" (")
            append(target.code)
            append(")")
        }

        // With no token the assist call is the only path, and no ai_reply quota is consumed here.
        val rawAssist: String = if (token.isNullOrBlank()) {
            callDalteTixCloudAiAssist(context, "polish", "$systemPrompt\n\n$userPrompt")
        } else {
            // Quota is consumed before the direct call, so a direct failure that falls back still
            // uses one unit, and a refused quota aborts the whole polish.
            consumeQuotaAllowed(context, "ai_reply").getOrThrow()
            runCatching {
                requestDirectPolish(token, systemPrompt, userPrompt)
            }.getOrElse {
                callDalteTixCloudAiAssist(context, "polish", "$systemPrompt\n\n$userPrompt")
            }
        }
        val jsonText = extractFirstJsonObject(rawAssist)
        // When the reply has no parsable JSON, jsonPart is null and the trimmed raw reply becomes
        // the foreign text.
        val jsonPart = runCatching { JSONObject(jsonText) }.getOrNull()
        var foreign = jsonPart?.optString("foreign").orEmpty().ifBlank { rawAssist.trim() }
        var zhBack = jsonPart?.optString("zh").orEmpty()
        // For a Chinese target, Chinese in the output is expected, so this cleanup is skipped.
        if (!target.code.equals("zh", ignoreCase = true)) {
            if (AccessibilityNodeScanner.containsChinese(foreign)) {
                // If this translation fails, foreign keeps the text that still contains Chinese.
                FreeTranslateEngine.translateSingle(foreign, "zh-CN", target.code).getOrNull()?.translatedText?.let { foreign = it }
            }
        }
        if (zhBack.isBlank()) {
            // The original draft is the last resort when back-translation fails.
            zhBack = FreeTranslateEngine.translateSingle(foreign, target.code, "zh-CN").getOrNull()?.translatedText ?: draftText
        }
        PolishOutcome(foreignDraft = foreign.trim(), chineseBackTranslation = zhBack.trim())
    }
}

/** Sends the prompts straight to the chat endpoint and returns the reply text. */
private suspend fun QipaoApiClient.requestDirectPolish(token: String, systemPrompt: String, userPrompt: String): String {
    val messages = JSONArray()
        .put(JSONObject().put("role", "system").put("content", systemPrompt))
        .put(JSONObject().put("role", "user").put("content", userPrompt))
    val body = JSONObject().put("messages", messages).toString()
    val request = Request.Builder()
        .url("https://chat.example/api/ai/chat")
        .header("Authorization", "Bearer $token")
        .method("POST", body.toRequestBody(jsonMedia))
        .build()
    return http.newCall(request).execute().use { response ->
        val rawResponse = response.body?.string().orEmpty()
        val parsed = runCatching { JSONObject(rawResponse) }.getOrNull()
        // The body is read and parsed before the status check, so extractErrMsg can use a server
        // message, and parsed is null for a non-JSON body.
        if (!response.isSuccessful) throw RuntimeException(extractErrMsg(parsed, "AI 润色请求失败"))
        // optString returns an empty string rather than null, so an empty one is skipped and the
        // top-level message is read when the data object has none.
        parsed?.optJSONObject("data")?.optString("message")?.ifEmpty { null }
            ?: parsed?.optString("message").orEmpty()
    }
}
