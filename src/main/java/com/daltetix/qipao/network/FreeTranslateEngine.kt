/*
 * Machine translation through the relay (BuildConfig.FYFY_API_BASE + "/translate") with the engine
 * chosen in PrefsStore. Results go to TranslationCacheDb; enabled protected terms travel as
 * placeholders and come back unchanged. Text with no letters, and Chinese read into Simplified
 * Chinese, needs no translation and is answered at once without the network.
 */
package com.daltetix.qipao.network

import com.daltetix.qipao.BuildConfig
import com.daltetix.qipao.model.TranslateEngineType
import com.daltetix.qipao.model.TranslationOutcome
import com.daltetix.qipao.rules.AccessibilityNodeScanner
import com.daltetix.qipao.storage.PrefsStore
import com.daltetix.qipao.storage.TranslationCacheDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object FreeTranslateEngine {
    private const val BATCH_SIZE = 20

    /** sourceLang may be "auto"; a failure carries the message shown to the user. */
    suspend fun translateSingle(text: String, sourceLang: String, targetLang: String): Result<TranslationOutcome> =
        withContext(Dispatchers.IO) {
            runCatching {
                require(text.isNotBlank()) { "待翻译文本为空" }
                resolveInstantOrValidCached(text, targetLang) ?: request(listOf(text.trim()), sourceLang, targetLang).single()
            }
        }

    /** Keys are the given strings; texts whose translation fails are left out. Results are cached. */
    suspend fun translateBatch(texts: List<String>, targetLang: String): Map<String, TranslationOutcome> =
        withContext(Dispatchers.IO) {
            val out = LinkedHashMap<String, TranslationOutcome>()
            val pending = texts.distinct().filter { t ->
                t.isNotBlank() && resolveInstantOrValidCached(t, targetLang)?.also { out[t] = it } == null
            }
            pending.chunked(BATCH_SIZE).forEach { chunk ->
                runCatching { request(chunk.map { it.trim() }, "auto", targetLang) }.onSuccess { outcomes ->
                    chunk.zip(outcomes).forEach { (t, outcome) ->
                        TranslationCacheDb.getInstance().put(t, targetLang, outcome)
                        out[t] = outcome
                    }
                }
            }
            out
        }

    /** Translates and caches; throws when no translation comes back. */
    suspend fun translateAndPersist(text: String, targetLang: String): TranslationOutcome {
        val outcome = translateSingle(text, "auto", targetLang).getOrThrow()
        if (!outcome.fromCache) TranslationCacheDb.getInstance().put(text, targetLang, outcome)
        return outcome
    }

    /** No network, safe on the main thread: a cached translation or a no-translation outcome, else null. */
    fun resolveInstantOrValidCached(text: String, targetLang: String): TranslationOutcome? {
        val t = text.trim()
        if (t.isEmpty()) return null
        TranslationCacheDb.getInstance().get(t, targetLang)?.let { return it }
        val needsNone = t.none { it.isLetter() } ||
            (targetLang.equals("zh-CN", ignoreCase = true) && AccessibilityNodeScanner.isMostlyChinese(t))
        return if (needsNone) TranslationOutcome(t, t, null, null, "instant") else null
    }

    /** The engine in PrefsStore; the VIP AI engine falls back to the free one without an active entitlement. */
    private fun activeEngine(): TranslateEngineType {
        val chosen = PrefsStore.translateEngine
        val vip = PrefsStore.getVipEntitlement().isVipActive
        return if (chosen == TranslateEngineType.AI_CONTEXT && !vip) TranslateEngineType.GOOGLE else chosen
    }

    private fun request(texts: List<String>, sourceLang: String, targetLang: String): List<TranslationOutcome> {
        val engine = activeEngine()
        val terms = TranslationCacheDb.getInstance().getProtectedTerms().filter { it.enabled && it.term.isNotBlank() }
        val masked = texts.map { t ->
            terms.foldIndexed(t) { i, acc, term -> acc.replace(term.term, "⟦$i⟧", ignoreCase = !term.caseSensitive) }
        }
        val body = JSONObject()
            .put("texts", JSONArray(masked))
            .put("source", sourceLang)
            .put("target", targetLang)
            .put("engine", engine.id)
        val req = Request.Builder()
            .url("${BuildConfig.FYFY_API_BASE}/translate")
            .post(body.toString().toRequestBody(QipaoApiClient.jsonMedia))
            .build()
        return QipaoApiClient.http.newCall(req).execute().use { resp ->
            val json = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrNull()
            val arr = json?.optJSONObject("data")?.optJSONArray("translations")
            if (!resp.isSuccessful || json?.optBoolean("success") != true || arr == null || arr.length() != texts.size) {
                throw RuntimeException(QipaoApiClient.extractErrMsg(json, "翻译服务繁忙，请稍后重试"))
            }
            texts.mapIndexed { i, t ->
                val o = arr.getJSONObject(i)
                val translated = terms.foldIndexed(o.optString("translatedText")) { k, acc, term -> acc.replace("⟦$k⟧", term.term) }
                if (translated.isBlank()) throw RuntimeException("翻译结果为空，请稍后重试")
                TranslationOutcome(t, translated, null, o.optString("detectedLang").ifBlank { null }, engine.id)
            }
        }
    }
}
