/*
 * Downloads and verifies an update APK while writing percent progress into Compose state. It then
 * starts the installer, or, when installing unknown apps is not allowed, shows a toast and opens
 * that settings screen.
 */
package com.daltetix.qipao.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.daltetix.qipao.model.AppUpdateManifest
import com.daltetix.qipao.network.AppUpdateManager
import java.io.File

internal suspend fun downloadInAppUpdate(
    context: Context,
    manifest: AppUpdateManifest,
    progressPct: MutableIntState,
    downloadedApk: MutableState<File?>,
    isDownloading: MutableState<Boolean>,
    errorMsg: MutableState<String>
) {
    val r = AppUpdateManager.downloadAndVerifyApk(
        context,
        manifest,
        { pct -> progressPct.setInAppUpdateProgressPct(pct) }
    )
    if (r.isSuccess) {
        val file = r.getOrThrow()
        // Kept in state so a later install action can use the downloaded file.
        downloadedApk.value = file
        isDownloading.value = false
        if (!AppUpdateManager.canInstallPackages(context)) {
            Toast.makeText(context, "下载完成！请开启「允许安装应用」开关后点立即安装", Toast.LENGTH_LONG).show()
            AppUpdateManager.openInstallUnknownAppsSettings(context)
        } else {
            AppUpdateManager.launchApkInstaller(context, file)
        }
    }
    r.exceptionOrNull()?.let { e ->
        isDownloading.value = false
        errorMsg.value = e.message ?: "下载繁忙，您也可点击通过浏览器下载"
    }
}

/**
 * Adapter that lets the download progress callback write the percentage into the int state.
 */
private fun MutableIntState.setInAppUpdateProgressPct(i: Int) {
    intValue = i
}
