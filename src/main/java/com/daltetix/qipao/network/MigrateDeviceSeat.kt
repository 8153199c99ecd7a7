/*
 * Moves the account's VIP device seat from the given old device hash to this device's hash,
 * sending the stored token, user id, email, brand and model. Without a saved auth token it fails
 * before any request. On success the entitlement is parsed, persisted and returned; every error
 * becomes a failed Result.
 */
package com.daltetix.qipao.network

import android.content.Context
import android.os.Build
import com.daltetix.qipao.model.VipEntitlement
import com.daltetix.qipao.storage.PrefsStore
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun migrateDeviceSeat(context: Context, replaceOldDeviceHash: String): Result<VipEntitlement> = runCatching {
    val token = PrefsStore.getAuthToken()
    if (token.isNullOrBlank()) throw RuntimeException("\u8bf7\u5148\u767b\u5f55\u793a\u4f8b\u8d26\u53f7")
    val user = PrefsStore.getUserProfile()
    val payload = JSONObject().apply {
        put("fyfyToken", token)
        put("deviceHash", PrefsStore.getDeviceTrialHash(context))
        put("replaceOldDeviceHash", replaceOldDeviceHash)
        // With no stored profile, userId and userEmail are sent as empty strings.
        put("userId", user?.id.orEmpty())
        put("userEmail", user?.email.orEmpty())
        put("brand", Build.BRAND)
        put("model", Build.MODEL)
    }
    val req = Request.Builder().url("https://www.service.example/api/qipao/device/migrate").post(payload.toString().toRequestBody(QipaoApiClient.jsonMedia)).build()
    QipaoApiClient.http.newCall(req).execute().use { resp ->
        val raw = resp.body?.string().orEmpty()
        // Unlike login, a non-JSON body throws here; runCatching turns it into a failure.
        val json = JSONObject(raw)
        // The server's error text is used when present, otherwise the fixed message.
        if (!resp.isSuccessful || !json.optBoolean("ok")) throw RuntimeException(json.optString("error", "\u8bbe\u5907\u6388\u6743\u8fc1\u79fb\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"))
        // Accepts the entitlement nested under "entitlement" or at the top level.
        val entitlement = json.optJSONObject("entitlement") ?: json
        QipaoApiClient.parseVipEntitlement(entitlement).also { PrefsStore.saveVipEntitlement(it) }
    }
}
