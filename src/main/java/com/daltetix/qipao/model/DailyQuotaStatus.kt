/*
 * Pairs each daily usage count with its limit; by default every count starts at zero.
 */
package com.daltetix.qipao.model

data class DailyQuotaStatus(
    val aiReplyUsed: Int = 0,
    val aiReplyLimit: Int = 30,
    val sttUsed: Int = 0,
    val sttLimit: Int = 15,
    val ocrUsed: Int = 0,
    val ocrLimit: Int = 20,
    val postTrialBubbleUsed: Int = 0,
    val postTrialBubbleLimit: Int = 10
)
