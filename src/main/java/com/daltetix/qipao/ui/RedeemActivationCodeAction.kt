/*
 * Redeems the typed activation code, replaces the held entitlement on success, and reports the
 * outcome in a toast.
 */
package com.daltetix.qipao.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.daltetix.qipao.model.VipEntitlement
import com.daltetix.qipao.network.QipaoApiClient

internal suspend fun redeemActivationCodeAction(
  context: Context,
  activationCode: MutableState<String>,
  vip: MutableState<VipEntitlement?>,
  busy: MutableState<Boolean>,
) {
  QipaoApiClient.redeemActivationCode(context, activationCode.value).onSuccess { e ->
    vip.value = e
    // The input is cleared only on success, so a rejected code stays in the field.
    activationCode.value = ""
    Toast.makeText(context, "激活成功：${e.planLabel}", Toast.LENGTH_LONG).show()
  }.onFailure { err ->
    Toast.makeText(context, err.message ?: "激活码无效", Toast.LENGTH_LONG).show()
  }
  busy.value = false
}
