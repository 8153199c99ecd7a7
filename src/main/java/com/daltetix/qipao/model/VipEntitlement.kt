/*
 * Snapshot of a user's plan, trial, device seats and monthly migrations; the defaults describe a
 * guest with no active plan, one seat, 30 configured trial days and two migrations allowed per
 * month.
 */
package com.daltetix.qipao.model

data class VipEntitlement(
    val planType: String = "guest",
    val planLabel: String = "登录即享 30 天免费试用",
    val isVipActive: Boolean = false,
    val isTrial: Boolean = false,
    val expireAt: String = "",
    val daysRemaining: Int = 0,
    val trialDaysConfigured: Int = 30,
    val deviceTrialClaimed: Boolean = false,
    val seatLimit: Int = 1,
    val seatsUsed: Int = 0,
    val isCurrentDeviceBound: Boolean = true,
    val seatConflict: Boolean = false,
    val monthlyMigrationsUsed: Int = 0,
    val monthlyMigrationsLimit: Int = 2,
    val boundDevices: List<BoundDeviceItem> = emptyList(),
    val quotas: DailyQuotaStatus = DailyQuotaStatus()
)
