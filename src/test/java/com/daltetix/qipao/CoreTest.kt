/*
 * Exercises the app's core singletons under Robolectric: PrefsStore for settings, session,
 * entitlement and consent; TranslationCacheDb for cached translations and protected terms;
 * SupportedLanguages for code lookup and search ranking; and the fromId fallbacks of several
 * enums. Each test calls the stores directly and gets the application from RuntimeEnvironment, so
 * the stores must be usable as soon as QipaoApp exists. sessionEntitlementAndConsent expects to
 * start logged out, with no entitlement and no device hash.
 */
package com.daltetix.qipao

import org.robolectric.RuntimeEnvironment
import com.daltetix.qipao.model.BubbleFontSize
import com.daltetix.qipao.model.ForeignTradeIntents
import com.daltetix.qipao.model.OutgoingTriggerMode
import com.daltetix.qipao.model.ProtectedTermItem
import com.daltetix.qipao.model.ShakeSensitivity
import com.daltetix.qipao.model.SupportedLanguages
import com.daltetix.qipao.model.TranslateEngineType
import com.daltetix.qipao.model.TranslationOutcome
import com.daltetix.qipao.model.UserProfile
import com.daltetix.qipao.model.VipEntitlement
import com.daltetix.qipao.storage.PrefsStore
import com.daltetix.qipao.storage.TranslationCacheDb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * The getter reads the application again on each access and casts it to QipaoApp, so the cast
     * fails if another Application class runs.
     */
    private val app: QipaoApp get() = RuntimeEnvironment.getApplication() as QipaoApp

    @Test
    fun appStartsAndInitialisesStores() {
        // The value is set through the property and read through getReadingLang, so both routes
        // must reach the same stored value.
        PrefsStore.readingLang = "ja"
        assertEquals("ja", PrefsStore.getReadingLang())
        TranslationCacheDb.getInstance().put("start check", "en", TranslationOutcome("start check", "ok"))
        assertEquals("ok", TranslationCacheDb.getInstance().get("start check", "en")?.translatedText)
    }

    @Test
    fun recentLanguagesDedupeAndAutoClearsTheChatLock() {
        // After recording "en", "ar" and "EN", the list starts "EN" then "ar": the newest entry
        // goes to the front, and the earlier "en" is dropped as a case-insensitive duplicate while
        // the newest spelling is kept.
        listOf("en", "ar", "EN").forEach(PrefsStore::recordRecentOutgoingLang)
        assertEquals(listOf("EN", "ar"), PrefsStore.getRecentOutgoingLangs().take(2))
        PrefsStore.setCustomerLockedLang("Maria", "pt")
        assertEquals("pt", PrefsStore.getCustomerLockedLang("Maria"))
        // Setting "auto" removes the lock, so the getter returns null rather than "auto".
        PrefsStore.setCustomerLockedLang("Maria", "auto")
        assertNull(PrefsStore.getCustomerLockedLang("Maria"))
    }

    @Test
    fun sessionEntitlementAndConsent() {
        assertFalse(PrefsStore.isLoggedIn())
        assertFalse(PrefsStore.getVipEntitlement().isVipActive)
        // Until privacy consent is given, no device hash is produced and the call returns an empty
        // string.
        assertEquals("", PrefsStore.getDeviceTrialHash(app))

        PrefsStore.setPrivacyConsent(true)
        val hash = PrefsStore.getDeviceTrialHash(app)
        // After consent the hash is 64 lowercase hex characters, and a second call returns the
        // same value.
        assertTrue(hash.matches(Regex("[0-9a-f]{64}")))
        assertEquals(hash, PrefsStore.getDeviceTrialHash(app))

        PrefsStore.saveSession(" tok ", null, UserProfile(id = "7", email = "a@b.example"))
        assertEquals("tok", PrefsStore.getAuthToken())
        assertEquals("a", PrefsStore.getUserProfile()?.displayName)
        // Logged in without a saved entitlement: the local 30-day trial.
        assertTrue(PrefsStore.getVipEntitlement().isTrial)
        // A saved entitlement takes the place of the trial, so daysRemaining reads back 9.
        PrefsStore.saveVipEntitlement(VipEntitlement(planType = "pro", isVipActive = true, daysRemaining = 9))
        assertEquals(9, PrefsStore.getVipEntitlement().daysRemaining)

        // After clearSession the saved "pro" entitlement is no longer returned, and
        // getVipEntitlement falls back to planType "guest".
        PrefsStore.clearSession()
        assertFalse(PrefsStore.isLoggedIn())
        assertEquals("guest", PrefsStore.getVipEntitlement().planType)
    }

    @Test
    fun translationCacheSurvivesAFreshInstanceAndKeepsProtectedTerms() {
        // Two helpers on this app's database file: what one writes, the other reads from SQLite.
        val ctor = TranslationCacheDb::class.java.getDeclaredConstructor(android.content.Context::class.java)
        // This lets the test call the constructor even if it is not public.
        ctor.isAccessible = true
        val db = ctor.newInstance(app)
        assertNull(db.get("Bonjour le monde", "zh-CN"))
        // put trims the source text, so the padded key is found later by "Bonjour le monde"; a
        // translation that is only whitespace is not returned.
        db.put("  Bonjour le monde ", "zh-CN", TranslationOutcome("Bonjour le monde", "你好世界", detectedLang = "fr"))
        db.put("vide", "zh-CN", TranslationOutcome("vide", " "))
        assertNull(db.get("vide", "zh-CN"))

        val fresh = ctor.newInstance(app)
        // The target code matches case-insensitively, and the hit keeps detectedLang and is marked
        // fromCache.
        val hit = fresh.get("Bonjour le monde", "ZH-CN")!!
        assertEquals("你好世界", hit.translatedText)
        assertEquals("fr", hit.detectedLang)
        assertTrue(hit.fromCache)

        // Terms are trimmed on save and read back in the order Acme, Zeta.
        db.replaceAllProtectedTerms(listOf(ProtectedTermItem("1", " Acme ", updatedAt = 1), ProtectedTermItem("2", "Zeta", updatedAt = 2)))
        assertEquals(listOf("Acme", "Zeta"), db.getProtectedTerms().map { it.term })
        // Upserting with the existing id "1" replaces that term instead of adding a third one.
        db.upsertProtectedTerm(ProtectedTermItem("1", "Acme Ltd", updatedAt = 3))
        assertEquals(listOf("Acme Ltd", "Zeta"), db.getProtectedTerms().map { it.term })
        db.deleteProtectedTerm("2")
        // The deletion made through db shows up through fresh, because both helpers use the same
        // database file.
        assertEquals(listOf("1"), fresh.getProtectedTerms().map { it.id })
    }

    @Test
    fun languageLookupAndRanking() {
        // Null or blank codes fall back to "en", "iw" maps to "he", "zh-Hant" maps to "zh-TW",
        // matching ignores case, and "pt-BR" resolves to "pt". An unknown code gets a placeholder
        // entry with zhName "外语(code)" and an empty pinyin.
        assertEquals("en", SupportedLanguages.findByCode(null).code)
        assertEquals("en", SupportedLanguages.findByCode("  ").code)
        assertEquals("he", SupportedLanguages.findByCode("iw").code)
        assertEquals("zh-TW", SupportedLanguages.findByCode("zh-Hant").code)
        assertEquals("fr", SupportedLanguages.findByCode("FR").code)
        assertEquals("pt", SupportedLanguages.findByCode("pt-BR").code)
        val unknown = SupportedLanguages.findByCode("xx-test")
        assertEquals("外语(xx-test)", unknown.zhName)
        assertEquals("", unknown.pinyin)

        // A blank query returns the OUTGOING_TARGETS list instance itself, not a filtered copy.
        assertSame(SupportedLanguages.OUTGOING_TARGETS, SupportedLanguages.filterAndRank(" "))
        // Queries by Chinese name, English name, code, the Latin query "xbyy" and the spaced "xi
        // ban" all rank es first. "巴西" includes pt, and a query that matches nothing returns an
        // empty list.
        assertEquals("es", SupportedLanguages.filterAndRank("西班牙语").first().code)
        assertEquals("es", SupportedLanguages.filterAndRank("Spanish").first().code)
        assertEquals("ar", SupportedLanguages.filterAndRank("ar").first().code)
        assertEquals("es", SupportedLanguages.filterAndRank("xbyy").first().code)
        assertEquals("es", SupportedLanguages.filterAndRank("xi ban").first().code)
        assertTrue(SupportedLanguages.filterAndRank("巴西").any { it.code == "pt" })
        assertTrue(SupportedLanguages.filterAndRank("qqqzzz").isEmpty())
    }

    @Test
    fun unknownEnumIdsFallBackToTheDefault() {
        // Unknown, null and empty ids all map to each enum's default entry.
        assertSame(BubbleFontSize.STANDARD, BubbleFontSize.fromId("huge"))
        assertSame(ShakeSensitivity.STANDARD, ShakeSensitivity.fromId(null))
        assertSame(TranslateEngineType.GOOGLE, TranslateEngineType.fromId("nope"))
        assertSame(OutgoingTriggerMode.MANUAL_AND_DOUBLE_PERIOD, OutgoingTriggerMode.fromId(""))
        // The list order is fixed, with smart_context first.
        assertEquals(
            listOf("smart_context", "greeting", "price", "shipping", "trust", "close", "followup"),
            ForeignTradeIntents.INSTANCE.getALL().map { it.id }
        )
    }
}
