/*
 * Holds the hot-update adapter rules: the bundle last applied is kept as JSON in PrefsStore and
 * parsed again whenever that text changes, so the rules in force survive a restart.
 */
package com.daltetix.qipao.rules

import com.daltetix.qipao.model.AppAdapterRule
import com.daltetix.qipao.model.CloudRuleBundle
import com.daltetix.qipao.storage.PrefsStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * 云端适配规则：按包名查找聊天 App 的规则。
 */
object CloudRuleEngine {
    private var parsedJson: String? = null
    private var bundle: CloudRuleBundle? = null

    /** Version of the rules in force, 0 before any bundle was applied. */
    val currentVersion: Int
        get() = activeBundle()?.version ?: 0

    fun findRuleForPackage(packageName: String): AppAdapterRule? =
        activeBundle()?.rules?.firstOrNull { it.packageName == packageName }

    /**
     * Takes a bundle that is not older than the one in force and persists it. Malformed JSON throws
     * and leaves the current rules untouched.
     */
    @Synchronized
    fun applyRemoteBundleJson(json: String) {
        val incoming = parseBundle(json)
        if (incoming.version < currentVersion) return
        PrefsStore.saveCachedRulesJson(json)
        parsedJson = json
        bundle = incoming
    }

    @Synchronized
    private fun activeBundle(): CloudRuleBundle? {
        val json = PrefsStore.cachedRulesJson
        if (json != parsedJson) {
            bundle = json?.let { runCatching { parseBundle(it) }.getOrNull() }
            parsedJson = json
        }
        return bundle
    }

    private fun parseBundle(json: String): CloudRuleBundle {
        val obj = JSONObject(json)
        val arr = obj.optJSONArray("rules") ?: JSONArray()
        val rules = (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            AppAdapterRule(
                packageName = r.getString("packageName"),
                appName = r.optString("appName"),
                regionTag = r.optString("regionTag"),
                accentColorHex = r.optString("accentColorHex"),
                messageTextIdHints = strings(r.optJSONArray("messageTextIdHints")),
                inputBoxIdHints = strings(r.optJSONArray("inputBoxIdHints")),
                sendButtonIdHints = strings(r.optJSONArray("sendButtonIdHints")),
                topHeaderHeightDp = r.optInt("topHeaderHeightDp", 76),
                bottomComposerHeightDp = r.optInt("bottomComposerHeightDp", 68),
                incomingMaxCenterXRatio = r.optDouble("incomingMaxCenterXRatio", 0.54).toFloat(),
            )
        }
        return CloudRuleBundle(obj.optInt("version"), obj.optString("updatedAt"), rules)
    }

    private fun strings(arr: JSONArray?): List<String> =
        if (arr == null) emptyList() else (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
}
