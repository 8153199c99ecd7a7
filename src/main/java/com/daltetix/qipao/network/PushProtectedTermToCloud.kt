/*
 * Saves a protected term to the local cache, then pushes it to the protected-terms endpoint if an
 * auth token exists. The upload is best effort: network errors and error statuses are ignored, so
 * the local copy is kept either way and the call ends with Unit.
 */
package com.daltetix.qipao.network

import com.daltetix.qipao.model.ProtectedTermItem
import com.daltetix.qipao.storage.PrefsStore
import com.daltetix.qipao.storage.TranslationCacheDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun QipaoApiClient.pushProtectedTermToCloud(item: ProtectedTermItem) = withContext(Dispatchers.IO) {
    TranslationCacheDb.getInstance().upsertProtectedTerm(item)
    val token = PrefsStore.getAuthToken()
    // When no one is logged in, the term stays local only.
    if (token.isNullOrBlank()) return@withContext
    runCatching {
        val body = JSONObject().apply {
            put("id", item.id)
            put("term", item.term)
            put("caseSensitive", item.caseSensitive)
            put("enabled", item.enabled)
        }
        val request = Request.Builder()
            .url("https://chat.example/api/protected-terms")
            .header("Authorization", "Bearer $token")
            .method("POST", body.toString().toRequestBody(jsonMedia))
            .build()
        // The response status is never read, so a rejected upload goes unnoticed.
        http.newCall(request).execute().close()
    }
    Unit
}
