/*
 * Fetches the app update manifest and maps it into an AppUpdateManifest, using a built-in default
 * for any field the server omits. A non-2xx status fails with the HTTP code. A body with "ok":
 * false fails with the server's error, while a missing "ok" counts as success.
 */
package com.daltetix.qipao.network

import com.daltetix.qipao.BuildConfig
import com.daltetix.qipao.model.AppUpdateManifest
import okhttp3.Request
import org.json.JSONObject

suspend fun checkLatestVersion(): Result<AppUpdateManifest> = runCatching {
    val request = Request.Builder()
        .url("https://www.vendor.example/api/qipao/version")
        .get()
        .build()
    QipaoApiClient.http.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            throw RuntimeException("网络繁忙 (HTTP ${response.code})")
        }
        // An empty or non-JSON body makes the JSONObject constructor throw, which runCatching
        // turns into a failed Result.
        val json = JSONObject(response.body?.string().orEmpty())
        if (!json.optBoolean("ok", true)) {
            throw RuntimeException(json.optString("error", "获取版本信息失败"))
        }
        val notesArray = json.optJSONArray("releaseNotes")
        // Notes are trimmed and blank ones dropped, e.g. ["  fix crash ", "", " "] becomes ["fix
        // crash"]; a missing array gives an empty list.
        val notes = buildList {
            if (notesArray != null) {
                for (index in 0 until notesArray.length()) {
                    val line = notesArray.optString(index).trim()
                    if (line.isNotEmpty()) {
                        add(line)
                    }
                }
            }
        }
        // The JSON keys differ from the field names ("sha256", "fileSizeMB"). The file size stays
        // a string, and the hash and publish time default to empty strings.
        AppUpdateManifest(
            latestVersionCode = json.optInt("latestVersionCode", BuildConfig.VERSION_CODE),
            latestVersionName = json.optString("latestVersionName", "1.0.0"),
            apkUrl = json.optString("apkUrl", "https://www.vendor.example/packages/vendor-qipao-latest.apk"),
            tutorialVideoUrl = json.optString(
                "tutorialVideoUrl",
                "https://www.vendor.example/images/qipao-tutorial-v1.mp4?v=329",
            ),
            sha256 = json.optString("sha256", ""),
            fileSizeMB = json.optString("fileSizeMB", "2.8"),
            forceUpdate = json.optBoolean("forceUpdate", false),
            publishedAt = json.optString("publishedAt", ""),
            releaseNotes = notes,
        )
    }
}
