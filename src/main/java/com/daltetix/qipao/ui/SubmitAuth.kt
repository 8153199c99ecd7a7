/*
 * Submits the welcome screen's account form for the current auth mode: a password login, an
 * email-code registration or an email-code password reset through QipaoApiClient. Results go back
 * only through the passed Compose state: busy is cleared first, then success shows a mode-specific
 * toast and calls onLoginSuccess, while failure fills errorBanner.
 */
package com.daltetix.qipao.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.daltetix.qipao.model.UserProfile
import com.daltetix.qipao.network.QipaoApiClient

/** 登录 / 注册 / 找回 提交 */
suspend fun submitAuth(
    context: Context,
    acc: String,
    pwd: String,
    authMode: MutableState<WelcomeAuthMode>,
    otpCodeInput: MutableState<String>,
    confirmPasswordInput: MutableState<String>,
    busy: MutableState<Boolean>,
    onLoginSuccess: () -> Unit,
    errorBanner: MutableState<String>,
) {
    // The when is used as a value with no else, so it must cover every WelcomeAuthMode; a new mode
    // needs a branch here and in the message switch below.
    val result: Result<UserProfile> =
        when (authMode.value) {
            WelcomeAuthMode.LOGIN -> {
                QipaoApiClient.loginWithPassword(context, acc, pwd)
            }

            WelcomeAuthMode.REGISTER -> {
                QipaoApiClient.registerWithEmail(
                    context,
                    acc,
                    otpCodeInput.value.trim(),
                    pwd,
                )
            }

            WelcomeAuthMode.RESET -> {
                // Only reset sends the confirmation field, untrimmed; this function never compares
                // it with pwd.
                QipaoApiClient.resetPasswordWithEmail(
                    context,
                    acc,
                    otpCodeInput.value.trim(),
                    pwd,
                    confirmPasswordInput.value,
                )
            }
        }
    busy.value = false
    result
        .onSuccess {
            val msg =
                when (authMode.value) {
                    WelcomeAuthMode.LOGIN -> "登录成功，30 天免费试用已激活"

                    WelcomeAuthMode.REGISTER -> "账号注册成功，30 天免费试用已激活"

                    WelcomeAuthMode.RESET -> "密码已重置成功，已为您自动登录"
                }
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            onLoginSuccess()
        }
        .onFailure { e ->
            errorBanner.value = e.message ?: "操作失败，请检查账号或验证码"
        }
}
