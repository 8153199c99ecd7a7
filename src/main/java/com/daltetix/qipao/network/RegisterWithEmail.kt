/*
 * Registers an account with an email, a verification code and a password through a blocking POST,
 * then either stores the session it returns or falls back to a password login. The response is
 * read inside the use block, which fills the tok, ref and u locals. After the response closes, a
 * non-blank token saves the session before the VIP and trial sync runs.
 */
package com.daltetix.qipao.network

import android.content.Context
import com.daltetix.qipao.model.UserProfile
import com.daltetix.qipao.storage.PrefsStore
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * runCatching turns every exception into a failed Result, including the RuntimeException raised on
 * server failure.
 */
suspend fun registerWithEmail(
    email: String,
    password: String,
    emailCode: String,
    context: Context
): Result<UserProfile> = runCatching {
    val cleanEmail = email.trim()
    val json = JSONObject().apply {
        put("email", cleanEmail)
        put("emailCode", emailCode.trim())
        put("password", password)
        // The one password is sent as confirmPassword too, so the two always match here.
        put("confirmPassword", password)
    }
    val request = Request.Builder()
        .url("https://api.example/api/auth/email-register")
        .method("POST", json.toString().toRequestBody(QipaoApiClient.jsonMedia))
        .build()
    var tok = ""
    var ref = ""
    var u: UserProfile? = null
    QipaoApiClient.http.newCall(request).execute().use { res ->
        val o = runCatching { JSONObject(res.body?.string().orEmpty()) }.getOrNull()
        if (!res.isSuccessful || o == null || !o.optBoolean("success")) {
            throw RuntimeException(QipaoApiClient.extractErrMsg(o, "注册失败，请检查验证码是否正确"))
        }
        val d = o.optJSONObject("data")
        tok = d?.optString("token").orEmpty()
        ref = d?.optString("refreshToken").orEmpty()
        val usr = d?.optJSONObject("user")
        if (usr != null) {
            // Going through opt and toString accepts a numeric or a string id, and a missing id
            // becomes "".
            val idStr = usr.opt("id")?.toString().orEmpty()
            u = UserProfile(
                id = idStr,
                email = usr.optString("email").ifBlank { cleanEmail },
                username = usr.optString("username").orEmpty(),
                nickname = usr.optString("nickname").orEmpty()
            )
        }
    }
    // A blank token means no session was issued, so the else branch logs in with the same
    // credentials instead.
    if (tok.isNotBlank()) {
        val profile = u ?: UserProfile(email = cleanEmail)
        PrefsStore.saveSession(tok, ref, profile)
        QipaoApiClient.syncVipSessionAndTrial(context)
        profile
    } else {
        // 注册接口未返回 token 时，改用同一账号密码登录。
        QipaoApiClient.loginWithPassword(context, cleanEmail, password).getOrThrow()
    }
}
