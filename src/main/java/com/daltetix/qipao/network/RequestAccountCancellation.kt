/*
 * Sends an account cancellation request that carries the stored token, the device trial hash, the
 * profile email and the trimmed reason. Any 2xx response counts as success and clears the local
 * session. The server's error or message text becomes the result.
 */
package com.daltetix.qipao.network

import android.content.Context
import com.daltetix.qipao.storage.PrefsStore
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 提交账号注销申请；成功后调用 [PrefsStore.clearSession] 清除本地会话。 */
suspend fun requestAccountCancellation(context: Context, reason: String): Result<String> = runCatching {
    val jwt = PrefsStore.getAuthToken()
    val profile = PrefsStore.getUserProfile()
    val body = JSONObject().apply {
        put("fyfyToken", jwt)
        put("deviceHash", PrefsStore.getDeviceTrialHash(context))
        put("userEmail", profile?.email.orEmpty())
        put("reason", reason.trim())
    }
    val req = Request.Builder()
        .url("https://account.example/api/qipao/account/delete-request")
        .method("POST", body.toString().toRequestBody(QipaoApiClient.jsonMedia))
        .build()
    QipaoApiClient.http.newCall(req).execute().use { res ->
        val o = runCatching { JSONObject(res.body?.string().orEmpty()) }.getOrNull()
        if (!res.isSuccessful) {
            throw RuntimeException(o?.optString("error")?.ifEmpty { null } ?: "提交注销申请失败，请稍后重试")
        }
        PrefsStore.clearSession()
        // optString returns "" for a missing key, so the default message appears only when the
        // body failed to parse and o is null.
        o?.optString("message") ?: "账号注销申请已受理，本地登录态与缓存已立即清除。"
    }
}
