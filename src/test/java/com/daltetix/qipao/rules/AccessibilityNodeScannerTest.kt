/*
 * Feeds AccessibilityNodeScanner hand-built node trees from RulesTestTrees and checks what it
 * reads: the chat header, each bubble's text, direction and timestamp, the input draft with its
 * bounds and node, and chat-list previews. The rule bundle for CHAT_PKG is applied before each
 * test, and the trees use its id hints (message_text, entry, send). Further tests cover the
 * Chinese-text thresholds, the window of recent turns passed to AI calls, and the two hit tests
 * that find a bubble under a touch point.
 */
package com.daltetix.qipao.rules

import android.graphics.Rect
import com.daltetix.qipao.model.DetectedBubble
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccessibilityNodeScannerTest {
    private val s = AccessibilityNodeScanner

    /**
     * A version 1 bundle that covers only CHAT_PKG, so the settings package has no rule.
     */
    @Before fun rules() = CloudRuleEngine.applyRemoteBundleJson(rulesBundle(1))

    /**
     * A 1080×2400 screen. It has a header row ending at y 220, a message area with a date label,
     * three message_text bubbles and a time label, then the given input node and a clickable send
     * button.
     */
    private fun chatTree(input: android.view.accessibility.AccessibilityNodeInfo) = node(0, 0, 1080, 2400).kids(
        node(0, 60, 1080, 220).kids(node(200, 80, 600, 140, "Maria"), node(200, 145, 400, 200, "online")),
        node(0, 220, 1080, 2150).kids(
            node(450, 240, 630, 280, "Today"),
            node(40, 300, 600, 380, "Hola, ¿cuánto cuesta?", "message_text"),
            node(500, 385, 600, 420, "10:21"),
            node(600, 500, 1040, 580, "Hello, 20 USD", "message_text"),
            node(40, 650, 500, 730, "¿Y el envío?", "message_text"),
        ),
        input,
        node(940, 2180, 1040, 2300, id = "send") { isClickable = true },
    )

    /**
     * Direction follows horizontal position: the bubble spanning x 600..1040 is outgoing and the
     * two starting at x 40 are incoming. The 10:21 label just below the first bubble becomes its
     * timestamp, and the date label is not read as a bubble.
     */
    @Test fun scanReadsChatScreenAndRejectsOthers() {
        val input = node(40, 2180, 900, 2300, "你好", "entry") { isEditable = true }
        val r = s.scanChatViewport(chatTree(input), CHAT_PKG, 1080, 2400, 2.5f)!!
        assertEquals(CHAT_PKG, r.packageName)
        assertEquals("Maria", r.chatHeaderTitle)
        assertEquals(listOf("Hola, ¿cuánto cuesta?", "Hello, 20 USD", "¿Y el envío?"), r.bubbles.map { it.text })
        assertEquals(listOf(false, true, false), r.bubbles.map { it.isOutgoing })
        assertEquals(listOf("10:21", "", ""), r.bubbles.map { it.timestampText })
        assertEquals("你好", r.activeInputDraft)
        assertEquals(Rect(40, 2180, 900, 2300), r.activeInputBounds)
        assertTrue(r.activeInputNode!!.isEditable)
        // The toolbar bottom is the header row's bottom edge, 220.
        assertEquals(220, r.toolbarBottomPx)

        // A screen from another package, and a CHAT_PKG screen with only a title and no bubbles or
        // input, must both give null.
        val settings = node(0, 0, 1080, 2400).kids(node(40, 300, 600, 380, "Wi-Fi"), node(40, 400, 600, 480, "Bluetooth"))
        assertNull(s.scanChatViewport(settings, "com.android.settings", 1080, 2400, 2.5f))
        assertNull(s.scanChatViewport(node(0, 0, 1080, 2400).kids(node(40, 80, 400, 150, "Chats")), CHAT_PKG, 1080, 2400, 2.5f))
    }

    /**
     * An editable node that is showing its hint text yields an empty draft, not the hint.
     */
    @Test fun hintIsNoDraftAndListRowsArePreviews() {
        val empty = node(40, 2180, 900, 2300, "Message", "entry") {
            isEditable = true; hintText = "Message"; isShowingHintText = true
        }
        assertEquals("", s.scanChatViewport(chatTree(empty), CHAT_PKG, 1080, 2400, 2.5f)!!.activeInputDraft)

        // A clickable row holding a name, a preview and a time, with no input box, is read as a
        // chat list. The result has no header title and no input node, and only the preview text
        // becomes a bubble, marked isListPreview and given the row's time.
        val list = node(0, 0, 1080, 2400).kids(
            node(40, 80, 400, 150, "Chats"),
            node(0, 300, 1080, 450) { isClickable = true }.kids(
                node(200, 310, 700, 360, "Maria"), node(200, 370, 900, 430, "Gracias!"), node(900, 310, 1040, 360, "9:05"),
            ),
        )
        val r = s.scanChatViewport(list, CHAT_PKG, 1080, 2400, 2.5f)!!
        assertEquals("", r.chatHeaderTitle)
        assertNull(r.activeInputNode)
        val b = r.bubbles.single()
        assertEquals("Gracias!", b.text)
        assertTrue(b.isListPreview)
        assertEquals("9:05", b.timestampText)
    }

    /**
     * A single Han character is enough for containsChinese. isMostlyChinese needs the Han
     * characters to make up enough of the letters: two against "ok" pass, two against "hello"
     * fail, and kana or digits with punctuation never pass.
     */
    @Test fun chineseThresholds() {
        assertTrue(s.containsChinese("ok 好"))
        assertFalse(s.containsChinese("hello 123"))
        assertTrue(s.isMostlyChinese("你好 ok"))
        assertFalse(s.isMostlyChinese("你好 hello"))
        assertFalse(s.isMostlyChinese("こんにちは"))
        assertFalse(s.isMostlyChinese("123 !"))
    }

    /**
     * A bubble 200 px wide and 100 px high at x 100..300, starting at top, whose key is the same
     * as its text.
     */
    private fun b(text: String, out: Boolean, top: Int = 0, preview: Boolean = false) =
        DetectedBubble(text, text, Rect(100, top, 300, top + 100), out, CHAT_PKG, isListPreview = preview)

    /**
     * Twelve bubbles that alternate direction, plus one list preview. The preview is dropped and
     * only the last ten, m3 to m12, are kept in screen order. Odd numbers are incoming, so m3 maps
     * to customer and m4 to seller.
     */
    @Test fun recentContextKeepsLastTurnsInOrderWithRoles() {
        val bubbles = (1..12).map { b("m$it", it % 2 == 0) } + b("row preview", false, preview = true)
        val turns = s.extractRecentChatContext(bubbles)
        assertEquals((3..12).map { "m$it" }, turns.map { it.text })
        assertEquals("customer", turns[0].role)
        assertEquals("seller", turns[1].role)
    }

    /**
     * A spans y 100..200 and B spans y 260..360, both at x 100..300. Points 15 px below A or 15 px
     * right of A fall inside a 20 px slop. A point 30 px from both bubbles falls outside it. With
     * a 40 px slop, A (25 px away) is returned over B (35 px away).
     */
    @Test fun hitTestsFindBubbleWithinSlopOnly() {
        val a = b("A", false, 100)
        val bb = b("B", true, 260)
        assertEquals(a, s.findBubbleNearPoint(listOf(a, bb), 200, 215, 20))
        assertEquals(a, s.findBubbleNearPoint(listOf(a, bb), 315, 150, 20))
        assertNull(s.findBubbleNearPoint(listOf(a, bb), 200, 230, 20))
        assertEquals(a, s.findBubbleNearPoint(listOf(a, bb), 200, 225, 40))

        // Works on the raw tree, with no bubble list. x 1045 lies 5 px right of the right-hand
        // node, which is reported as outgoing, and a point in empty space gives null.
        val root = node(0, 0, 1080, 2400).kids(node(40, 300, 600, 380, "Hola"), node(600, 500, 1040, 580, "Hello"))
        val hit = s.findAnyTextNodeAtPoint(root, CHAT_PKG, 1045, 540, 2.5f)!!
        assertEquals("Hello", hit.text)
        assertTrue(hit.isOutgoing)
        assertNull(s.findAnyTextNodeAtPoint(root, CHAT_PKG, 500, 1500, 2.5f))
    }
}
