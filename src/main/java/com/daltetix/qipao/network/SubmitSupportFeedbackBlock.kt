/*
 * Submits user feedback as a JSON report. The trimmed description is required, and the stored
 * profile and token are read. The body combines the description with fixed defaults, the user
 * block and device information. The token is attached only when present, so feedback is still sent
 * when logged out. Only the response's success status is checked and its body is never read, and
 * any exception becomes a failed Result.
 */
package com.daltetix.qipao.network

import android.os.Build

import com.daltetix.qipao.storage.PrefsStore

import org.json.JSONArray
import org.json.JSONObject

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 提交用户反馈：POST `/api/bug-reports`，JSON Body；已登录时带 **Bearer**。
 */
suspend fun submitSupportFeedbackBlock(
    userDescription: String,
    category: String,
): Result<Unit> =
    runCatching {
        val desc = userDescription.trim()
        // Whitespace-only input trims to empty and is rejected before anything is read or sent.
        if (desc.isEmpty()) {
            throw RuntimeException("请先填写您要反馈的问题或建议")
        }
        val user = PrefsStore.getUserProfile()
        val bearer = PrefsStore.getAuthToken()
        // A single instant feeds both submittedAt and systemInfo.timestamp, so the two fields
        // always match.
        val submitted = java.time.Instant.now().toString()
        val json =
            JSONObject().apply {
                put("userDescription", desc)
                put("reproductionSteps", "")
                // A blank category falls back to "improvement", and priority, reproduction steps
                // and the three log arrays are always sent with fixed default or empty values.
                put("category", category.ifBlank { "improvement" })
                put("priority", "medium")
                put("errorLogs", JSONArray())
                put("warningLogs", JSONArray())
                put("recentActions", JSONArray())
                if (user != null) {
                    put(
                        "user",
                        JSONObject().apply {
                            put("id", user.id)
                            put("email", user.email)
                            put("username", user.username)
                            put("nickname", user.nickname)
                        },
                    )
                } else {
                    // Without a stored profile the key is still present, set to JSON null rather
                    // than left out.
                    put("user", JSONObject.NULL)
                }
                put("submittedAt", submitted)
                put(
                    "systemInfo",
                    JSONObject().apply {
                        put("version", "Qipao-Android-V1.0.0")
                        put(
                            "userAgent",
                            "VendorQipao/1.0.0 (Android ${Build.VERSION.RELEASE}; ${Build.BRAND} ${Build.MODEL})",
                        )
                        put("platform", "Android-${Build.VERSION.SDK_INT}")
                        put("url", "vendorqipao://app/support")
                        put("timestamp", submitted)
                        put("locale", "zh-CN")
                    },
                )
            }

        val builder = Request.Builder()
        builder.url("https://api.example/api/bug-reports")
        builder.method("POST", json.toString().toRequestBody(QipaoApiClient.jsonMedia))
        if (!bearer.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $bearer")
        }

        QipaoApiClient.http.newCall(builder.build()).execute().use { res ->
            if (!res.isSuccessful) {
                throw RuntimeException(
                    "提交繁忙，建议直接点击上方按钮联系在线人工客服",
                )
            }
        }
    }
