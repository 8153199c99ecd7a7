/*
 * Immutable value holding an identifier, a short label and a prompt instruction.
 */
package com.daltetix.qipao.model

data class AiReplyIntent(
    val id: String,
    val shortLabel: String,
    val promptInstruction: String
)
