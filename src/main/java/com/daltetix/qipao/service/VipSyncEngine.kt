/*
 * The accessibility service's first sync when it connects, in MainActivity's order: hot adapter
 * rules, then the VIP session and trial, then the protected terms. Each step swallows its own
 * failure, so the caller's scope (which has no exception handler) never sees one.
 */
package com.daltetix.qipao.service

import com.daltetix.qipao.QipaoApp
import com.daltetix.qipao.network.QipaoApiClient

/** 无障碍连接后的首轮同步：适配规则、会员与试用、受保护词条；失败时忽略。 */
object VipSyncEngine {
    suspend fun runInitialSync() {
        runCatching { QipaoApiClient.syncHotAdapterRules() }
        runCatching { QipaoApiClient.syncVipSessionAndTrial(QipaoApp.getInstance()) }
        OnServiceConnectedSyncTask()()
    }
}
