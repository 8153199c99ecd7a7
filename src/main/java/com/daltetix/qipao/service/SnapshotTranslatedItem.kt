package com.daltetix.qipao.service

import com.daltetix.qipao.model.DetectedBubble

/**
 * 翻译后气泡 —— 携带原气泡几何 + 译文 + 客户意图与策略。
 */
data class SnapshotTranslatedItem(
    val bubble: DetectedBubble,
    val translatedText: String,
    val detectedLang: String? = null,
    val isLoading: Boolean = false,
    val isPremiumRefined: Boolean = false,
    /** 客户心理意图 */
    val customerIntent: String? = null,
    /** 行动建议 */
    val salesStrategy: String? = null,
    val bubbleHasSelf: Boolean = false
)
