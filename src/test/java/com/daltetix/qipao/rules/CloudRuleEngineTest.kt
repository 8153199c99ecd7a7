/*
 * Checks that CloudRuleEngine keeps an applied rule bundle in PrefsStore and ignores bundles that
 * are older or not valid JSON. restart() sets the engine's two cached fields to null by reflection
 * and initialises PrefsStore again, so the next lookup has to rebuild the rules from storage.
 */
package com.daltetix.qipao.rules

import com.daltetix.qipao.storage.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CloudRuleEngineTest {
    private val e = CloudRuleEngine

    /** A new process: the engine's memory is empty and PrefsStore is read again. */
    private fun restart() {
        listOf("parsedJson", "bundle").forEach {
            CloudRuleEngine::class.java.getDeclaredField(it).apply { isAccessible = true }.set(e, null)
        }
        PrefsStore.init(RuntimeEnvironment.getApplication())
    }

    /**
     * The engine starts empty at version 0. After the restart the rule is rebuilt from storage,
     * and fields the bundle JSON leaves out come back as 76 dp and 0.54.
     */
    @Test fun appliedBundleIsFoundAndSurvivesRestart() {
        assertNull(e.findRuleForPackage(CHAT_PKG))
        assertEquals(0, e.currentVersion)
        e.applyRemoteBundleJson(rulesBundle(3))
        assertEquals(3, e.currentVersion)
        restart()
        val rule = e.findRuleForPackage(CHAT_PKG)!!
        assertEquals(listOf("message_text"), rule.messageTextIdHints)
        assertEquals(76, rule.topHeaderHeightDp)
        assertEquals(0.54f, rule.incomingMaxCenterXRatio)
        assertEquals(3, e.currentVersion)
        assertNull(e.findRuleForPackage("com.unknown.app"))
    }

    /**
     * Version 2 is below the applied version 3, so its package never appears. The malformed text
     * throws and also leaves version 3 in force.
     */
    @Test fun olderOrBrokenBundleLeavesRulesInForce() {
        e.applyRemoteBundleJson(rulesBundle(3))
        e.applyRemoteBundleJson(rulesBundle(2, "com.older.app"))
        assertTrue(runCatching { e.applyRemoteBundleJson("{not json") }.isFailure)
        assertEquals(3, e.currentVersion)
        assertNotNull(e.findRuleForPackage(CHAT_PKG))
        assertNull(e.findRuleForPackage("com.older.app"))
    }
}
