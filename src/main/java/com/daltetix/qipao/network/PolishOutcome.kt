package com.daltetix.qipao.network

/**
 * 磨きの結果。
 * 磨いた外語の下書きと、その中国語の逆訳を持つ。
 */
data class PolishOutcome(
    val foreignDraft: String,
    val chineseBackTranslation: String
)
