/*
 * Syncs VIP entitlement and trial state. Without privacy consent it fails before any request is
 * made. Without a token it stores and returns an empty VipEntitlement. Otherwise it posts the
 * token, device trial hash, user fields and device details, parses the entitlement from the reply,
 * and saves it to PrefsStore before returning it. Exceptions become a failed Result, and a failed
 * sync leaves the stored entitlement as it was.
 */
package com.daltetix.qipao.network

import android.content.Context
import android.os.Build

import com.daltetix.qipao.model.VipEntitlement
import com.daltetix.qipao.storage.PrefsStore

import org.json.JSONObject

import okhttp3.Request.Builder as bk
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 同步会员状态与试用信息，写入 [PrefsStore]。
 *
 * **合规**：用户未同意隐私政策时不发起任何网络请求。
 */
suspend fun syncVipSessionAndTrialBlock(context: Context): Result<VipEntitlement> =
    runCatching {
        if (!PrefsStore.hasPrivacyConsent()) {
            throw RuntimeException("尚未同意隐私政策")
        }
        val token = PrefsStore.getAuthToken()
        if (token.isNullOrBlank()) {
            // A logged-out user gets a default entitlement written over any saved one, so an
            // earlier membership is not kept after logout.
            val empty = VipEntitlement()
            PrefsStore.saveVipEntitlement(empty)
            return@runCatching empty
        }
        val user = PrefsStore.getUserProfile()
        val deviceHash = PrefsStore.getDeviceTrialHash(context)
        val payload =
            JSONObject().apply {
                put("fyfyToken", token)
                put("deviceHash", deviceHash)
                // A missing profile sends empty strings rather than leaving the keys out.
                put("userId", user?.id ?: "")
                put("userEmail", user?.email ?: "")
                put("appVersion", "1.0.0")
                put("brand", Build.BRAND)
                put("model", Build.MODEL)
                put("sdkInt", Build.VERSION.SDK_INT)
            }
        val builder = bk()
        builder.url("https://www.vendor.example/api/qipao/session/sync")
        builder.method("POST", payload.toString().toRequestBody(QipaoApiClient.jsonMedia))
        val req = builder.build()
        QipaoApiClient.http.newCall(req).execute().use { res ->
            val body = JSONObject(res.body?.string().orEmpty())
            // An empty or non-JSON body already threw during the parse above, and here the
            // server's "error" text is used when it is present.
            if (!res.isSuccessful || !body.optBoolean("ok")) {
                throw RuntimeException(body.optString("error", "同步会员权益失败"))
            }
            val ent =
                QipaoApiClient.parseVipEntitlement(
                    body.optJSONObject("entitlement") ?: body,
                )
            PrefsStore.saveVipEntitlement(ent)
            ent
        }
    }
