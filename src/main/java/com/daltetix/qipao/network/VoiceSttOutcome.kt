/*
 * Holds the result of one voice transcription from transcribeVoiceWavToChinese.
 */
package com.daltetix.qipao.network

data class VoiceSttOutcome(
        /** 识别出的原文文本 */
        val transcript: String,
        /** 检测到的语种，未知时为 auto */
        val detectedLang: String,
        /** 翻译后的文本；无需翻译或翻译失败时为原文 */
        val chineseTranslation: String,
)
