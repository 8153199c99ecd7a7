/*
 * Binds an email address and password to the signed-in account. Input is checked locally first,
 * then posted with the stored bearer token; on success the cached profile is updated with the new
 * email and the session and VIP state are refreshed. Every failure is thrown inside runCatching,
 * so callers get a failed Result carrying a user-facing message.
 */
package com.daltetix.qipao.network

import android.content.Context
import com.daltetix.qipao.model.UserProfile
import com.daltetix.qipao.storage.PrefsStore
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun bindEmailToAccount(
    email: String,
    emailCode: String,
    password: String,
    confirmPassword: String,
    context: Context,
): Result<UserProfile> = runCatching {
    val cleanEmail = email.trim()
    val cleanCode = emailCode.trim()
    // The token is checked before the input, so an expired login is reported ahead of any input
    // error.
    val authToken = PrefsStore.getAuthToken()
    if (authToken.isBlank()) {
        throw RuntimeException("登录凭证已失效，请重新登录")
    }
    // The check is loose: both characters only need to appear somewhere, so "a@b." passes and
    // "a.b@" passes too.
    if (cleanEmail.isBlank() || !cleanEmail.contains("@") || !cleanEmail.contains(".")) {
        throw RuntimeException("请输入有效的邮箱地址")
    }
    // The code must be exactly six digits after trimming, so " 123456 " passes while "12345a" or
    // "1234567" fails.
    if (!cleanCode.matches(Regex("^\\d{6}$"))) {
        throw RuntimeException("请输入 6 位数字邮箱验证码")
    }
    if (password.length < 6) {
        throw RuntimeException("密码长度至少需要 6 位")
    }
    // Neither password is trimmed, so a trailing space makes them differ; both are sent to the
    // server as typed.
    if (password != confirmPassword) {
        throw RuntimeException("两次输入的密码不一致")
    }
    val body = JSONObject().apply {
        put("email", cleanEmail)
        put("emailCode", cleanCode)
        put("password", password)
        put("confirmPassword", confirmPassword)
    }
    val request = Request.Builder()
        .url("https://account.example/api/auth/bind-email")
        .header("Authorization", "Bearer $authToken")
        .method("POST", body.toString().toRequestBody(QipaoApiClient.jsonMedia))
        .build()
    QipaoApiClient.http.newCall(request).execute().use { response ->
        // A body that cannot be read or parsed is treated as missing.
        val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
        // Success needs an HTTP 2xx status and a true "success" flag, and a missing flag counts as
        // failure.
        if (!response.isSuccessful || json == null || !json.optBoolean("success")) {
            throw RuntimeException(
                QipaoApiClient.extractErrMsg(json, "邮箱绑定失败，请检查验证码是否正确"),
            )
        }
        // With no cached profile, a default UserProfile is created that carries only the new
        // email.
        val updatedProfile =
            (PrefsStore.getUserProfile() ?: com.daltetix.qipao.model.UserProfile()).copy(email = cleanEmail)
        PrefsStore.saveSession(authToken, null, updatedProfile)
        // This runs only after the updated session is saved.
        QipaoApiClient.syncVipSessionAndTrial(context)
        updatedProfile
    }
}
