/*
 * A singleton HTTP client for the app's cloud backend, built on one shared OkHttp instance. Each
 * public suspend function moves its work onto Dispatchers.IO and returns a Result, or Unit
 * for the term push, so callers never block the main thread. Version checks and the QR image make
 * plain GETs, and version data is read leniently across several field-name spellings. AI assist
 * calls first check the login token and an active VIP entitlement in PrefsStore, then POST JSON
 * and write any returned entitlement back to PrefsStore. Parsing helpers turn loose JSON,
 * including model text wrapped in code fences, into model objects with fixed defaults.
 */
package com.daltetix.qipao.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.daltetix.qipao.model.AiReplyOption
import com.daltetix.qipao.model.BoundDeviceItem
import com.daltetix.qipao.model.ChatContextTurn
import com.daltetix.qipao.model.DailyQuotaStatus
import com.daltetix.qipao.model.ProtectedTermItem
import com.daltetix.qipao.model.UserProfile
import com.daltetix.qipao.model.VipEntitlement
import com.daltetix.qipao.storage.PrefsStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import com.daltetix.qipao.network.aiBatchContextualRetranslate as aiBatchContextualRetranslateRequest
import com.daltetix.qipao.network.aiContextualRetranslate as aiContextualRetranslateRequest
import com.daltetix.qipao.network.bindEmailToAccount as bindEmailToAccountRequest
import com.daltetix.qipao.network.consumeQuotaAllowed as consumeQuotaAllowedRequest
import com.daltetix.qipao.network.generateAiSalesReplies as generateAiSalesRepliesRequest
import com.daltetix.qipao.network.loginWithPassword as loginWithPasswordRequest
import com.daltetix.qipao.network.migrateDeviceSeat as migrateDeviceSeatRequest
import com.daltetix.qipao.network.ocrTranslateImageBase64 as ocrTranslateImageBase64Request
import com.daltetix.qipao.network.polishOutgoingDraft as polishOutgoingDraftRequest
import com.daltetix.qipao.network.pushProtectedTermToCloud as pushProtectedTermToCloudRequest
import com.daltetix.qipao.network.redeemActivationCode as redeemActivationCodeRequest
import com.daltetix.qipao.network.registerWithEmail as registerWithEmailRequest
import com.daltetix.qipao.network.requestAccountCancellation as requestAccountCancellationRequest
import com.daltetix.qipao.network.resetPasswordWithEmail as resetPasswordWithEmailRequest
import com.daltetix.qipao.network.sendEmailOtpBlock as sendEmailOtpRequest
import com.daltetix.qipao.network.submitSupportFeedbackBlock as submitSupportFeedbackRequest
import com.daltetix.qipao.network.syncHotAdapterRulesBlock as syncHotAdapterRulesRequest
import com.daltetix.qipao.network.syncProtectedTermsFromCloudBlock as syncProtectedTermsFromCloudRequest
import com.daltetix.qipao.network.syncVipSessionAndTrialBlock as syncVipSessionAndTrialRequest
import com.daltetix.qipao.network.transcribeVoiceWavToChinese as transcribeVoiceWavToChineseRequest

object QipaoApiClient {
    /**
     * One client serves every call, so all requests share its connection pool and timeouts; the
     * 35-second read timeout leaves room for slow AI and speech responses.
     */
    internal val http = OkHttpClient.Builder()
        // Stand-in setting: with -Dqipao.api.origin=http://127.0.0.1:PORT every request goes to that
        // origin (stubs/QipaoStubServer.java), keeping path and query; unset, nothing changes.
        .addInterceptor { chain ->
            val origin = System.getProperty("qipao.api.origin")?.toHttpUrlOrNull()
            val req = chain.request()
            chain.proceed(
                if (origin == null) req
                else req.newBuilder().url(req.url.newBuilder().scheme(origin.scheme).host(origin.host).port(origin.port).build()).build()
            )
        }
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    internal val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Resolves to success(null) when the payload has no usable version name or a code of zero or
     * less, so callers must handle null apart from failure.
     */
    suspend fun checkLatestVersion(): Result<LatestVersionInfo?> = withContext(Dispatchers.IO) {
        runCatching {
            // A seconds timestamp in the query makes each URL unique, which together with
            // FORCE_NETWORK and the no-cache headers keeps any cache from serving a stale version
            // file.
            val ts = (System.currentTimeMillis() / 1000L).toString()
            val req = Request.Builder()
                .url("https://app.cloud.example/version.json?ts=$ts")
                .cacheControl(CacheControl.FORCE_NETWORK)
                .addHeader("Cache-Control", "no-cache, no-store, must-revalidate")
                .addHeader("Pragma", "no-cache")
                .get()
                .build()
            // The body is read before the status check, and `use` closes the response on every
            // path, including the error thrown just below.
            http.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // A non-2xx status throws inside runCatching, so the caller sees Result.failure
                // carrying the status code rather than an exception.
                if (!resp.isSuccessful) error("获取版本信息失败 (${resp.code})")
                val obj = JSONObject(body)
                // 兼容多种字段名（versionName/version/version_name 等）
                val versionName =
                    obj.optString("versionName").ifBlank {
                        obj.optString("version_name").ifBlank {
                            obj.optString("latestVersionName").ifBlank {
                                obj.optString("latest_version_name").ifBlank { obj.optString("version") }
                            }
                        }
                    }
                // The first key present wins even if its value is not numeric: {"version_code":
                // 12} gives 12, while {"versionCode": "x"} gives 0 and the method then returns
                // null.
                val versionCode =
                    when {
                        obj.has("versionCode") -> obj.optInt("versionCode", 0)
                        obj.has("version_code") -> obj.optInt("version_code", 0)
                        obj.has("latestVersionCode") -> obj.optInt("latestVersionCode", 0)
                        obj.has("latest_version_code") -> obj.optInt("latest_version_code", 0)
                        else -> 0
                    }
                // forceUpdate 仅在显式下发时启用
                val forceUpdate = obj.optBoolean("forceUpdate", false) || obj.optBoolean("updateRequired", false)
                val apkUrl =
                    obj.optString("apkUrl").ifBlank {
                        obj.optString("downloadUrl").ifBlank { obj.optString("url") }
                    }
                val notes =
                    obj.optString("notes").ifBlank {
                        obj.optString("changelog").ifBlank { obj.optString("message") }
                    }
                val supportTamperDownload = obj.optBoolean("supportTamperDownload", false)
                val sha256 = obj.optString("sha256").ifBlank { obj.optString("apkSha256").ifBlank { obj.optString("apk_sha256") } }
                // The fallbacks nest as default values: "size" is used if present, otherwise
                // "apkSize", then "apk_size", then 0.
                val size = obj.optLong("size", obj.optLong("apkSize", obj.optLong("apk_size", 0L)))
                val pkg = obj.optString("package").ifBlank { obj.optString("packageName").ifBlank { obj.optString("pkg") } }
                // Only the name and code are required; every other field may be blank and becomes
                // null in the result.
                if (versionName.isBlank() || versionCode <= 0) return@runCatching null
                LatestVersionInfo(
                    versionName = versionName,
                    versionCode = versionCode,
                    forceUpdate = forceUpdate,
                    apkUrl = apkUrl.takeIf { it.isNotBlank() },
                    notes = notes.takeIf { it.isNotBlank() },
                    supportTamperDownload = supportTamperDownload,
                    sha256 = sha256.takeIf { it.isNotBlank() },
                    apkSize = size,
                    packageName = pkg.takeIf { it.isNotBlank() }
                )
            }
        }
    }

    /**
     * Volatile so a bitmap stored by one IO thread is visible to callers on other threads; two
     * overlapping first calls may both download.
     */
    @Volatile
    internal var cachedCommunityQrBitmap: Bitmap? = null

    /** 首次拉取后缓存二维码 Bitmap，之后不再重复下载 */
    suspend fun fetchCommunityGroupQrBitmap(): Result<Bitmap?> =
        withContext(Dispatchers.IO) {
            runCatching {
                // The non-local return ends runCatching with the cached bitmap and skips the
                // network entirely.
                cachedCommunityQrBitmap?.let { return@runCatching it }
                val req =
                    Request.Builder()
                        .url("https://app.cloud.example/qipao-group-qrcode.png")
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .build()
                // A failed status or missing body yields success(null) and leaves the cache
                // untouched, so the next call downloads again.
                val bmp =
                    http.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) return@runCatching null
                        val bytes = resp.body?.bytes() ?: return@runCatching null
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }
                // decodeByteArray may return null for bytes it cannot decode; null is stored, so
                // such a result is not cached and later calls retry.
                cachedCommunityQrBitmap = bmp
                bmp
            }
        }

    /**
     * Blocking call that uses execute() directly; it must run on a background thread, and it
     * throws on any failure instead of returning a Result.
     */
    internal fun callDalteTixCloudAiAssist(context: Context, taskType: String, prompt: String): String {
        // This check runs before any request, so a missing token or an expired entitlement fails
        // locally without contacting the server.
        val fyfyToken = requireLoggedInAndActiveEntitlement()
        val deviceHashForCloud = PrefsStore.getDeviceTrialHash(context)

        val payload = JSONObject().apply {
            put("fyfyToken", fyfyToken)
            put("deviceHash", deviceHashForCloud)
            put("taskType", taskType)
            put("prompt", prompt)
        }

        val req = Request.Builder()
            .url("https://www.cloud.example/api/qipao/ai-assist")
            .post(payload.toString().toRequestBody(jsonMedia))
            .build()

        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A body that is not JSON gives null here instead of throwing, so the error branch
            // below can still produce a message.
            val root = runCatching { JSONObject(text) }.getOrNull()
            // The entitlement is saved before the success check, so local VIP state is refreshed
            // even when the call itself is rejected.
            root?.optJSONObject("entitlement")?.let { PrefsStore.saveVipEntitlement(parseVipEntitlement(it)) }
            // A 200 response still counts as failure unless it carries "ok": true.
            if (!resp.isSuccessful || root == null || !root.optBoolean("ok", false)) {
                throw RuntimeException(extractErrMsg(root, "AI 引擎繁忙，请稍后重试"))
            }
            // The data field becomes text: an object or array becomes its JSON string, a string
            // stays as is, and a missing field gives "".
            return root.opt("data")?.toString().orEmpty()
        }
    }

    /** 优先 error，再 message，再 errors[0].msg */
    internal fun extractErrMsg(root: JSONObject?, fallback: String): String {
        // Example: {"errors":[{"msg":"bad"}]} has no error or message text, so "bad" is returned;
        // {"errors":[]} falls through to the fallback.
        if (root == null) return fallback
        root.optString("error").takeIf { it.isNotBlank() }?.let { return it }
        root.optString("message").takeIf { it.isNotBlank() }?.let { return it }
        val arr = root.optJSONArray("errors")
        if (arr != null && arr.length() > 0) {
            val firstError = arr.optJSONObject(0)
            val m = firstError?.optString("msg").orEmpty()
            if (m.isNotBlank()) return m
        }
        return fallback
    }

    /** 从模型输出中摘取首个 JSON 对象（兼容 ```json 包裹） */
    internal fun extractFirstJsonObject(text: String): String {
        // Taking the first '{' and the last '}' keeps nested objects whole; if no such pair exists
        // the text is returned unchanged.
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        if (start == -1 || end == -1 || end <= start) return text
        return text.substring(start, end + 1)
    }

    /**
     * Returns an empty list both when no array can be found and when parsing fails, so callers
     * cannot tell those cases apart.
     */
    internal fun parseAiReplyArray(textData: String): List<AiReplyOption> {
        val clean = textData
            .trim()
            .removePrefix("```json")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()
        // The span runs from the first '[' to just past the last ']', so prose around the array is
        // ignored: "Here: [..] done" still parses.
        val fb = clean.indexOf('[')
        val lb = clean.lastIndexOf(']') + 1
        if (fb != -1 && lb > fb) {
            // An exception from JSONArray or getJSONObject is caught here, and the method then
            // falls through to the empty list.
            runCatching {
                val arr = JSONArray(clean.substring(fb, lb))
                val list = mutableListOf<AiReplyOption>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // The reply text is taken from the first non-blank of "foreign", "reply" and
                    // "text"; the Chinese text likewise from "zh", "chinese" and "translation".
                    var t = o.optString("foreign")
                    if (t.isBlank()) t = o.optString("reply")
                    if (t.isBlank()) t = o.optString("text")
                    t = t.trim()
                    var z = o.optString("zh")
                    if (z.isBlank()) z = o.optString("chinese")
                    if (z.isBlank()) z = o.optString("translation")
                    z = z.trim()
                    // A missing tag becomes a numbered default based on the array position, so the
                    // first item gets 1 even if earlier items were skipped.
                    val tg = o.optString("tag", "推荐方案 ${i + 1}").trim()
                    // Entries with no reply text are dropped, while a blank Chinese text is kept
                    // as "".
                    if (t.isNotEmpty()) list.add(AiReplyOption(tg, t, z))
                }
                if (list.isNotEmpty()) return list
            }
        }
        return emptyList()
    }

    /**
     * Like every wrapper below, this only switches to Dispatchers.IO and returns what its request
     * helper produces; the helpers take the same values in a different argument order.
     */
    suspend fun migrateDeviceSeat(context: Context, replaceTargetDeviceHash: String = ""): Result<VipEntitlement> =
        withContext(Dispatchers.IO) { migrateDeviceSeatRequest(context, replaceTargetDeviceHash) }

    /**
     * targetLang defaults to PrefsStore.readingLang, which is read when the call is made, so a
     * changed reading language applies to the next call.
     */
    suspend fun aiContextualRetranslate(
        context: Context,
        currentForeignText: String,
        isOutgoing: Boolean,
        historyTurns: List<ChatContextTurn>,
        targetLang: String = PrefsStore.readingLang,
    ): Result<AiRetranslateOutcome> = withContext(Dispatchers.IO) {
        aiContextualRetranslateRequest(
            currentForeignText,
            historyTurns,
            isOutgoing,
            context,
            targetLang,
        )
    }

    suspend fun generateAiSalesReplies(
        context: Context,
        targetLangCode: String,
        intentId: String,
        tone: String,
        customHint: String,
        contextTurns: List<ChatContextTurn>,
    ): Result<List<AiReplyOption>> = withContext(Dispatchers.IO) {
        generateAiSalesRepliesRequest(
            targetLangCode,
            tone,
            contextTurns,
            context,
            intentId,
            customHint,
        )
    }

    suspend fun polishOutgoingDraft(
        context: Context,
        draftText: String,
        targetLangCode: String,
        contextTurns: List<ChatContextTurn>,
    ): Result<PolishOutcome> = withContext(Dispatchers.IO) {
        polishOutgoingDraftRequest(targetLangCode, contextTurns, draftText, context)
    }

    /**
     * Returns Unit rather than a Result, unlike the other wrappers.
     */
    suspend fun pushProtectedTermToCloud(item: ProtectedTermItem): Unit =
        withContext(Dispatchers.IO) {
            pushProtectedTermToCloudRequest(item)
        }

    suspend fun aiBatchContextualRetranslate(
        context: Context,
        foreignLines: List<String>,
        historyTurns: List<ChatContextTurn>,
        targetLang: String = PrefsStore.readingLang,
    ): Result<Map<String, String>> = withContext(Dispatchers.IO) {
        aiBatchContextualRetranslateRequest(
            foreignLines,
            historyTurns,
            context,
            targetLang
        )
    }

    suspend fun submitSupportFeedback(type: String, message: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            submitSupportFeedbackRequest(message, type)
        }

    suspend fun ocrTranslateImageBase64(
        context: Context,
        imageBase64: String,
        targetLang: String = PrefsStore.readingLang,
    ): Result<VoiceSttOutcome> = withContext(Dispatchers.IO) {
        ocrTranslateImageBase64Request(context, imageBase64, targetLang)
    }

    suspend fun transcribeVoiceWavToChinese(
        context: Context,
        wavBytes: ByteArray,
        wavMime: String = "audio/wav",
        wavFileName: String = "voice_capture.wav",
    ): Result<VoiceSttOutcome> = withContext(Dispatchers.IO) {
        transcribeVoiceWavToChineseRequest(context, wavFileName, wavBytes, wavMime)
    }

    suspend fun syncHotAdapterRules(): Result<Int> =
        withContext(Dispatchers.IO) {
            syncHotAdapterRulesRequest()
        }

    suspend fun syncProtectedTermsFromCloud(): Result<List<ProtectedTermItem>> =
        withContext(Dispatchers.IO) {
            syncProtectedTermsFromCloudRequest()
        }

    suspend fun syncVipSessionAndTrial(context: Context): Result<VipEntitlement> = withContext(Dispatchers.IO) {
        syncVipSessionAndTrialRequest(context)
    }

    suspend fun loginWithPassword(
        context: Context,
        email: String,
        password: String
    ): Result<UserProfile> = withContext(Dispatchers.IO) {
        loginWithPasswordRequest(email, password, context)
    }

    suspend fun registerWithEmail(
        context: Context,
        email: String,
        otpCode: String,
        password: String
    ): Result<UserProfile> = withContext(Dispatchers.IO) {
        registerWithEmailRequest(email = email, password = password, emailCode = otpCode, context = context)
    }

    suspend fun resetPasswordWithEmail(
        context: Context,
        email: String,
        otpCode: String,
        newPassword: String,
        confirmPassword: String = newPassword
    ): Result<UserProfile> = withContext(Dispatchers.IO) {
        resetPasswordWithEmailRequest(email, otpCode, newPassword, confirmPassword, context)
    }

    suspend fun redeemActivationCode(context: Context, code: String): Result<VipEntitlement> =
        withContext(Dispatchers.IO) {
            redeemActivationCodeRequest(code, context)
        }

    suspend fun consumeQuotaAllowed(context: Context, quotaType: String): Result<VipEntitlement> =
        withContext(Dispatchers.IO) {
            consumeQuotaAllowedRequest(context, quotaType)
        }

    /**
     * Every field has a default, so a sparse object still yields a complete entitlement; a missing
     * quotas object gives all used counts 0 and limits of 30, 15, 20 and 10.
     */
    internal fun parseVipEntitlement(obj: JSONObject): VipEntitlement {
        val quotas = obj.optJSONObject("quotas")
        val boundArr = obj.optJSONArray("boundDevices")
        val bound = mutableListOf<BoundDeviceItem>()
        if (boundArr != null) {
            for (i in 0 until boundArr.length()) {
                val d = boundArr.optJSONObject(i) ?: continue
                bound.add(
                    BoundDeviceItem(
                        deviceHashMasked = d.optString("deviceHashMasked", ""),
                        deviceHash = d.optString("deviceHash", ""),
                        brand = d.optString("brand", "Android"),
                        model = d.optString("model", "移动设备"),
                        boundAt = d.optString("boundAt", ""),
                        lastSeenAt = d.optString("lastSeenAt", ""),
                        isCurrentDevice = d.optBoolean("isCurrentDevice", false)
                    )
                )
            }
        }
        // A limit of 0 or below becomes 1, so there is always at least one seat.
        val seatLimit = obj.optInt("seatLimit", 1).coerceAtLeast(1)
        // When the server omits seatsUsed, the count falls back to the number of parsed bound
        // devices: three valid entries give 3, and non-object entries are skipped.
        val seatsUsed = obj.optInt("seatsUsed", bound.size)
        // deviceTrialClaimed and currentDeviceBound default to true when absent, while isVipActive
        // and isTrial default to false.
        val ent = VipEntitlement(
            planType = obj.optString("planType", "trial"),
            planLabel = obj.optString("planLabel", "30天免费试用中"),
            isVipActive = obj.optBoolean("isVipActive", false),
            isTrial = obj.optBoolean("isTrial", false),
            expireAt = obj.optString("expireAt", ""),
            daysRemaining = obj.optInt("daysRemaining", 0),
            trialDaysConfigured = obj.optInt("trialDaysConfigured", 30),
            deviceTrialClaimed = obj.optBoolean("deviceTrialClaimed", true),
            seatLimit = seatLimit,
            seatsUsed = seatsUsed,
            isCurrentDeviceBound = obj.optBoolean("isCurrentDeviceBound", true),
            seatConflict = obj.optBoolean("seatConflict", false),
            monthlyMigrationsUsed = obj.optInt("monthlyMigrationsUsed", 0),
            monthlyMigrationsLimit = obj.optInt("monthlyMigrationsLimit", 2),
            boundDevices = bound,
            quotas = DailyQuotaStatus(
                aiReplyUsed = quotas?.optInt("aiReplyUsed", 0) ?: 0,
                aiReplyLimit = quotas?.optInt("aiReplyLimit", 30) ?: 30,
                sttUsed = quotas?.optInt("sttUsed", 0) ?: 0,
                sttLimit = quotas?.optInt("sttLimit", 15) ?: 15,
                ocrUsed = quotas?.optInt("ocrUsed", 0) ?: 0,
                ocrLimit = quotas?.optInt("ocrLimit", 20) ?: 20,
                postTrialBubbleUsed = quotas?.optInt("postTrialBubbleUsed", 0) ?: 0,
                postTrialBubbleLimit = quotas?.optInt("postTrialBubbleLimit", 10) ?: 10
            )
        )
        return ent
    }

    /**
     * Reads only local state from PrefsStore, so an entitlement that is stale but still active
     * passes until a server response replaces it.
     */
    internal fun requireLoggedInAndActiveEntitlement(): String {
        val token = PrefsStore.getAuthToken()
        // A blank token, such as after logout, fails before the entitlement is looked at.
        if (token.isBlank()) throw RuntimeException("请先登录示例账号（登录即刻开启 30 天免费全功能试用）")
        val ent = PrefsStore.getVipEntitlement()
        if (!ent.isVipActive) throw RuntimeException("您的 30 天免费试用已到期，请开通正式 VIP 继续使用")
        return token
    }

    suspend fun bindEmailToAccount(
        context: Context,
        newEmail: String,
        otpCode: String,
        password: String,
        confirmPassword: String = password
    ): Result<UserProfile> = withContext(Dispatchers.IO) {
        bindEmailToAccountRequest(newEmail, otpCode, password, confirmPassword, context)
    }

    /**
     * purpose defaults to "register"; other flows such as password reset or email binding must
     * pass their own value.
     */
    suspend fun sendEmailOtp(email: String, purpose: String = "register"): Result<Unit> =
        withContext(Dispatchers.IO) { sendEmailOtpRequest(email, purpose) }

    suspend fun requestAccountCancellation(context: Context, reason: String): Result<String> =
        withContext(Dispatchers.IO) { requestAccountCancellationRequest(context, reason) }
}
