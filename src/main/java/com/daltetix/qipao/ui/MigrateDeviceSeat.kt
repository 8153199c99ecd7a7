/*
 * Asks the server to move the entitlement seat to this device. On success it stores the returned
 * entitlement and shows a toast; on failure it toasts the error message.
 */
package com.daltetix.qipao.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.daltetix.qipao.model.VipEntitlement
import com.daltetix.qipao.network.QipaoApiClient

internal suspend fun migrateDeviceSeat(
    context: Context,
    vip: MutableState<VipEntitlement?>,
    migratingSeat: MutableState<Boolean>
) {
    val r = QipaoApiClient.migrateDeviceSeat(context)
    if (r.isSuccess) {
        vip.value = r.getOrThrow()
        Toast.makeText(
            context,
            "已成功将授权迁移至本手机！",
            Toast.LENGTH_LONG
        ).show()
    }
    r.exceptionOrNull()?.let { e ->
        Toast.makeText(
            context,
            e.message ?: "换机失败",
            Toast.LENGTH_LONG
        ).show()
    }
    // Reset after either toast so the migrate action becomes available again.
    migratingSeat.value = false
}
