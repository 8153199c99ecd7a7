/*
 * Holds one chat context turn as a role string plus its text.
 */
package com.daltetix.qipao.model

data class ChatContextTurn(
    val role: String,
    val text: String
)
