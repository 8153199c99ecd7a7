/*
 * Sends the logged-in token, device hash, user identity and feature name to the quota endpoint.
 * Any entitlement in the reply is stored, and the call then succeeds or fails based on the reply.
 * On success it returns the entitlement now held in PrefsStore.
 */
package com.daltetix.qipao.network

import android.content.Context
import com.daltetix.qipao.storage.PrefsStore
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun consumeQuotaAllowed(context: Context, feature: String) = runCatching {
    val fyfyToken = PrefsStore.getAuthToken()
    if (fyfyToken.isBlank()) {
        throw RuntimeException("请先登录示例账号（首次登录立享 30 天免费 VIP）")
    }
    val rawProfile = PrefsStore.getUserProfile()
    val body = JSONObject().apply {
        put("fyfyToken", fyfyToken)
        put("deviceHash", PrefsStore.getDeviceTrialHash(context))
        // A missing profile sends empty strings for userId and userEmail rather than leaving the
        // keys out.
        put("userId", rawProfile?.id.orEmpty())
        put("userEmail", rawProfile?.email.orEmpty())
        put("feature", feature)
    }
    val request = Request.Builder()
        .url("https://www.vendor.example/api/qipao/quota/consume")
        .method("POST", body.toString().toRequestBody(QipaoApiClient.jsonMedia))
        .build()
    QipaoApiClient.http.newCall(request).execute().use { response ->
        val json = JSONObject(response.body?.string().orEmpty())
        // The entitlement is saved before the success check, so even a refused request updates the
        // stored entitlement.
        json.optJSONObject("entitlement")?.let { entitlement ->
            PrefsStore.saveVipEntitlement(QipaoApiClient.parseVipEntitlement(entitlement))
        }
        if (!response.isSuccessful || !json.optBoolean("ok")) {
            throw RuntimeException(
                json.optString("error", "今日试用额度已用完，升级 VIP 即可无限畅享"),
            )
        }
        // This is the entitlement just saved if the reply included one; otherwise it is whatever
        // was stored before.
        PrefsStore.getVipEntitlement()
    }
}
