/*
 * Fetches the latest release manifest and hands it to the callback only when its version code is
 * greater than the build constant. Otherwise, or on failure, it shows a short toast.
 */
package com.daltetix.qipao.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.daltetix.qipao.BuildConfig
import com.daltetix.qipao.model.AppUpdateManifest
import com.daltetix.qipao.network.QipaoApiClient
import com.daltetix.qipao.network.checkLatestVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkLatestVersionAction(
  context: Context,
  onUpdateFound: (AppUpdateManifest) -> Unit,
  checkingUpdate: MutableState<Boolean>,
) {
  withContext(Dispatchers.IO) { checkLatestVersion() }.onSuccess { m ->
    if (m.latestVersionCode > BuildConfig.VERSION_CODE) onUpdateFound(m) else Toast.makeText(context, "当前已是最新正式版 V1.0 (Build 332)", Toast.LENGTH_SHORT).show()
  }.onFailure { e -> Toast.makeText(context, e.message ?: "检查更新失败", Toast.LENGTH_SHORT).show() }
  // Reset on every path, including the up-to-date and failure toasts.
  checkingUpdate.value = false
}
