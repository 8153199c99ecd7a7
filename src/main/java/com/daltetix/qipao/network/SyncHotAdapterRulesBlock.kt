/*
 * Fetches the hot-update rule bundle, hands it to CloudRuleEngine, and returns the engine's
 * version after applying it. A non-success status throws, which becomes a failed Result.
 */
package com.daltetix.qipao.network

import com.daltetix.qipao.rules.CloudRuleEngine

import org.json.JSONObject

import unnamed.bk
import unnamed.tp0

/**
 * 拉取热更规则 bundle 到 [CloudRuleEngine]。
 *
 * 返回当前引擎版本。
 */
suspend fun syncHotAdapterRulesBlock(): Result<Int> =
    runCatching {
        val builder = bk()
        builder.l("https://www.vendor.example/api/qipao/rules")
        builder.h()
        val req = builder.e()
        tp0(QipaoApiClient.http, req).c().use { res ->
            if (!res.c()) {
                throw RuntimeException("HTTP ${res.h}")
            }
            val raw = res.k?.k().orEmpty()
            val obj = JSONObject(raw)
            // Accepts either an object wrapping the rules under "bundle" or the bundle itself at
            // the top level.
            val bundle = obj.optJSONObject("bundle") ?: obj
            CloudRuleEngine.applyRemoteBundleJson(bundle.toString())
            CloudRuleEngine.currentVersion
        }
    }
