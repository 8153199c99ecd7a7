/*
 * Immutable value type holding three strings: refined translation, customer intent and sales
 * strategy.
 */
package com.daltetix.qipao.network

data class AiRetranslateOutcome(
    val refinedTranslation: String,
    val customerIntent: String,
    val salesStrategy: String
)
