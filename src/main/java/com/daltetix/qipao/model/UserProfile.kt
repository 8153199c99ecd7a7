/*
 * Account identity fields with empty-string defaults and a display name derived from them.
 */
package com.daltetix.qipao.model

data class UserProfile(
    val id: String = "",
    val email: String = "",
    val username: String = "",
    val nickname: String = "",
    val phone: String = ""
) {
    val displayName: String
        get() = when {
            nickname.isNotBlank() -> nickname
            username.isNotBlank() -> username
            email.isNotBlank() -> email.substringBefore("@")
            phone.isNotBlank() -> phone
            else -> "示例外贸用户"
        }
}
