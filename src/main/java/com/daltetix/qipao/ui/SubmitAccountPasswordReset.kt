/*
 * Submits the emailed code and new password to the bind or reset endpoint. It then clears the
 * submitting flag, and on success shows a toast and closes the dialog through onDismiss.
 */
package com.daltetix.qipao.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.daltetix.qipao.network.QipaoApiClient

internal suspend fun submitAccountPasswordReset(
    isBindMode: Boolean,
    context: Context,
    em: String,
    otpInput: MutableState<String>,
    newPwdInput: MutableState<String>,
    confirmPwdInput: MutableState<String>,
    submitting: MutableState<Boolean>,
    onDismiss: () -> Unit,
    errText: MutableState<String>
) {
    // Only the code is trimmed; both password fields are sent exactly as typed.
    val otp = otpInput.value.trim()
    val newPwd = newPwdInput.value
    val confirmPwd = confirmPwdInput.value
    val r = if (isBindMode) {
        QipaoApiClient.bindEmailToAccount(context, em, otp, newPwd, confirmPwd)
    } else {
        QipaoApiClient.resetPasswordWithEmail(context, em, otp, newPwd, confirmPwd)
    }
    // Cleared before the result is handled, so it resets whether the call succeeds or fails.
    submitting.value = false
    if (r.isSuccess) {
        Toast.makeText(
            context,
            if (isBindMode) "邮箱绑定与密码设置成功！" else "密码已重置成功！",
            Toast.LENGTH_LONG
        ).show()
        onDismiss()
    }
    r.exceptionOrNull()?.let { e ->
        errText.value = e.message ?: "提交失败，请检查验证码"
    }
}
