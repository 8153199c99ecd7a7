/*
 * Requests an email OTP of the given type, setting otpCountdown to 60 and an info banner on
 * success or an error banner on failure.
 */
package com.daltetix.qipao.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.daltetix.qipao.network.QipaoApiClient

/** 发送验证码 */
suspend fun sendVerificationCode(
    email: String,
    otpType: String,
    otpCountdown: MutableIntState,
    infoBanner: MutableState<String>,
    errorBanner: MutableState<String>,
    sendingOtp: MutableState<Boolean>,
) {
    QipaoApiClient.sendEmailOtp(email, otpType)
        .onSuccess {
            otpCountdown.intValue = 60
            infoBanner.value = "验证码已发送至 $email，请查收（含垃圾邮件箱）"
        }
        .onFailure { e ->
            errorBanner.value = e.message ?: "发送验证码失败"
        }
    // Runs after either outcome, so the sending flag is cleared even when the request fails.
    sendingOtp.value = false
}
