/*
 * Describes one detected message bubble with its text, Rect bounds, outgoing flag and package
 * name.
 */
package com.daltetix.qipao.model

import android.graphics.Rect

data class DetectedBubble(
    val key: String,
    val text: String,
    val bounds: Rect,
    val isOutgoing: Boolean,
    val packageName: String,
    val timestampText: String = "",
    val isListPreview: Boolean = false
)
