/*
 * Sends a self-service cancellation request with a fixed reason, then clears the stored session.
 */
package com.daltetix.qipao.ui

import android.content.Context
import com.daltetix.qipao.network.QipaoApiClient
import com.daltetix.qipao.storage.PrefsStore

internal suspend fun requestAccountCancellationAction(context: Context) {
  // The local session is cleared whatever the server answers.
  QipaoApiClient.requestAccountCancellation(context, "App内自助注销")
  PrefsStore.clearSession()
}
