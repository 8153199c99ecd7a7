/*
 * Immutable per-package rule giving app name, region, accent colour and id-hint lists for message
 * text, input box and send button.
 */
package com.daltetix.qipao.model

/**
 * Omitted layout values default to 76 dp header, 68 dp composer and ratio 0.54.
 */
data class AppAdapterRule(
    val packageName: String,
    val appName: String,
    val regionTag: String,
    val accentColorHex: String,
    val messageTextIdHints: List<String>,
    val inputBoxIdHints: List<String>,
    val sendButtonIdHints: List<String>,
    val topHeaderHeightDp: Int = 76,
    val bottomComposerHeightDp: Int = 68,
    val incomingMaxCenterXRatio: Float = 0.54f
)
