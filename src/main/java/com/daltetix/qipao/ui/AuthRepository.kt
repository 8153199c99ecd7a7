/*
 * The welcome screen's account calls over QipaoApiClient: email codes, login, registration with an
 * emailed code and password reset. Each returns the client's Result unchanged, so its failure
 * message is what the screen shows.
 */
package com.daltetix.qipao.ui

import android.content.Context
import com.daltetix.qipao.model.UserProfile
import com.daltetix.qipao.network.QipaoApiClient

/** 欢迎页的三种表单 */
enum class WelcomeAuthMode { LOGIN, REGISTER, RESET }

object AuthRepository {
    /** purpose is "register" or "reset". */
    suspend fun sendEmailCode(email: String, purpose: String): Result<Unit> =
        QipaoApiClient.sendEmailOtp(email, purpose)

    suspend fun login(context: Context, account: String, password: String): Result<UserProfile> =
        QipaoApiClient.loginWithPassword(context, account, password)

    suspend fun register(context: Context, email: String, code: String, password: String): Result<UserProfile> =
        QipaoApiClient.registerWithEmail(context, email, code, password)

    suspend fun resetPassword(context: Context, email: String, code: String, newPassword: String): Result<UserProfile> =
        QipaoApiClient.resetPasswordWithEmail(context, email, code, newPassword)
}
