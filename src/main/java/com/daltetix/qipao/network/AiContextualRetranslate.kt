/*
 * Refines one chat message into Chinese using recent conversation context, returning a
 * translation, a customer intent and a reply suggestion. It first tries a backend correction
 * endpoint when there is an access token and quota allows. Any failure there is swallowed and the
 * cloud assist call, given a prompt holding the context, is used instead. Whichever source yields
 * a non-blank translation, the result is cached under the trimmed text and target language before
 * being returned. All work runs on the IO dispatcher, and errors reach the caller as a failed
 * Result.
 */
package com.daltetix.qipao.network

import android.content.Context
import com.daltetix.qipao.model.ChatContextTurn
import com.daltetix.qipao.model.TranslationOutcome
import com.daltetix.qipao.storage.TranslationCacheDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Declared as an extension on QipaoApiClient so it can reach http, the quota check and the cloud
 * assist call; the blocking execute below is acceptable because the body runs on Dispatchers.IO.
 */
suspend fun QipaoApiClient.aiContextualRetranslate(
    originalText: String,
    recentTurns: List<ChatContextTurn>,
    isOutgoing: Boolean,
    context: Context,
    targetReadingLang: String
): Result<AiRetranslateOutcome> = withContext(Dispatchers.IO) {
    // runCatching turns the empty-text check, cloud assist errors and the blank-translation
    // exception into Result.failure instead of throwing to the caller.
    runCatching {
        val text = originalText.trim()
        // Whitespace-only input fails here, before any quota is consumed or any request is sent.
        require(text.isNotEmpty()) { "待精翻文本为空" }

        // Only the first ten turns are used, in list order; any role other than "seller" is
        // labelled as the customer.
        val historyText = if (recentTurns.isEmpty()) "（无额外上下文）" else recentTurns.take(10).joinToString("\n") { turn ->
            val roleLabel = if (turn.role == "seller") "我方销售" else "海外客户"
            "[$roleLabel]: ${turn.text}"
        }

        val directionLabel = if (isOutgoing) "我方销售" else "海外客户"
        // The prompt is built up front but only sent when the backend produces no translation.
        val systemPrompt = """
            你是资深跨国外贸 WhatsApp 语境精翻与客户意图拆解专家。
            请结合下方完整对话上下文，对【$directionLabel】发送的这句原始外文进行深度语境精翻（务必根据上下文自动识别并纠正客户常见的拼写漏字、口语简写、罗马音俚语或直译歧义，例如乌尔都语在拒绝购买语境下把 چاہیے 漏打成 چای 应准确译为“不需要/不想要”而非字面的“茶”）。

            【最近对话上下文】：
            ${historyText}

            【本次待精翻原文（发送方：$directionLabel）】：
            $text

            请严格只输出如下合法 JSON 对象（简体中文）：
            {
              "translation": "结合上下文还原真实意思的地道中文精翻",
              "intent": "一句话点透客户当前真实心理意图、顾虑或成交信号（28字以内）",
              "replySuggestion": "一句话给出最稳妥高转化的销冠回应拆招方向（36字以内）"
            }
        """.trimIndent()

        // A blank token skips the backend entirely and goes straight to the cloud assist.
        val accessToken = requireLoggedInAndActiveEntitlement()
        var backendTranslation = ""
        var backendIntent = ""
        var backendReplySuggestion = ""

        if (accessToken.isNotBlank()) {
            try {
                // getOrThrow sends a refused quota into the catch below, so it still falls back to
                // the cloud assist.
                consumeQuotaAllowed(context, "ai_reply").getOrThrow()
                val backendUrl = "https://api.example/api/ai/correct-translation"
                val nowMillis = System.currentTimeMillis()

                val contextMessages = JSONArray()
                // The timestamps are synthetic: index 0 gets now minus 150,000 ms and index 9 gets
                // now minus 15,000 ms, so the turns look 15 seconds apart.
                recentTurns.take(10).forEachIndexed { index, turn ->
                    val isSellerTurn = turn.role == "seller"
                    contextMessages.put(JSONObject().apply {
                        put("sender", if (isSellerTurn) "我" else "对方")
                        // Each turn is cut to 260 characters and sent under both the content and
                        // text keys.
                        put("content", turn.text.take(260))
                        put("text", turn.text.take(260))
                        put("isOutgoing", isSellerTurn)
                        put("timestamp", nowMillis - (10 - index) * 15_000L)
                    })
                }

                val body = JSONObject().apply {
                    put("originalText", text)
                    put("targetLanguage", targetReadingLang)
                    put("messageSender", if (isOutgoing) "我" else "对方")
                    put("chatHistory", JSONObject().put("messages", contextMessages))
                }

                val request = Request.Builder()
                    .url(backendUrl)
                    .addHeader("Authorization", "Bearer $accessToken")
                    .method("POST", body.toString().toRequestBody(QipaoApiClient.jsonMedia))
                    .build()

                // use closes the response; a non-success status leaves every field blank, which
                // triggers the fallback.
                http.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val raw = response.body?.string().orEmpty()
                        val root = JSONObject(raw)
                        // The fields may be wrapped in an object under "data" or, failing that,
                        // under "result".
                        var dataWrapper = root.optJSONObject("data")
                        if (dataWrapper == null) dataWrapper = root.optJSONObject("result")

                        if (dataWrapper != null) {
                            // Alternate key names are tried in order until one is non-blank.
                            backendTranslation = dataWrapper.optString("translation").ifBlank {
                                dataWrapper.optString("translatedText").ifBlank {
                                    dataWrapper.optString("correctedTranslation")
                                }
                            }.trim()
                            backendIntent = dataWrapper.optString("intent").ifBlank {
                                dataWrapper.optString("customerIntent")
                            }.trim()
                            backendReplySuggestion = dataWrapper.optString("replySuggestion").ifBlank {
                                dataWrapper.optString("suggestion")
                            }.trim()
                        } else {
                            // Here data or result holds a JSON string; it is parsed only when it
                            // starts with "{", and a malformed string throws into the catch.
                            val innerText = root.optString("data").ifBlank { root.optString("result") }.trim()
                            if (innerText.startsWith("{")) {
                                val parsed = JSONObject(innerText)
                                backendTranslation = parsed.optString("translation").ifBlank {
                                    parsed.optString("translatedText")
                                }.trim()
                                backendIntent = parsed.optString("intent").trim()
                                backendReplySuggestion = parsed.optString("replySuggestion").trim()
                            }
                        }
                    }
                }
            } catch (_: Throwable) {
                // Backend failures fall through to the cloud assist fallback below
            }
        }

        // Only a non-blank backend translation counts; its intent and suggestion may still be
        // empty.
        val result = if (backendTranslation.isNotBlank()) {
            JSONObject().apply {
                put("translation", backendTranslation)
                put("intent", backendIntent)
                put("replySuggestion", backendReplySuggestion)
            }
        } else {
            val raw = callDalteTixCloudAiAssist(context, "retranslate", systemPrompt)
            // A parse failure here is not caught locally and becomes a failed Result.
            JSONObject(extractFirstJsonObject(raw))
        }

        val cn = result.optString("translation").ifBlank {
            result.optString("translatedText")
        }.trim()
        val intent = result.optString("intent").trim()
        val replySuggestion = result.optString("replySuggestion").trim()

        // When both sources give a blank translation, the call fails and nothing is cached.
        if (cn.isBlank()) throw RuntimeException("AI 精翻未返回结果，请重试")

        // The cached text carries a "✦ " prefix, while the returned outcome holds the unprefixed
        // translation.
        TranslationCacheDb.getInstance()
            .put(text, targetReadingLang, TranslationOutcome(text, "✦ $cn", null, null, "ai_refined", false))

        AiRetranslateOutcome(cn, intent, replySuggestion)
    }
}
