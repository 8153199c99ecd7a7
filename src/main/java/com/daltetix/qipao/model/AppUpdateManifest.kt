/*
 * Immutable update descriptor in which every field has a default, so a bare constructor call
 * yields a complete manifest.
 */
package com.daltetix.qipao.model

/**
 * Data-class equality compares every field, including releaseNotes by list content; forceUpdate
 * defaults to false.
 */
data class AppUpdateManifest(
    val latestVersionCode: Int = 329,
    val latestVersionName: String = "1.0.0",
    val apkUrl: String = "https://downloads.example/packages/app-latest.apk",
    val tutorialVideoUrl: String = "https://downloads.example/images/tutorial-v1.mp4?v=329",
    val sha256: String = "",
    val fileSizeMB: String = "2.8",
    val forceUpdate: Boolean = false,
    val publishedAt: String = "",
    val releaseNotes: List<String> = emptyList()
)
