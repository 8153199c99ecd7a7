/*
 * Exercises QipaoApiClient end to end against the in-process QipaoStubServer held by StandIn,
 * under Robolectric so the Android context, preferences and android.util.Base64 are available.
 * Most tests start with signUp, which registers a fresh account on a new ANDROID_ID, so trials,
 * quotas and device seats do not carry over from one test to the next even though all tests share
 * the one lazily started server. Suspend calls run inside runBlocking and return Kotlin Result
 * values. Failures are checked by the Chinese text of the exception message. Successes are checked
 * by the returned entitlement or text and by what PrefsStore and TranslationCacheDb hold
 * afterwards. The server marks each translation with its target language, as in "[zh-CN] text",
 * and most assertions match that form.
 */
package com.daltetix.qipao.network

import com.daltetix.qipao.model.ChatContextTurn
import com.daltetix.qipao.model.ProtectedTermItem
import com.daltetix.qipao.network.StandIn.ctx
import com.daltetix.qipao.network.StandIn.server
import com.daltetix.qipao.network.StandIn.signUp
import com.daltetix.qipao.rules.CloudRuleEngine
import com.daltetix.qipao.storage.PrefsStore
import com.daltetix.qipao.storage.TranslationCacheDb
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QipaoApiClientTest {
    private val api = QipaoApiClient
    /**
     * Two context turns, one for each role, passed to every AI call; the generated sales replies
     * are expected to quote the customer's turn.
     */
    private val turns = listOf(ChatContextTurn("seller", "Hi, how can I help?"), ChatContextTurn("customer", "Quiero 100 piezas"))

    /**
     * Gives an empty string when the Result succeeded, so a contains() check on an unexpected
     * success fails the test instead of throwing.
     */
    private fun message(r: Result<*>) = r.exceptionOrNull()?.message.orEmpty()

    /**
     * Reading the lazy server starts it and sets the qipao.api.origin property before any client
     * call, including in tests that never call signUp.
     */
    @Before fun standIn() { server }

    /**
     * signUp goes through the e-mail code flow, so the entitlement read right after it is the one
     * registration stored: a bound, active 30-day trial.
     */
    @Test fun registerGivesServerTrial_loginRejectsWrongPassword() = runBlocking {
        val email = signUp()
        val ent = PrefsStore.getVipEntitlement()
        assertTrue(PrefsStore.isLoggedIn)
        assertEquals(email, PrefsStore.userProfile!!.email)
        assertEquals("trial", ent.planType)
        assertTrue(ent.isVipActive && ent.isTrial && ent.isCurrentDeviceBound)
        assertEquals(30, ent.daysRemaining)
        assertTrue(ent.expireAt.isNotEmpty()) // the server's entitlement, not the local fallback

        // clearSession only logs out locally. A wrong password must then fail with the credentials
        // message and leave the user logged out, and the right password must return the same
        // profile.
        PrefsStore.clearSession()
        assertEquals("账号或密码错误", message(api.loginWithPassword(ctx, email, "not-it")))
        assertFalse(PrefsStore.isLoggedIn)
        assertEquals(email, api.loginWithPassword(ctx, email, "secret1").getOrThrow().email)
    }

    /**
     * expireTrial is a test hook on the server. After a sync the client must fall back to guest,
     * both in the returned entitlement and in PrefsStore, and AI calls must fail with the expiry
     * message.
     */
    @Test fun expiredTrialOrLogoutRefusesAiCalls() = runBlocking {
        val email = signUp()
        server.expireTrial(email)
        val ent = api.syncVipSessionAndTrial(ctx).getOrThrow()
        assertEquals("guest", ent.planType)
        assertFalse(ent.isVipActive || PrefsStore.getVipEntitlement().isVipActive)
        assertTrue(message(api.aiContextualRetranslate(ctx, "hola", false, turns)).contains("试用已到期"))
        assertTrue(message(api.polishOutgoingDraft(ctx, "你好", "es", turns)).contains("试用已到期"))

        // With no session the refusal changes to the log-in prompt. A sync without a session still
        // succeeds but returns an inactive entitlement.
        PrefsStore.clearSession()
        assertTrue(message(api.generateAiSalesReplies(ctx, "es", "price", "concise", "", turns)).contains("请先登录"))
        assertFalse(api.syncVipSessionAndTrial(ctx).getOrThrow().isVipActive)
    }

    /**
     * Both sign-ups set the same ANDROID_ID, so both accounts share one device hash. The second
     * account must find the device trial already claimed and stay a guest.
     */
    @Test fun secondAccountOnTheSamePhoneIsNotActive() = runBlocking {
        // The nanosecond clock in 16 hex digits gives an id that no earlier sign-up has used.
        val phone = "%016x".format(System.nanoTime())
        signUp(phone = phone)
        PrefsStore.clearSession()
        signUp(phone = phone)
        val ent = PrefsStore.getVipEntitlement()
        assertEquals("guest", ent.planType)
        assertTrue(ent.deviceTrialClaimed && !ent.isVipActive)
    }

    /**
     * Fifteen is the daily speech-to-text allowance this test expects. The sixteenth call is
     * refused with the quota message, sttUsed stays at 15, and a transcription is refused the same
     * way.
     */
    @Test fun quotaConsumedUntilDailyCap() = runBlocking {
        signUp()
        repeat(15) { api.consumeQuotaAllowed(ctx, "stt").getOrThrow() }
        val refused = api.consumeQuotaAllowed(ctx, "stt")
        assertTrue(message(refused).contains("额度"))
        assertEquals(15, PrefsStore.getVipEntitlement().quotas.sttUsed)
        assertTrue(message(api.transcribeVoiceWavToChinese(ctx, wav("hello"))).contains("额度"))
    }

    /** Test code alone turns the stand-in's billing to paid. */
    private fun setBillingPaid(paid: Boolean) =
        server.javaClass.getDeclaredField("billingPaid").apply { isAccessible = true }.setBoolean(server, paid)

    /**
     * Redemption needs the server's billing flag. The finally block sets it back because every
     * later test shares the same server object.
     */
    @Test fun activationCodeRedeemedOnceBillingIsPaid() = runBlocking {
        signUp()
        setBillingPaid(true)
        try {
            assertEquals("vip", api.redeemActivationCode(ctx, "MZQP-AAAA-BBBB-CCCC").getOrThrow().planType)
            assertEquals("vip", PrefsStore.getVipEntitlement().planType)
        } finally {
            setBillingPaid(false)
        }
    }

    /**
     * Another phone takes this device's seat by posting to the migrate endpoint directly with the
     * client's own OkHttp instance and JSON media type, with "other-phone" replacing this device's
     * hash.
     */
    @Test fun seatTakenByAnotherPhoneIsMovedBack() = runBlocking {
        signUp()
        val mine = PrefsStore.getDeviceTrialHash(ctx)
        val body = JSONObject().put("fyfyToken", PrefsStore.authToken).put("deviceHash", "other-phone")
            .put("replaceOldDeviceHash", mine).toString().toRequestBody(api.jsonMedia)
        val req = Request.Builder().url("https://www.service.example/api/qipao/device/migrate").post(body).build()
        api.http.newCall(req).execute().use { assertTrue(it.isSuccessful) }
        // The next sync must report the seat conflict and turn VIP off on this device.
        val conflict = api.syncVipSessionAndTrial(ctx).getOrThrow()
        assertTrue(conflict.seatConflict)
        assertFalse(conflict.isVipActive)

        // Moving the seat back leaves this device as the only bound one.
        val moved = api.migrateDeviceSeat(ctx, "other-phone").getOrThrow()
        assertTrue(moved.isVipActive && moved.isCurrentDeviceBound && !moved.seatConflict)
        assertEquals(listOf(mine), moved.boundDevices.map { it.deviceHash })
        // Two migrations have now been used this month, the direct post and the move back, so a
        // third is refused with the migration-count message.
        assertEquals(2, PrefsStore.getVipEntitlement().monthlyMigrationsUsed)
        assertTrue(message(api.migrateDeviceSeat(ctx)).contains("换机次数"))
    }

    /**
     * The returned text is plain, while the cache entry written by the refine carries the ✦ mark
     * and the ai_refined engine tag.
     */
    @Test fun aiRefineBatchRepliesAndPolish() = runBlocking {
        signUp()
        val one = api.aiContextualRetranslate(ctx, "Quiero 100 piezas", false, turns).getOrThrow()
        assertEquals("[zh-CN] Quiero 100 piezas", one.refinedTranslation)
        val cached = TranslationCacheDb.getInstance().get("Quiero 100 piezas", "zh-CN")!!
        assertEquals("✦ [zh-CN] Quiero 100 piezas" to "ai_refined", cached.translatedText to cached.engineUsed)

        // Batch keys come back trimmed ("hola " becomes "hola") and every value carries the ✦
        // mark.
        val batch = api.aiBatchContextualRetranslate(ctx, listOf("hola ", "precio?"), turns).getOrThrow()
        assertEquals(mapOf("hola" to "✦ [zh-CN] hola", "precio?" to "✦ [zh-CN] precio?"), batch)

        val replies = api.generateAiSalesReplies(ctx, "es", "price", "concise", "", turns).getOrThrow()
        assertEquals(3, replies.size)
        assertTrue(replies.all { it.foreignText.startsWith("[es]") && it.foreignText.contains("Quiero 100 piezas") })

        val polished = api.polishOutgoingDraft(ctx, "明天发货", "es", turns).getOrThrow()
        assertTrue(polished.foreignDraft.startsWith("[es]"))
        assertEquals("明天发货", polished.chineseBackTranslation)
        // Four AI calls were made above, with the batch counted once, which gives an aiReplyUsed
        // of 4.
        assertEquals(4, PrefsStore.getVipEntitlement().quotas.aiReplyUsed)
    }

    @Test fun speechToTextAndOcrTranslate() = runBlocking {
        signUp()
        // The transcript is the text that follows the WAV header bytes, and its Chinese
        // translation carries the zh-CN tag.
        val stt = api.transcribeVoiceWavToChinese(ctx, wav("Where is my order?")).getOrThrow()
        assertEquals("Where is my order?", stt.transcript)
        assertEquals("[zh-CN] Where is my order?", stt.chineseTranslation)

        // The image is just the text encoded as Base64 without line breaks, and it is expected to
        // come back as the transcript.
        val image = android.util.Base64.encodeToString("Precio por unidad".toByteArray(), android.util.Base64.NO_WRAP)
        val ocr = api.ocrTranslateImageBase64(ctx, image, "zh-CN").getOrThrow()
        assertEquals("Precio por unidad" to "[zh-CN] Precio por unidad", ocr.transcript to ocr.chineseTranslation)
    }

    /**
     * The local protected terms are emptied after the push, so the synced list can only come from
     * the cloud copy, with the case flag kept.
     */
    @Test fun protectedTermsPushUpAndSyncDown() = runBlocking {
        signUp()
        api.pushProtectedTermToCloud(ProtectedTermItem("pt_1", "DalteTix", caseSensitive = true))
        TranslationCacheDb.getInstance().replaceAllProtectedTerms(emptyList())
        val synced = api.syncProtectedTermsFromCloud().getOrThrow()
        assertEquals(listOf("DalteTix" to true), synced.map { it.term to it.caseSensitive })
    }

    @Test fun hotRulesSyncIntoCloudRuleEngine() = runBlocking {
        // The sync is expected to return 7 rules and to load them into CloudRuleEngine, which then
        // resolves the com.whatsapp package.
        assertEquals(7, api.syncHotAdapterRules().getOrThrow())
        assertEquals("WhatsApp", CloudRuleEngine.findRuleForPackage("com.whatsapp")!!.appName)
    }

    @Test fun communityQrImageLoads() {
        // getOrThrow fails the test whenever the fetch returns a failed Result.
        runBlocking { fetchCommunityGroupQrBitmap() }.getOrThrow()
    }

    /**
     * Builds a 44-byte header, "RIFF" followed by 40 zero bytes, and then the text as UTF-8 bytes.
     */
    private fun wav(text: String) = "RIFF".toByteArray() + ByteArray(40) + text.toByteArray()
}
