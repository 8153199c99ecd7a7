/*
 * Uploads recorded voice audio to the backend speech-to-text endpoint and turns the reply into a
 * VoiceSttOutcome holding the transcript, the detected language and a reading-language text. The
 * work runs on the IO dispatcher, and every failure becomes a failed Result. Login and quota are
 * checked first, so a quota unit is spent before the upload. The transcript goes through
 * FreeTranslateEngine only when it is not judged mostly Chinese.
 */
package com.daltetix.qipao.network

import android.content.Context
import com.daltetix.qipao.rules.AccessibilityNodeScanner
import com.daltetix.qipao.storage.PrefsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * An unparseable mimeType does not fail the call; the audio part is simply sent without a media
 * type.
 */
suspend fun transcribeVoiceWavToChinese(
        context: Context,
        fileName: String,
        wavBytes: ByteArray,
        mimeType: String,
): Result<VoiceSttOutcome> =
        withContext(Dispatchers.IO) {
            // The login error, quota errors, network exceptions and the blank-transcript error all
            // become Result.failure here instead of reaching the caller as exceptions.
            runCatching {
                if (!PrefsStore.isLoggedIn()) {
                    throw RuntimeException("语音转中文需先点右上角【设置 -> 登录账号】（首次登录免费送 30 天 VIP）")
                }

                // VIP 权限检查及消耗配额
                QipaoApiClient.consumeQuotaAllowed(context, "stt").getOrThrow()

                val token = PrefsStore.getAuthToken()
                val multipart =
                        MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart(
                                        "audio",
                                        fileName,
                                        wavBytes.toRequestBody(mimeType.toMediaTypeOrNull())
                                )
                                .addFormDataPart("punctuate", "true")
                                .addFormDataPart("format_text", "true")
                                .build()

                val request =
                        Request.Builder()
                                .url("https://backend.example/api/stt/transcribe")
                                .addHeader("Authorization", "Bearer $token")
                                .post(multipart)
                                .build()

                val (transcript, detectedLang) =
                        QipaoApiClient.http.newCall(request).execute().use { resp ->
                            val bodyStr = resp.body?.string().orEmpty()
                            // A non-JSON body gives a null root instead of throwing, so an HTTP
                            // error still gets the fallback message with the status code.
                            val root = runCatching { JSONObject(bodyStr) }.getOrNull()

                            if (!resp.isSuccessful) {
                                throw RuntimeException(
                                        QipaoApiClient.extractErrMsg(root, "语音识别超时或网络异常 (${resp.code})")
                                )
                            }

                            // Fields are read from a nested data object when present, otherwise
                            // from the root itself.
                            val dataObj = root?.let { it.optJSONObject("data") ?: it }
                            // Non-blank "text" wins, else "transcript"; for example
                            // {"data":{"text":" ","transcript":"hi"}} gives "hi", and neither key
                            // gives an empty string.
                            val transcript =
                                    (dataObj?.optString("text")?.takeIf { it.isNotBlank() }
                                            ?: dataObj?.optString("transcript")).orEmpty().trim()
                            // A missing or blank language becomes "auto", which is also passed on
                            // as the translation source language.
                            val detectedLang = dataObj?.optString("language")?.takeIf { it.isNotBlank() } ?: "auto"

                            if (transcript.isBlank()) {
                                throw RuntimeException("未检测到清晰人声，请播放客户语音消息时重试")
                            }

                            transcript to detectedLang
                        }

                // 识别文本不是中文时，调用翻译引擎翻译为阅读语言
                val isTranscriptChinese = AccessibilityNodeScanner.isMostlyChinese(transcript)
                // A translation failure is dropped by getOrNull and leaves null.
                val translatedText =
                        if (isTranscriptChinese) {
                            null
                        } else {
                            FreeTranslateEngine.translateSingle(
                                    transcript,
                                    detectedLang,
                                    PrefsStore.getReadingLang()
                            )
                                    .getOrNull()
                                    ?.translatedText
                        }

                // A null translation falls back to the transcript, so chineseTranslation is never
                // blank here.
                VoiceSttOutcome(
                        transcript = transcript,
                        detectedLang = detectedLang,
                        chineseTranslation = translatedText ?: transcript,
                )
            }
        }
