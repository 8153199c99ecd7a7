/*
 * Uploads a base64 JPEG for text extraction and translation, returning extracted text, detected
 * language and translation in a VoiceSttOutcome. The "ocr" quota check runs first, and getOrThrow
 * stops before any upload when it fails.
 */
package com.daltetix.qipao.network

import android.content.Context
import com.daltetix.qipao.storage.PrefsStore
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ocrTranslateImageBase64(context: Context, jpegBase64: String, targetLang: String): Result<VoiceSttOutcome> = runCatching {
    QipaoApiClient.consumeQuotaAllowed(context, "ocr").getOrThrow()
    // A null token is put as null, which org.json treats as omitting the key.
    val token = PrefsStore.getAuthToken()
    val payload = JSONObject().apply {
        put("fyfyToken", token)
        put("deviceHash", PrefsStore.getDeviceTrialHash(context))
        put("imageBase64", jpegBase64)
        put("targetLang", targetLang)
    }
    val url = "https://www.service.example/api/qipao/ocr-translate"
    val req = Request.Builder().url(url).post(payload.toString().toRequestBody(QipaoApiClient.jsonMedia)).build()
    QipaoApiClient.http.newCall(req).execute().use { resp ->
        val raw = resp.body?.string().orEmpty()
        val json = JSONObject(raw)
        // Only an explicit ok true passes; the error text comes from the reply or the fixed
        // fallback.
        if (!resp.isSuccessful || json.optBoolean("ok") != true) throw RuntimeException(json.optString("error", "\u56fe\u7247\u8bc6\u522b\u672a\u53d1\u73b0\u53ef\u8bd1\u5916\u6587"))
        // Missing text fields become empty strings; detectedLang defaults to "auto".
        VoiceSttOutcome(json.optString("extractedText"), json.optString("detectedLang", "auto"), json.optString("translatedText"))
    }
}
