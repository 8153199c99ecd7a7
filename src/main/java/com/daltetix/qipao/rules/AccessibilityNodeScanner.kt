/*
 * Reads a chat app's accessibility tree: the header title, the visible message bubbles (direction
 * from the horizontal centre, time stamps attached to the bubble above them), the input box with
 * its real draft and the send button; the package's AppAdapterRule gives id hints and zone
 * heights. Without an input box, rows of a supported app's conversation list become list
 * previews. Also holds the Chinese-text tests, the AI context turns and the magnifier hit tests.
 */
package com.daltetix.qipao.rules

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import com.daltetix.qipao.model.ChatContextTurn
import com.daltetix.qipao.model.DetectedBubble

object AccessibilityNodeScanner {
    /** Status bar allowance added to the rule's header height. */
    private const val STATUS_BAR_DP = 24
    private val TIME_RE = Regex(
        "^(?:(?:昨天|前天|今天|星期.|周.|yesterday|today)\\s*)?(?:上午|下午|晚上|凌晨)?\\s*\\d{1,2}[:：]\\d{2}\\s*(?:[ap]\\.?m\\.?)?$",
        RegexOption.IGNORE_CASE,
    )
    private val SMALL_COUNT_RE = Regex("\\d{1,3}")
    /** A '+' dial code followed by the rest of a number, e.g. "+55 11 91234-5678". */
    private val DIAL_CODE_RE = Regex("\\+\\s?\\d[\\d\\s\\-().]{5,}\\d")

    /** One visible node; row = index of its nearest clickable ancestor (or itself), -1 if none. */
    private class Seen(val node: AccessibilityNodeInfo, val bounds: Rect, val row: Int) {
        val text: String = if (node.isEditable) "" else node.text?.toString()?.trim().orEmpty()
    }

    /** @return null when the tree is not a chat screen (no input box, no list rows of a supported app). */
    fun scanChatViewport(
        root: AccessibilityNodeInfo,
        packageName: String,
        screenWidthPx: Int,
        screenHeightPx: Int,
        density: Float,
    ): ViewportScanResult? {
        val rule = CloudRuleEngine.findRuleForPackage(packageName)
        val seen = mutableListOf<Seen>()
        collect(root, -1, seen, 0)

        val editables = seen.filter { it.node.isEditable && it.bounds.centerY() > screenHeightPx / 2 }
        val input = editables.firstOrNull { idMatches(it.node, rule?.inputBoxIdHints) }
            ?: editables.maxByOrNull { it.bounds.bottom }
        if (input == null && rule == null) return null

        val headerLimit = (((rule?.topHeaderHeightDp ?: 76) + STATUS_BAR_DP) * density).toInt()
        val header = seen.filter { it.bounds.bottom <= headerLimit }
        val toolbarBottomPx = header.maxOfOrNull { it.bounds.bottom } ?: headerLimit
        val messageBottom = input?.bounds?.top
            ?: (screenHeightPx - (rule?.bottomComposerHeightDp ?: 68) * density).toInt()
        val texts = seen.filter { it.text.isNotEmpty() }
        val area = texts.filter { it.bounds.centerY() in (toolbarBottomPx + 1) until messageBottom }
        val (times, content) = area.partition { TIME_RE.matches(it.text) }

        val occurrences = HashMap<String, Int>()
        fun bubble(s: Seen, out: Boolean, stamp: String, preview: Boolean): DetectedBubble {
            val base = keyOf(packageName, out, s.text)
            val n = occurrences[base] ?: 0
            occurrences[base] = n + 1
            return DetectedBubble("$base#$n", s.text, Rect(s.bounds), out, packageName, stamp, preview)
        }

        if (input == null) {
            // Conversation list: in each row the topmost text is the contact, the rest is the preview.
            val previews = content.filter { it.row >= 0 }.groupBy { it.row }.values.flatMap { row ->
                val stamp = times.firstOrNull { it.row == row[0].row }?.text.orEmpty()
                row.sortedWith(compareBy({ it.bounds.top }, { it.bounds.left })).drop(1)
                    .map { bubble(it, false, stamp, true) }
            }.sortedBy { it.bounds.top }
            if (previews.isEmpty()) return null
            return ViewportScanResult(
                packageName, "", previews, null, null, "", false, false,
                toolbarBottomPx, null, null,
            )
        }

        val title = header.filter { it.text.isNotEmpty() && !SMALL_COUNT_RE.matches(it.text) }
            .minWithOrNull(compareBy({ it.bounds.top }, { it.bounds.left }))?.text.orEmpty()
        val hinted = content.filter { idMatches(it.node, rule?.messageTextIdHints) }
        val ordered = hinted.ifEmpty { content }.sortedWith(compareBy({ it.bounds.top }, { it.bounds.left }))
        val ratio = rule?.incomingMaxCenterXRatio ?: 0.54f
        // A time stamp belongs to the nearest bubble above it that ends just above or beside it.
        val stamps = times.mapNotNull { t ->
            ordered.lastOrNull { it.bounds.top <= t.bounds.top }
                ?.takeIf { t.bounds.top - it.bounds.bottom <= 24 * density }?.let { it to t.text }
        }.toMap()
        val bubbles = ordered.map { s ->
            bubble(s, s.bounds.exactCenterX() > screenWidthPx * ratio, stamps[s].orEmpty(), false)
        }

        return ViewportScanResult(
            packageName = packageName,
            chatHeaderTitle = title,
            bubbles = bubbles,
            activeInputNode = input.node,
            activeInputBounds = Rect(input.bounds),
            activeInputDraft = draftOf(input.node),
            activeInputFocused = input.node.isFocused,
            isKeyboardLikelyVisible = screenHeightPx - input.bounds.bottom > 150 * density,
            toolbarBottomPx = toolbarBottomPx,
            sendButtonBounds = null,
            consensusCustomerLang = null,
        )
    }

    private fun collect(node: AccessibilityNodeInfo, row: Int, out: MutableList<Seen>, depth: Int) {
        if (depth > 64) return
        val bounds = Rect()
        node.getBoundsInScreen(bounds)
        if (!node.isVisibleToUser || bounds.isEmpty) return
        val myRow = if (node.isClickable) out.size else row
        out.add(Seen(node, bounds, myRow))
        for (i in 0 until node.childCount) {
            node.getChild(i)?.let { collect(it, myRow, out, depth + 1) }
        }
    }

    private fun idMatches(node: AccessibilityNodeInfo, hints: List<String>?): Boolean {
        val id = node.viewIdResourceName ?: return false
        return hints.orEmpty().any { it.isNotBlank() && id.contains(it) }
    }

    private fun keyOf(packageName: String, out: Boolean, text: String): String =
        "$packageName|${if (out) "o" else "i"}|${text.hashCode()}"

    /** The typed text only: a hint shown in an empty box is no draft. */
    private fun draftOf(node: AccessibilityNodeInfo): String {
        val text = node.text?.toString().orEmpty()
        return if (node.isShowingHintText || text == node.hintText?.toString()) "" else text
    }

    private fun isHan(c: Char): Boolean = Character.UnicodeScript.of(c.code) == Character.UnicodeScript.HAN

    fun containsChinese(text: String): Boolean = text.any { isHan(it) }

    /** Han characters make up at least half of the letters. */
    fun isMostlyChinese(text: String): Boolean {
        val han = text.count { isHan(it) }
        return han > 0 && han * 2 >= text.count { it.isLetter() }
    }

    /** The last 10 visible turns, oldest first; our side is "seller", the other "customer". */
    fun extractRecentChatContext(bubbles: List<DetectedBubble>): List<ChatContextTurn> =
        bubbles.filter { !it.isListPreview && it.text.isNotBlank() }
            .takeLast(10)
            .map { ChatContextTurn(if (it.isOutgoing) "seller" else "customer", it.text.trim()) }

    /** The bubble whose bounds grown by [slopPx] contain the point; the nearest centre wins. */
    fun findBubbleNearPoint(bubbles: List<DetectedBubble>, x: Int, y: Int, slopPx: Int): DetectedBubble? =
        bubbles.filter { Rect(it.bounds).apply { inset(-slopPx, -slopPx) }.contains(x, y) }
            .minByOrNull {
                val dx = it.bounds.exactCenterX() - x
                val dy = it.bounds.exactCenterY() - y
                dx * dx + dy * dy
            }

    /** Fallback hit test over every visible text node, within 8 dp of the point. */
    fun findAnyTextNodeAtPoint(
        root: AccessibilityNodeInfo,
        packageName: String,
        x: Int,
        y: Int,
        density: Float,
    ): DetectedBubble? {
        val seen = mutableListOf<Seen>()
        collect(root, -1, seen, 0)
        val width = Rect().also { root.getBoundsInScreen(it) }.width()
        val ratio = CloudRuleEngine.findRuleForPackage(packageName)?.incomingMaxCenterXRatio ?: 0.54f
        val candidates = seen.filter { it.text.isNotEmpty() }.map {
            val out = it.bounds.exactCenterX() > width * ratio
            DetectedBubble("${keyOf(packageName, out, it.text)}#0", it.text, Rect(it.bounds), out, packageName)
        }
        return findBubbleNearPoint(candidates, x, y, (8 * density).toInt())
    }

    /** Finds a '+' dial code in the candidates, then in the title, and maps it to a language. */
    fun inferLanguageFromAdCodeOrPhone(rawCandidates: List<String>, chatTitle: String): String? =
        (rawCandidates + chatTitle).firstNotNullOfOrNull { text ->
            DIAL_CODE_RE.findAll(text).firstNotNullOfOrNull { SmartLanguageDetector.inferLanguageByPhone(it.value) }
        }
}
