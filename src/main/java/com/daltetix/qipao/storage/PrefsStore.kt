/*
 * Keeps the app's settings, sign-in session and cached data in a single private SharedPreferences
 * file, exposing each value as a typed property that fills in a default when nothing is stored and
 * clamps numeric values into fixed ranges. Most setters call bump() after writing, so observers of
 * stateTick learn that something changed and re-read whichever properties they need. Some pairs of
 * keys are kept in step: reading trigger mode with its boolean mirror, and overlay style with pure
 * gesture mode. init must run before any property or method is used.
 */
package com.daltetix.qipao.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

import com.google.gson.Gson
import com.daltetix.qipao.model.BubbleDisplayMode
import com.daltetix.qipao.model.BubbleFontSize
import com.daltetix.qipao.model.OutgoingTriggerMode
import com.daltetix.qipao.model.OverlayControlStyle
import com.daltetix.qipao.model.ReadingTriggerMode
import com.daltetix.qipao.model.ShakeSensitivity
import com.daltetix.qipao.model.TranslateEngineType
import com.daltetix.qipao.model.UserProfile
import com.daltetix.qipao.model.VipEntitlement

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object PrefsStore {
    private const val PREFS_NAME = "mz_qipao_prefs_v1"
    /**
     * One shared instance serializes both UserProfile and VipEntitlement to and from JSON strings
     * in the preferences.
     */
    private val gson = Gson()
    /**
     * Assigned only by init; touching any property before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Holds the time of the last bump, not a count; StateFlow drops equal values, so two bumps
     * within the same millisecond reach collectors as one emission.
     */
    private val _stateTick = MutableStateFlow(0L)
    val stateTick: StateFlow<Long> = _stateTick

    fun bump() { _stateTick.value = System.currentTimeMillis() }

    fun init(context: Context) {
        // Uses the application context so the stored reference cannot outlive a short-lived
        // Activity context.
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    var isShowComposeCopilotBar: Boolean
        get() = prefs.getBoolean("show_compose_bar", true)
        set(value) { prefs.edit { putBoolean("show_compose_bar", value) }; bump() }

    var isAutoTranslateIncoming: Boolean
        get() = readingTriggerMode == ReadingTriggerMode.AUTO_AFTER_SETTLE
        set(value) {
            // Switching off always selects STATIC_FREEZE_ZERO_DRIFT, even if a third mode was
            // active before; going through the readingTriggerMode setter also updates the boolean
            // mirror and bumps.
            readingTriggerMode = if (value) ReadingTriggerMode.AUTO_AFTER_SETTLE else ReadingTriggerMode.STATIC_FREEZE_ZERO_DRIFT
        }

    var overlayControlStyle: OverlayControlStyle
        get() = OverlayControlStyle.fromId(
            prefs.getString("overlay_control_style_v2", OverlayControlStyle.TOP_DYNAMIC_CAPSULE.id)
        )
        set(value) { prefs.edit { putString("overlay_control_style_v2", value.id) }; bump() }

    var readingTriggerMode: ReadingTriggerMode
        get() = ReadingTriggerMode.fromId(
            prefs.getString("reading_trigger_mode_v1", ReadingTriggerMode.STATIC_FREEZE_ZERO_DRIFT.id)
        )
        set(value) {
            // The mode id and the auto_translate_incoming boolean are written in two separate
            // edits, so the boolean always ends up true exactly when the mode is
            // AUTO_AFTER_SETTLE.
            prefs.edit { putString("reading_trigger_mode_v1", value.id) }
            prefs.edit { putBoolean("auto_translate_incoming", value == ReadingTriggerMode.AUTO_AFTER_SETTLE) }
            bump()
        }

    var isTranslateOutgoingBubbles: Boolean
        get() = prefs.getBoolean("translate_outgoing_bubbles_v4", true)
        set(value) { prefs.edit { putBoolean("translate_outgoing_bubbles_v4", value) }; bump() }

    var bubbleDisplayMode: BubbleDisplayMode
        get() = BubbleDisplayMode.fromId(prefs.getString("bubble_display_mode", BubbleDisplayMode.IN_PLACE_CARD.id))
        set(value) { prefs.edit { putString("bubble_display_mode", value.id) }; bump() }

    var bubbleFontSize: BubbleFontSize
        get() = BubbleFontSize.fromId(prefs.getString("bubble_font_size_v1", BubbleFontSize.STANDARD.id))
        set(value) { prefs.edit { putString("bubble_font_size_v1", value.id) }; bump() }

    var outgoingTriggerMode: OutgoingTriggerMode
        get() = OutgoingTriggerMode.fromId(
            prefs.getString("outgoing_trigger_mode_v1", OutgoingTriggerMode.MANUAL_AND_DOUBLE_PERIOD.id)
        )
        set(value) { prefs.edit { putString("outgoing_trigger_mode_v1", value.id) }; bump() }

    var isAutoReplaceOnTypingPause: Boolean
        get() = prefs.getBoolean("auto_translate_input_v3_pause", false)
        set(value) { prefs.edit { putBoolean("auto_translate_input_v3_pause", value) }; bump() }

    /**
     * Clamped on both read and write to 1000..3500 ms: a stored 5000 reads back as 3500, and
     * setting 500 stores 1000.
     */
    var autoPauseDelayMs: Long
        get() = prefs.getLong("auto_pause_delay_ms_v1", 1800L).coerceIn(1000L, 3500L)
        set(value) { prefs.edit { putLong("auto_pause_delay_ms_v1", value.coerceIn(1000L, 3500L)) }; bump() }

    var isRealtimeTypingPreviewEnabled: Boolean
        get() = prefs.getBoolean("realtime_typing_preview_v1", true)
        set(value) { prefs.edit { putBoolean("realtime_typing_preview_v1", value) }; bump() }

    var isDoublePeriodQuickTranslateEnabled: Boolean
        get() = prefs.getBoolean("double_period_quick_trans_v1", true)
        set(value) { prefs.edit { putBoolean("double_period_quick_trans_v1", value) }; bump() }

    /**
     * Stored trimmed; an empty string means no knowledge text has been saved.
     */
    var salesPitchKnowledge: String
        get() = prefs.getString("sales_pitch_kb", "") ?: ""
        set(value) { prefs.edit { putString("sales_pitch_kb", value.trim()) }; bump() }

    var defaultOutgoingLang: String
        get() = prefs.getString("outgoing_lang", "auto") ?: "auto"
        set(value) { prefs.edit { putString("outgoing_lang", value) }; bump() }

    var readingLang: String
        get() = prefs.getString("reading_lang", "zh-CN") ?: "zh-CN"
        set(value) { prefs.edit { putString("reading_lang", value) }; bump() }

    var translateEngine: TranslateEngineType
        get() = TranslateEngineType.fromId(prefs.getString("translate_engine", TranslateEngineType.GOOGLE.id))
        set(value) { prefs.edit { putString("translate_engine", value.id) }; bump() }

    var shakeSensitivity: ShakeSensitivity
        get() = ShakeSensitivity.fromId(prefs.getString("shake_sensitivity_v1", ShakeSensitivity.STANDARD.id))
        set(value) { prefs.edit { putString("shake_sensitivity_v1", value.id) }; bump() }

    var isShakeToTranslateEnabled: Boolean
        get() = prefs.getBoolean("shake_to_translate_enabled_v1", true)
        set(value) { prefs.edit { putBoolean("shake_to_translate_enabled_v1", value) }; bump() }

    fun hasShownFirstShakeTip(): Boolean = prefs.getBoolean("shown_first_shake_tip_v1", false)

    fun markFirstShakeTipShown() {
        prefs.edit { putBoolean("shown_first_shake_tip_v1", true) }
    }

    // SHA-256 of a stable device identifier; falls back to a persisted per-install UUID
    // when ANDROID_ID is missing, too short or the well-known shared value.
    fun getDeviceTrialHash(context: android.content.Context): String {
        // Without consent it returns an empty string and stores nothing, so no hash or fallback
        // UUID is created until consent is given.
        if (!hasPrivacyConsent()) return ""
        val key = "device_trial_sha256"
        val existing = prefs.getString(key, null)
        // Once computed, the hash is reused from the cache, so later changes to ANDROID_ID, brand
        // or model leave it unchanged.
        if (!existing.isNullOrBlank()) return existing
        // Lookup failures are turned into an empty string, which then takes the fallback branch
        // below.
        val androidId = runCatching {
            android.provider.Settings.Secure.getString(
                context.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID,
            )
        }.getOrNull().orEmpty()
        val stable = if (androidId.length >= 8 && androidId != "9774d56d682e549c") {
            "mzqp|$androidId|${android.os.Build.BRAND}|${android.os.Build.MODEL}"
        } else {
            val fbKey = "fallback_install_uuid"
            // The UUID is generated and saved only on the first fallback, so later calls on the
            // same install build the same input string.
            val u = prefs.getString(fbKey, null) ?: java.util.UUID.randomUUID().toString().also {
                prefs.edit { putString(fbKey, it) }
            }
            "mzqp_fb|$u|${android.os.Build.BRAND}|${android.os.Build.MODEL}"
        }
        val digest = java.security.MessageDigest.getInstance("SHA-256").digest(stable.toByteArray(Charsets.UTF_8))
        // Each byte is formatted as two lowercase hex digits, with negative bytes printed as their
        // unsigned value, which gives a 64-character string for a SHA-256 digest.
        val hex = digest.joinToString("") { "%02x".format(it) }
        prefs.edit { putString(key, hex) }
        return hex
    }

    var isChineseContactAutoProtect: Boolean
        get() = prefs.getBoolean("chinese_contact_protect_v1", true)
        set(value) { prefs.edit { putBoolean("chinese_contact_protect_v1", value) }; bump() }

    var isBlockChineseMisSend: Boolean
        get() = prefs.getBoolean("block_chinese_missend", true)
        set(value) { prefs.edit { putBoolean("block_chinese_missend", value) }; bump() }

    var isAutoMatchCustomerLanguage: Boolean
        get() = prefs.getBoolean("auto_match_customer_lang_v1", true)
        set(value) { prefs.edit { putBoolean("auto_match_customer_lang_v1", value) }; bump() }

    /**
     * Returns the language locked for one chat app package; a blank package or a blank stored
     * value both give null.
     */
    fun getCustomerLockedLang(packageName: String): String? {
        if (packageName.isBlank()) return null
        val k = "chat_locked_lang_$packageName"
        return prefs.getString(k, null)?.takeIf { it.isNotBlank() }
    }
    fun setCustomerLockedLang(packageName: String, lang: String?) {
        if (packageName.isBlank()) return
        val k = "chat_locked_lang_$packageName"
        // Passing null, blank or "auto" removes the lock instead of storing it, so
        // getCustomerLockedLang then returns null.
        if (lang.isNullOrBlank() || lang == "auto") prefs.edit { remove(k) }
        else prefs.edit { putString(k, lang) }
        bump()
    }

    fun getActiveDetectedChatLang(packageName: String): String? =
        prefs.getString("chat_lang_$packageName", null)

    fun getActiveDetectedChatLangTier(packageName: String): String? =
        prefs.getString("chat_lang_tier_$packageName", null)

    /**
     * Language and tier are written in one edit so they always change together; blank or "auto"
     * input is ignored, and no bump is sent.
     */
    fun setActiveDetectedChatLang(packageName: String, lang: String, tier: String = "message") {
        if (packageName.isBlank() || lang.isBlank() || lang == "auto") return
        prefs.edit {
            putString("chat_lang_$packageName", lang)
            putString("chat_lang_tier_$packageName", tier)
        }
    }

    fun recordRecentOutgoingLang(lang: String) {
        if (lang.isBlank() || lang == "auto") return
        // Moves the language to the front and drops older entries that match it ignoring case:
        // recording "AR" onto "en,ar,es,ur" gives "AR,en,es,ur".
        val list = listOf(lang.trim()) + recentOutgoingLangs.filterNot { it.equals(lang.trim(), ignoreCase = true) }
        val next = list.take(5)
        prefs.edit { putString("recent_outgoing_langs_v3", next.joinToString(",")) }
    }

    /**
     * With nothing saved yet, the list is en, ar, es, ur; entries are trimmed, empty ones dropped,
     * duplicates removed by exact match, and at most five are kept.
     */
    val recentOutgoingLangs: List<String>
        get() = (prefs.getString("recent_outgoing_langs_v3", "en,ar,es,ur") ?: "")
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(5)

    /**
     * The default applies only when the key is absent; a saved empty string is returned as it is.
     */
    var personalStyleHint: String
        get() = prefs.getString("personal_style_hint", "亲切专业的外贸销冠风格，句子精炼自然，不堆砌生硬客套话") ?: ""
        set(value) {
            prefs.edit { putString("personal_style_hint", value.trim()) }
            bump()
        }

    var isAutoUpdateCheckEnabled: Boolean
        get() = prefs.getBoolean("auto_update_check_v1", true)
        set(value) { prefs.edit { putBoolean("auto_update_check_v1", value) }; bump() }

    var isHapticFeedbackEnabled: Boolean
        get() = prefs.getBoolean("haptic_feedback_enabled_v1", true)
        set(value) { prefs.edit { putBoolean("haptic_feedback_enabled_v1", value) }; bump() }

    /**
     * This setter and the ignored version setter write without bump, so stateTick collectors are
     * not told about these changes.
     */
    var lastUpdateCheckAtMs: Long
        get() = prefs.getLong("last_update_check_ms_v1", 0L)
        set(value) { prefs.edit { putLong("last_update_check_ms_v1", value) } }

    var ignoredUpdateVersionCode: Int
        get() = prefs.getInt("ignored_update_code_v1", 0)
        set(value) { prefs.edit { putInt("ignored_update_code_v1", value) } }

    var isPureScreenGestureMode: Boolean
        get() = overlayControlStyle == OverlayControlStyle.SIDE_NO_SWIPE_BAR
        set(value) { overlayControlStyle = if (value) OverlayControlStyle.SIDE_NO_SWIPE_BAR else OverlayControlStyle.TOP_DYNAMIC_CAPSULE }

    /**
     * -1 means no custom position has been saved for the top capsule.
     */
    val topCapsuleCustomX: Int get() = prefs.getInt("top_capsule_custom_x_v1", -1)
    val topCapsuleCustomY: Int get() = prefs.getInt("top_capsule_custom_y_v1", -1)
    fun setTopCapsuleCustomPos(x: Int, y: Int) {
        // Both coordinates go into one edit, so x and y are always saved as a pair.
        prefs.edit { putInt("top_capsule_custom_x_v1", x).putInt("top_capsule_custom_y_v1", y) }
    }

    var edgeZoneCenterYFraction: Float
        get() = prefs.getFloat("edge_zone_y_fraction_v1", 0.36f).coerceIn(0.18f, 0.56f)
        set(value) { prefs.edit { putFloat("edge_zone_y_fraction_v1", value.coerceIn(0.18f, 0.56f)) }; bump() }

    var orbSideYFraction: Float
        get() = prefs.getFloat("orb_side_y_fraction_v1", 0.38f).coerceIn(0.10f, 0.84f)
        set(value) { prefs.edit { putFloat("orb_side_y_fraction_v1", value.coerceIn(0.10f, 0.84f)) } }

    /**
     * Clamped to 0.4..1: setting 0.2 stores 0.4.
     */
    var overlayIdleAlpha: Float
        get() = prefs.getFloat("overlay_idle_alpha_v1", 0.9f).coerceIn(0.4f, 1f)
        set(value) { prefs.edit { putFloat("overlay_idle_alpha_v1", value.coerceIn(0.4f, 1f)) }; bump() }

    var ballDockRight: Boolean
        get() = prefs.getBoolean("ball_dock_right", true)
        set(value) { prefs.edit { putBoolean("ball_dock_right", value) } }

    var isBubbleMasterEnabled: Boolean
        get() = prefs.getBoolean("bubble_master_enabled", true)
        set(value) { prefs.edit { putBoolean("bubble_master_enabled", value) }; bump() }

    var isOnlyShowBallInChatApps: Boolean
        get() = prefs.getBoolean("ball_only_in_chat_apps", true)
        set(value) { prefs.edit { putBoolean("ball_only_in_chat_apps", value) }; bump() }

    var isEdgeSubtleGlowVisible: Boolean
        get() = prefs.getBoolean("edge_subtle_glow_v1", true)
        set(value) { prefs.edit { putBoolean("edge_subtle_glow_v1", value) }; bump() }

    /**
     * Null until saveCachedRulesJson has run once; the JSON text is stored without being parsed or
     * checked.
     */
    val cachedRulesJson: String?
        get() = prefs.getString("cloud_adapter_rules_json", null)

    fun saveCachedRulesJson(json: String) {
        prefs.edit { putString("cloud_adapter_rules_json", json) }
        bump()
    }

    val authToken: String
        get() = prefs.getString("auth_token", "") ?: ""

    val refreshToken: String
        get() = prefs.getString("refresh_token", "") ?: ""

    var isOnboardingVoiceMuted: Boolean
        get() = prefs.getBoolean("onboarding_voice_muted_v1", false)
        set(value) { prefs.edit { putBoolean("onboarding_voice_muted_v1", value) }; bump() }

    fun hasPrivacyConsent(): Boolean = prefs.getBoolean("privacy_consented_v1", false)

    fun setPrivacyConsent(value: Boolean) {
        prefs.edit { putBoolean("privacy_consented_v1", value) }
        bump()
    }

    val userProfile: UserProfile?
        get() {
            val raw = prefs.getString("auth_user_json", null)
            if (raw.isNullOrBlank()) return null
            // Malformed JSON gives null rather than an exception, so callers see the same result
            // as having no profile.
            return runCatching { gson.fromJson(raw, UserProfile::class.java) }.getOrNull()
        }

    /**
     * Token, refresh token and profile are written in one edit; a null refresh token or user is
     * stored as an empty string, which the getters treat as absent.
     */
    fun saveSession(token: String, refresh: String?, user: UserProfile?) {
        prefs.edit {
            putString("auth_token", token.trim())
            putString("refresh_token", refresh?.trim() ?: "")
            putString("auth_user_json", if (user != null) gson.toJson(user) else "")
        }
        bump()
    }

    fun clearSession() {
        prefs.edit {
            remove("auth_token")
            remove("refresh_token")
            remove("auth_user_json")
            // The entitlement is removed along with the session, so getVipEntitlement falls back
            // to the logged-out default until a new one is saved.
            remove("vip_entitlement_json")
        }
        bump()
    }

    /**
     * saveSession trims the token, so a whitespace-only token leaves the user logged out.
     */
    val isLoggedIn: Boolean get() = authToken.isNotBlank()

    fun hasCompletedGestureTutorial(): Boolean = prefs.getBoolean("completed_gesture_tutorial_v1", false)

    fun setCompletedGestureTutorial(value: Boolean) {
        prefs.edit { putBoolean("completed_gesture_tutorial_v1", value) }
        bump()
    }

    fun hasCompletedFullQuantumWizardV1(): Boolean = prefs.getBoolean("completed_full_quantum_wizard_v1", false)

    fun setCompletedFullQuantumWizardV1(value: Boolean) {
        prefs.edit { putBoolean("completed_full_quantum_wizard_v1", value) }
        bump()
    }

    fun resetAllPreferencesToDefaults() {
        // All defaults go into one edit and match the getters' own defaults. The reading mode and
        // its boolean mirror are reset together. Session, consent, tutorial flags, languages and
        // other keys not listed here keep their stored values.
        prefs.edit {
            putString("overlay_control_style_v2", OverlayControlStyle.TOP_DYNAMIC_CAPSULE.id)
            putString("reading_trigger_mode_v1", ReadingTriggerMode.STATIC_FREEZE_ZERO_DRIFT.id)
            putBoolean("auto_translate_incoming", false)
            putBoolean("translate_outgoing_bubbles_v4", true)
            putString("bubble_display_mode", BubbleDisplayMode.IN_PLACE_CARD.id)
            putString("bubble_font_size_v1", BubbleFontSize.STANDARD.id)
            putString("outgoing_trigger_mode_v1", OutgoingTriggerMode.MANUAL_AND_DOUBLE_PERIOD.id)
            putLong("auto_pause_delay_ms_v1", 1800L)
            putBoolean("double_period_quick_trans_v1", true)
            putBoolean("shake_to_translate_enabled_v1", true)
            putString("shake_sensitivity_v1", ShakeSensitivity.STANDARD.id)
            putBoolean("chinese_contact_protect_v1", true)
            putBoolean("auto_match_customer_lang_v1", true)
            putFloat("overlay_idle_alpha_v1", 0.9f)
            putBoolean("haptic_feedback_enabled_v1", true)
            putBoolean("ball_only_in_chat_apps", true)
            putBoolean("ball_dock_right", true)
            putFloat("edge_zone_y_fraction_v1", 0.36f)
            putInt("top_capsule_custom_x_v1", -1)
            putInt("top_capsule_custom_y_v1", -1)
            putString("translate_engine", TranslateEngineType.GOOGLE.id)
        }
        bump()
    }

    fun saveVipEntitlement(entitlement: VipEntitlement) {
        prefs.edit { putString("vip_entitlement_json", gson.toJson(entitlement)) }
        bump()
    }

    /**
     * A saved entitlement that parses wins. Otherwise a logged-in user gets a fixed trial
     * entitlement built from literal values, and a logged-out user gets the no-argument default;
     * neither fallback is written back to storage.
     */
    fun getVipEntitlement(): VipEntitlement {
        val raw = prefs.getString("vip_entitlement_json", null)
        if (!raw.isNullOrBlank()) {
            val parsed = runCatching { gson.fromJson(raw, VipEntitlement::class.java) }.getOrNull()
            if (parsed != null) return parsed
        }
        return if (isLoggedIn) {
            VipEntitlement("trial", "30天免费试用中", true, true, "", 30)
        } else {
            VipEntitlement()
        }
    }

    // Kotlin callers read these properties in their Java getter form; one function per name.
    @JvmName("getAuthTokenCompat") fun getAuthToken() = authToken
    @JvmName("getAutoPauseDelayMsCompat") fun getAutoPauseDelayMs() = autoPauseDelayMs
    @JvmName("getBallDockRightCompat") fun getBallDockRight() = ballDockRight
    @JvmName("getDefaultOutgoingLangCompat") fun getDefaultOutgoingLang() = defaultOutgoingLang
    @JvmName("getEdgeZoneCenterYFractionCompat") fun getEdgeZoneCenterYFraction() = edgeZoneCenterYFraction
    @JvmName("getOutgoingTriggerModeCompat") fun getOutgoingTriggerMode() = outgoingTriggerMode
    @JvmName("getReadingLangCompat") fun getReadingLang() = readingLang
    @JvmName("getReadingTriggerModeCompat") fun getReadingTriggerMode() = readingTriggerMode
    @JvmName("getRecentOutgoingLangsCompat") fun getRecentOutgoingLangs() = recentOutgoingLangs
    @JvmName("getShakeSensitivityCompat") fun getShakeSensitivity() = shakeSensitivity
    @JvmName("getStateTickCompat") fun getStateTick() = stateTick
    @JvmName("getUserProfileCompat") fun getUserProfile() = userProfile
    @JvmName("isAutoMatchCustomerLanguageCompat") fun isAutoMatchCustomerLanguage() = isAutoMatchCustomerLanguage
    @JvmName("isAutoTranslateIncomingCompat") fun isAutoTranslateIncoming() = isAutoTranslateIncoming
    @JvmName("isBubbleMasterEnabledCompat") fun isBubbleMasterEnabled() = isBubbleMasterEnabled
    @JvmName("isChineseContactAutoProtectCompat") fun isChineseContactAutoProtect() = isChineseContactAutoProtect
    @JvmName("isDoublePeriodQuickTranslateEnabledCompat") fun isDoublePeriodQuickTranslateEnabled() = isDoublePeriodQuickTranslateEnabled
    @JvmName("isLoggedInCompat") fun isLoggedIn() = isLoggedIn
    @JvmName("isOnlyShowBallInChatAppsCompat") fun isOnlyShowBallInChatApps() = isOnlyShowBallInChatApps
    @JvmName("isShakeToTranslateEnabledCompat") fun isShakeToTranslateEnabled() = isShakeToTranslateEnabled
    @JvmName("isTranslateOutgoingBubblesCompat") fun isTranslateOutgoingBubbles() = isTranslateOutgoingBubbles
    @JvmName("getSalesPitchKnowledgeCompat") fun getSalesPitchKnowledge() = salesPitchKnowledge
    @JvmName("getPersonalStyleHintCompat") fun getPersonalStyleHint() = personalStyleHint
}
