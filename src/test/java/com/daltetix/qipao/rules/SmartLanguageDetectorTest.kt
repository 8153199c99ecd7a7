/*
 * Checks how SmartLanguageDetector picks a chat's reply language. Evidence from the incoming
 * bubbles comes first and the phone prefix in the title second, while a language locked in
 * PrefsStore overrides both. With auto-matching off, a Chinese chat gives zh-CN. Single-message
 * classification must tell close Latin scripts apart.
 */
package com.daltetix.qipao.rules

import android.graphics.Rect
import com.daltetix.qipao.model.DetectedBubble
import com.daltetix.qipao.storage.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmartLanguageDetectorTest {
    private val d = SmartLanguageDetector

    /**
     * Incoming bubbles stacked 120 px apart, with keys k0, k1 and so on.
     */
    private fun incoming(vararg texts: String) = texts.mapIndexed { i, t ->
        DetectedBubble("k$i", t, Rect(40, 300 + i * 120, 600, 380 + i * 120), false, CHAT_PKG)
    }

    @Test fun replyLanguageFromBubblesThenPhonePrefixThenLock() {
        // Capitalised English outvotes the +34 phone prior.
        val english = incoming("Where Is My Order? Please Send The Tracking Number")
        assertEquals("en", d.resolveActiveChatLanguage("+34 612 345 678", english))
        // With no bubbles, the +34 prefix alone gives es.
        assertEquals("es", d.resolveActiveChatLanguage("+34 699 000 111", emptyList()))
        // The lock is stored under the exact title string, and it wins even against the English
        // bubbles.
        PrefsStore.setCustomerLockedLang("+34 699 000 111", "fr")
        assertEquals("fr", d.resolveActiveChatLanguage("+34 699 000 111", english))
    }

    @Test fun untitledChatLockAndChineseProtection() {
        // The drawer stores an untitled chat's lock under "当前会话".
        PrefsStore.setCustomerLockedLang("当前会话", "de")
        assertEquals("de", d.resolveActiveChatLanguage("", incoming("Where is my order? I need it today")))

        PrefsStore.isAutoMatchCustomerLanguage = false
        // Auto-matching is turned off here and a Chinese-only chat resolves to zh-CN.
        assertEquals("zh-CN", d.resolveActiveChatLanguage("Li", incoming("你好，这个多少钱？")))
    }

    @Test fun portugueseIsNotVietnamese() {
        // Portuguese accents must not be read as Vietnamese, while Vietnamese tone marks and
        // Cyrillic text are still classified. The second argument is a name, not a phone number.
        assertNotEquals("vi", d.classifySingleMessage("Você está disponível amanhã?", "Ana")?.code)
        assertEquals("vi", d.classifySingleMessage("Bạn có khỏe không?", "Ana")?.code)
        assertEquals("ru", d.classifySingleMessage("Сколько стоит доставка?", "Ana")?.code)
    }
}
