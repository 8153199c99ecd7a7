/*
 * Runs the wizard's account step. It picks register, password reset or password login from the
 * auth mode, then clears busy once the call returns. On success it clears forceSwitchAccount,
 * shows a toast and calls onAuthenticatedAndNext. On failure it puts the error message, or a
 * fallback text, in the error banner.
 */
package com.daltetix.qipao.ui

import android.content.Context
import android.widget.Toast
import com.daltetix.qipao.model.UserProfile
import com.daltetix.qipao.network.QipaoApiClient
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun runCloudAuthentication(
    context: Context,
    acc: String,
    pwd: String,
    wizardAuthMode: MutableIntState,
    otpCodeInput: MutableState<*>,
    confirmPasswordInput: MutableState<*>,
    busy: MutableState<*>,
    onAuthenticatedAndNext: () -> Unit,
    forceSwitchAccount: MutableState<*>,
    errorBanner: MutableState<*>,
) {
    // Mode 1 registers and mode 2 resets the password, both using the trimmed email code. Any
    // other value logs in with the password alone.
    val result: Result<UserProfile> = when (getWizardAuthMode(wizardAuthMode)) {
        1 -> QipaoApiClient.registerWithEmail(context, acc, getOtpCodeInput(otpCodeInput).trim(), pwd)
        2 -> QipaoApiClient.resetPasswordWithEmail(
            context,
            acc,
            getOtpCodeInput(otpCodeInput).trim(),
            pwd,
            getConfirmPasswordInput(confirmPasswordInput),
        )
        else -> QipaoApiClient.loginWithPassword(context, acc, pwd)
    }
    setBusy(busy, false)
    result.onSuccess {
        setForceSwitchAccount(forceSwitchAccount, false)
        Toast.makeText(
            context,
            if (getWizardAuthMode(wizardAuthMode) == 2) {
                "密码已重置，账号已锚定并激活 30 天试用！"
            } else {
                "账号已锚定，30 天免费试用已激活！"
            },
            Toast.LENGTH_SHORT,
        ).show()
        onAuthenticatedAndNext()
    }
    result.onFailure {
        setErrorBanner(errorBanner, it.message ?: "操作失败，请检查账号或验证码")
    }
}
