/*
 * Asks the server to move a device seat from an old bound device to this phone, stores the
 * returned entitlement, and reports either outcome in a toast, falling back to a fixed message
 * when the error has none.
 */
package com.daltetix.qipao.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.daltetix.qipao.model.BoundDeviceItem
import com.daltetix.qipao.model.VipEntitlement
import com.daltetix.qipao.network.QipaoApiClient

internal suspend fun migrateDeviceSeatAction(
  context: Context,
  dev: BoundDeviceItem,
  vip: MutableState<VipEntitlement?>,
  busy: MutableState<Boolean>,
) {
  QipaoApiClient.migrateDeviceSeat(context, dev.deviceHash).onSuccess { refresh ->
    vip.value = refresh
    Toast.makeText(context, "已替换该旧机并将授权绑定至本手机", Toast.LENGTH_LONG).show()
  }.onFailure { e ->
    Toast.makeText(context, e.message ?: "换机失败", Toast.LENGTH_LONG).show()
  }
  // Reset after success and failure alike.
  busy.value = false
}
