/*
 * Sends a verification code to an email address: the address is trimmed and loosely checked, then
 * put with the type into a JSON body and posted. The call succeeds only when the response is
 * successful and its JSON has success set to true. Any thrown exception, including the validation
 * error, becomes a failed Result through runCatching.
 */
package com.daltetix.qipao.network

import com.daltetix.qipao.storage.PrefsStore

import org.json.JSONObject

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 向邮箱发送验证码（POST `/api/auth/send-email`）。
 *
 * [type] 为 `bind` 时带 Bearer。
 */
suspend fun sendEmailOtpBlock(
    email: String,
    type: String,
): Result<Unit> =
    runCatching {
        val cleanEmail = email.trim()
        // The check only needs "@" and "." somewhere in the trimmed text, so "a@b." passes while
        // "ab.c" is rejected before any request is made.
        if (cleanEmail.isBlank() || !cleanEmail.contains("@") || !cleanEmail.contains(".")) {
            throw RuntimeException("请输入格式正确的邮箱地址")
        }
        val json =
            JSONObject().apply {
                put("email", cleanEmail)
                put("type", type)
            }
        val builder = Request.Builder()
        builder.url("https://api.example/api/auth/send-email")
        builder.method("POST", json.toString().toRequestBody(QipaoApiClient.jsonMedia))
        // Only the bind type carries the saved token, and if no token is stored the request is
        // still sent without it.
        if (type == "bind") {
            val token = PrefsStore.getAuthToken()
            if (!token.isNullOrBlank()) {
                builder.header("Authorization", "Bearer $token")
            }
        }
        QipaoApiClient.http.newCall(builder.build()).execute().use { res ->
            // 读取或解析响应体失败时按无响应体处理
            val body =
                try {
                    // An empty or non-JSON body becomes null here, which the check below treats as
                    // failure, so extractErrMsg gets null and the fallback message.
                    JSONObject(res.body?.string().orEmpty())
                } catch (ignored: Throwable) {
                    null
                }
            if (!res.isSuccessful || body == null || !body.optBoolean("success")) {
                throw RuntimeException(
                    QipaoApiClient.extractErrMsg(body, "验证码发送失败，请稍后重试"),
                )
            }
        }
    }
