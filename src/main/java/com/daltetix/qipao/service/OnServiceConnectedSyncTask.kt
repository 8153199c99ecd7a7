/*
 * Pulls protected terms from the cloud after the service connects, and runCatching drops any
 * failure.
 */
package com.daltetix.qipao.service

import com.daltetix.qipao.network.QipaoApiClient

/** 无障碍连接后从云端同步受保护词条，失败时忽略。 */
internal class OnServiceConnectedSyncTask {
    suspend operator fun invoke() {
    runCatching {
        QipaoApiClient.syncProtectedTermsFromCloud()
    }
    }
}
