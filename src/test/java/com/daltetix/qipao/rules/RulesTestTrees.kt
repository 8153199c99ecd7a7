/*
 * Shared builders for the rules tests: a minimal versioned rule bundle for one package, and
 * Robolectric-backed AccessibilityNodeInfo trees with screen bounds, visibility, text and resource
 * ids.
 */
package com.daltetix.qipao.rules

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.Shadows.shadowOf

const val CHAT_PKG = "com.example.chat"

/**
 * Fills in the version and package and gives one rule with the id hints used by node():
 * message_text, entry and send.
 */
fun rulesBundle(version: Int, pkg: String = CHAT_PKG) =
    """{"version":$version,"updatedAt":"2025-0$version-01","rules":[{"packageName":"$pkg","appName":"Chat",
    "regionTag":"global","accentColorHex":"#25D366","messageTextIdHints":["message_text"],
    "inputBoxIdHints":["entry"],"sendButtonIdHints":["send"]}]}"""

fun node(l: Int, t: Int, r: Int, b: Int, text: String? = null, id: String? = null,
         init: AccessibilityNodeInfo.() -> Unit = {}): AccessibilityNodeInfo =
    AccessibilityNodeInfo.obtain().apply {
        setBoundsInScreen(Rect(l, t, r, b))
        isVisibleToUser = true
        if (text != null) this.text = text
        // Ids take the form CHAT_PKG:id/name, the same names as the bundle's hints.
        if (id != null) viewIdResourceName = "$CHAT_PKG:id/$id"
        init()
    }

fun AccessibilityNodeInfo.kids(vararg children: AccessibilityNodeInfo) = apply {
    // Children are attached through the Robolectric shadow, and kids returns the parent so that
    // trees can be nested as expressions.
    children.forEach { shadowOf(this).addChild(it) }
}
