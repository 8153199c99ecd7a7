/*
 * Refreshes the protected-term list from the cloud and returns what TranslationCacheDb holds
 * afterwards. Without a token nothing is sent. Otherwise the terms in the response replace the
 * local table in one call. The table is then re-read, so the result always comes from the database
 * rather than from the parsed list.
 */
package com.daltetix.qipao.network

import com.daltetix.qipao.model.ProtectedTermItem
import com.daltetix.qipao.storage.PrefsStore
import com.daltetix.qipao.storage.TranslationCacheDb

import org.json.JSONObject

import okhttp3.Request

/**
 * 术语库：登录后拉取 `protected-terms` 并整表替换本机缓存。
 *
 * 未登录时不发请求，直接返回本机当前缓存；服务端未返回术语时同样返回本机当前缓存。
 */
suspend fun syncProtectedTermsFromCloudBlock(): Result<List<ProtectedTermItem>> =
    runCatching {
        val token = PrefsStore.getAuthToken()
        if (token.isNullOrBlank()) {
            return@runCatching TranslationCacheDb.getInstance().getProtectedTerms()
        }
        val builder = Request.Builder()
        builder.url("https://api.example/api/protected-terms")
        builder.addHeader("Authorization", "Bearer $token")
        builder.get()
        val req = builder.build()
        // An empty or non-JSON body makes the JSONObject parse throw, so the Result fails instead
        // of returning the cached terms.
        QipaoApiClient.http.newCall(req).execute().use { res ->
            val body = JSONObject(res.body?.string().orEmpty())
            val arr =
                body.optJSONArray("terms")
                    ?: body.optJSONObject("data")?.optJSONArray("terms")
            // Terms may sit at the top level or under "data". If neither is present, or the
            // response is unsuccessful, the local table is not replaced.
            if (res.isSuccessful && arr != null) {
                val list =
                    buildList {
                        for (i in 0 until arr.length()) {
                            val o = arr.getJSONObject(i)
                            val t = o.optString("term").trim()
                            // Blank terms are skipped, but the fallback id still uses the array
                            // index, so a missing id at position 3 becomes "pt_3".
                            if (t.isEmpty()) continue
                            add(
                                ProtectedTermItem(
                                    id = o.optString("id", "pt_$i"),
                                    term = t,
                                    caseSensitive = o.optBoolean("caseSensitive", false),
                                    enabled = o.optBoolean("enabled", true),
                                    updatedAt = o.optLong("updatedAt", System.currentTimeMillis()),
                                ),
                            )
                        }
                    }
                // An empty "terms" array still passes the null check and reaches this call with an
                // empty list.
                TranslationCacheDb.getInstance().replaceAllProtectedTerms(list)
                PrefsStore.bump()
            }
            TranslationCacheDb.getInstance().getProtectedTerms()
        }
    }
