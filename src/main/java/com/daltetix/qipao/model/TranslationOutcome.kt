/*
 * Holds one translation result; romanization and detected language default to null, the engine to
 * "google", and fromCache to false.
 */
package com.daltetix.qipao.model

data class TranslationOutcome(
    val originalText: String,
    val translatedText: String,
    val romanizedText: String? = null,
    val detectedLang: String? = null,
    val engineUsed: String = "google",
    val fromCache: Boolean = false
)
