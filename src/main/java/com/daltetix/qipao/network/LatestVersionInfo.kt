/*
 * Version data read by QipaoApiClient.checkLatestVersion from version.json; the blank optional
 * fields arrive as null.
 */
package com.daltetix.qipao.network

data class LatestVersionInfo(
    val versionName: String,
    val versionCode: Int,
    val forceUpdate: Boolean,
    val apkUrl: String?,
    val notes: String?,
    val supportTamperDownload: Boolean,
    val sha256: String?,
    val apkSize: Long,
    val packageName: String?
)
