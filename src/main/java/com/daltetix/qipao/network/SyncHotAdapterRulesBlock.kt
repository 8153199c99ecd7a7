/*
 * Fetches the hot-update rule bundle, hands it to CloudRuleEngine, and returns the engine's
 * version after applying it. A non-success status throws, which becomes a failed Result.
 */
package com.daltetix.qipao.network

import com.daltetix.qipao.rules.CloudRuleEngine

import org.json.JSONObject

import okhttp3.Request

/**
 * 拉取热更规则 bundle 到 [CloudRuleEngine]。
 *
 * 返回当前引擎版本。
 */
suspend fun syncHotAdapterRulesBlock(): Result<Int> =
    runCatching {
        val builder = Request.Builder()
        builder.url("https://www.vendor.example/api/qipao/rules")
        builder.get()
        val req = builder.build()
        QipaoApiClient.http.newCall(req).execute().use { res ->
            if (!res.isSuccessful) {
                throw RuntimeException("HTTP ${res.code}")
            }
            val raw = res.body?.string().orEmpty()
            val obj = JSONObject(raw)
            // Accepts either an object wrapping the rules under "bundle" or the bundle itself at
            // the top level.
            val bundle = obj.optJSONObject("bundle") ?: obj
            CloudRuleEngine.applyRemoteBundleJson(bundle.toString())
            CloudRuleEngine.currentVersion
        }
    }
