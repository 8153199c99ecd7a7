/*
 * Resets a password with an emailed code in three steps: local validation, a blocking POST, then a
 * login with the new password. Validation and server failures become failed Results carrying
 * user-facing messages. A login that fails after a successful reset does not fail the call.
 */
package com.daltetix.qipao.network

import android.content.Context
import com.daltetix.qipao.model.UserProfile
import com.daltetix.qipao.storage.PrefsStore
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.regex.Pattern

/**
 * 通过邮箱验证码重置密码（新密码字段名为 newPassword + confirmPassword）。
 * 成功后用新密码自动登录；若登录失败则返回本地保存的 profile，或仅含邮箱的 profile。
 */
suspend fun resetPasswordWithEmail(
    email: String,
    emailCode: String,
    newPassword: String,
    confirmPassword: String,
    context: Context
): Result<UserProfile> = runCatching {
    val cleanEmail = email.trim()
    val cleanCode = emailCode.trim()
    if (cleanEmail.isBlank() || !cleanEmail.contains("@") || !cleanEmail.contains(".")) {
        throw RuntimeException("请输入注册时的邮箱地址")
    }
    // The code must be exactly six digits, so "012345" passes while "12345" and "12 345" fail.
    if (!Pattern.compile("^\\d{6}$").matcher(cleanCode).matches()) {
        throw RuntimeException("请输入 6 位数字邮箱验证码")
    }
    // The password is not trimmed, so spaces count toward the six-character minimum.
    if (newPassword.length < 6) {
        throw RuntimeException("新密码长度至少需要 6 位")
    }
    if (newPassword != confirmPassword) {
        throw RuntimeException("两次输入的新密码不一致")
    }
    val body = JSONObject().apply {
        put("email", cleanEmail)
        put("emailCode", cleanCode)
        put("newPassword", newPassword)
        put("confirmPassword", confirmPassword)
    }
    val req = Request.Builder()
        .url("https://api.example/api/auth/reset-password")
        .method("POST", body.toString().toRequestBody(QipaoApiClient.jsonMedia))
        .build()
    QipaoApiClient.http.newCall(req).execute().use { res ->
        val o = runCatching { JSONObject(res.body?.string().orEmpty()) }.getOrNull()
        if (!res.isSuccessful || o == null || !o.optBoolean("success")) {
            throw RuntimeException(QipaoApiClient.extractErrMsg(o, "密码重置失败，请检查验证码是否正确"))
        }
    }
    val loginResult = QipaoApiClient.loginWithPassword(context, cleanEmail, newPassword)
    // The returned profile is the logged-in profile if there is one, otherwise the stored profile,
    // otherwise a profile holding only the email.
    loginResult.getOrNull() ?: (PrefsStore.getUserProfile() ?: UserProfile(email = cleanEmail))
}
