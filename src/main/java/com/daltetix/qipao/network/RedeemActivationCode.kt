/*
 * Redeems a VIP activation code. It requires a saved auth token and rejects any code shorter than
 * eight characters after normalizing it. It then posts the code with the device hash and profile
 * identity, and on success parses the entitlement and saves it locally. Every failure becomes a
 * failed Result whose message is meant for the user.
 */
package com.daltetix.qipao.network

import android.content.Context
import com.daltetix.qipao.model.VipEntitlement
import com.daltetix.qipao.storage.PrefsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private const val QIPAO_REDEEM_API = "https://portal.example/api/qipao/redeem"

internal suspend fun QipaoApiClient.redeemActivationCode(code: String, context: Context): Result<VipEntitlement> =
    withContext(Dispatchers.IO) {
        runCatching {
            val token = PrefsStore.getAuthToken()
            if (token.isNullOrBlank()) {
                throw RuntimeException("请先登录您的云舟账号后再兑换激活码")
            }
            // For example, " mzqp-ab12-cd34-ef56 " becomes "MZQP-AB12-CD34-EF56"; only the length
            // is checked, not the format.
            val cleaned = code.trim().uppercase()
            if (cleaned.length < 8) {
                throw RuntimeException("请输入完整的 VIP 激活码（如 MZQP-XXXX-XXXX-XXXX）")
            }
            val profile = PrefsStore.getUserProfile()
            val body = JSONObject().apply {
                // No Authorization header is sent; the token travels in the body.
                put("fyfyToken", token)
                put("deviceHash", PrefsStore.getDeviceTrialHash(context))
                // A missing profile sends empty strings rather than leaving the fields out.
                put("userId", profile?.id ?: "")
                put("userEmail", profile?.email ?: "")
                put("code", cleaned)
            }
            val request = Request.Builder()
                .url(QIPAO_REDEEM_API)
                .method("POST", body.toString().toRequestBody(jsonMedia))
                .build()
            http.newCall(request).execute().use { response ->
                val rawResponse = response.body?.string().orEmpty()
                // A non-JSON body throws here, and that parse error's message replaces any server
                // error text.
                val root = JSONObject(rawResponse)
                // Either a non-success status or a missing or false ok flag fails the redeem.
                if (!response.isSuccessful || !root.optBoolean("ok")) {
                    throw RuntimeException(root.optString("error", "激活码无效或已被使用"))
                }
                val ent = root.optJSONObject("entitlement")
                // Without a nested entitlement object, the root itself is parsed, which accepts
                // flat responses.
                val parsed = parseVipEntitlement(ent ?: root)
                // The entitlement is saved before it is returned, so local state already holds it
                // when the Result reaches the caller.
                PrefsStore.saveVipEntitlement(parsed)
                parsed
            }
        }
    }
