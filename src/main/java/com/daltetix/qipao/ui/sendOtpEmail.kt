/*
 * Requests an email code of the given type. On success it sets the countdown to 60 and shows an
 * info banner naming the address. On failure it sets the error banner, and after either outcome it
 * clears the sending flag.
 */
package com.daltetix.qipao.ui

import com.daltetix.qipao.network.QipaoApiClient
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun sendOtpEmail(
    em: String,
    otpType: String,
    otpCountdown: MutableIntState,
    infoBanner: MutableState<*>,
    errorBanner: MutableState<*>,
    sendingOtp: MutableState<*>,
) {
    val result = QipaoApiClient.sendEmailOtp(em, otpType)
    result.onSuccess {
        setOtpCountdown(otpCountdown, 60)
        setInfoBanner(infoBanner, "验证码已发至 $em（含垃圾箱）")
    }
    result.onFailure {
        setErrorBanner(errorBanner, it.message ?: "验证码发送失败")
    }
    setSendingOtp(sendingOtp, false)
}
