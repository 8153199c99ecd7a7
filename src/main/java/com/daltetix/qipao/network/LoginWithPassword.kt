/*
 * Signs a user in by posting the trimmed identifier and password as JSON, and on an accepted reply
 * builds a UserProfile from the returned user object. The token, optional refresh token and
 * profile are saved before the VIP/trial state and protected terms are synced. Any exception,
 * network or rejection, ends as a failed Result.
 */
package com.daltetix.qipao.network

import android.content.Context
import com.daltetix.qipao.model.UserProfile
import com.daltetix.qipao.storage.PrefsStore
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun loginWithPassword(identifier: String, password: String, context: Context): Result<UserProfile> = runCatching {
    val body = JSONObject().apply {
        put("identifier", identifier.trim())
        put("password", password)
        put("rememberMe", true)
        put("loginSource", "whatsapp-platform")
    }
    val req = Request.Builder()
        .url("https://login.service.example/api/auth/password-login")
        .post(body.toString().toRequestBody(QipaoApiClient.jsonMedia))
        .build()
    QipaoApiClient.http.newCall(req).execute().use { resp ->
        val raw = resp.body?.string().orEmpty()
        // A body that is not JSON becomes null instead of throwing, so the check below can still
        // raise its message.
        val json = runCatching { JSONObject(raw) }.getOrNull()
        val data = json?.optJSONObject("data")
        val token = data?.optString("token").orEmpty()
        // Non-2xx status, non-JSON body, success not true, or a blank data.token each fail; e.g.
        // HTTP 200 with success true but token "" still throws.
        if (!resp.isSuccessful || json == null || !json.optBoolean("success") || token.isBlank()) {
            throw RuntimeException(QipaoApiClient.extractErrMsg(json, "\u8d26\u53f7\u6216\u5bc6\u7801\u4e0d\u6b63\u786e\uff0c\u8bf7\u91cd\u8bd5"))
        }
        val apiUser = data?.optJSONObject("user")
        // id goes through opt and toString, so numeric ids become strings; email falls back to the
        // trimmed identifier only when it contains "@".
        val profile = UserProfile(
            id = apiUser?.opt("id")?.toString().orEmpty(),
            email = apiUser?.optString("email").orEmpty().ifBlank { if (identifier.contains("@")) identifier.trim() else "" },
            username = apiUser?.optString("username").orEmpty(),
            nickname = apiUser?.optString("nickname").orEmpty(),
            phone = apiUser?.optString("phone").orEmpty()
        )
        // Saved first, since the two sync calls follow the stored session.
        PrefsStore.saveSession(token, data?.optString("refreshToken"), profile)
        QipaoApiClient.syncVipSessionAndTrial(context)
        QipaoApiClient.syncProtectedTermsFromCloud()
        profile
    }
}
