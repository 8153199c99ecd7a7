/*
 * Requests an emailed one-time code for binding or for password reset, then sets a 60-second
 * countdown and success message, or the error text.
 */
package com.daltetix.qipao.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.daltetix.qipao.network.QipaoApiClient

internal suspend fun sendAccountOtpCode(
    isBindMode: Boolean,
    em: String,
    countdown: MutableIntState,
    okText: MutableState<String>,
    errText: MutableState<String>,
    sendingCode: MutableState<Boolean>
) {
    val mode = if (isBindMode) "bind" else "reset"
    val r = QipaoApiClient.sendEmailOtp(em, mode)
    if (r.isSuccess) {
        countdown.intValue = 60
        okText.value = "验证码已发至 $em，请查收（含垃圾邮件箱）"
    }
    r.exceptionOrNull()?.let { e -> errText.value = e.message ?: "验证码发送失败" }
    // Cleared on success and failure alike, so the send control is released.
    sendingCode.value = false
}
