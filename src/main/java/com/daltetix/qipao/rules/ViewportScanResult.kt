package com.daltetix.qipao.rules

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import com.daltetix.qipao.model.DetectedBubble

/** 单次视口扫描的原始产物。 */
data class ViewportScanResult(
    val packageName: String,
    val chatHeaderTitle: String,
    val bubbles: List<DetectedBubble>,
    val activeInputNode: AccessibilityNodeInfo?,
    val activeInputBounds: Rect?,
    val activeInputDraft: String,
    val activeInputFocused: Boolean,
    val isKeyboardLikelyVisible: Boolean,
    val toolbarBottomPx: Int,
    val sendButtonBounds: Rect?,
    /** 共识出的客人语种，未知为 null */
    val consensusCustomerLang: String?,
)
