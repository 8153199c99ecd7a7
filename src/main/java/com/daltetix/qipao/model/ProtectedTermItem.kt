/*
 * Stores one protected term with flags; updatedAt defaults to construction-time epoch
 * milliseconds.
 */
package com.daltetix.qipao.model

data class ProtectedTermItem(
    val id: String,
    val term: String,
    val caseSensitive: Boolean = false,
    val enabled: Boolean = true,
    val updatedAt: Long = System.currentTimeMillis()
)
