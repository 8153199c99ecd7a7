/*
 * Tests FreeTranslateEngine's single, batch and persisting translation paths, and the update flow
 * from checkLatestVersion through AppUpdateManager's download, SHA-256 check and installer launch.
 * Both tests depend on the shared server and ctx from StandIn. The update test changes the
 * server's latest version code and sets it back to -1 in finally, even when an assertion fails.
 */
package com.daltetix.qipao.network

import com.daltetix.qipao.network.StandIn.ctx
import com.daltetix.qipao.network.StandIn.server
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FreeTranslateAndUpdateTest {
    private val engine = FreeTranslateEngine

    /**
     * Evaluating server before each test makes it ready before any request is sent.
     */
    @Before fun standIn() { server }

    @Test fun singleBatchCachedAndPersist() = runBlocking {
        val one = engine.translateSingle("Good morning", "auto", "zh-CN").getOrThrow()
        assertEquals(Triple("[zh-CN] Good morning", "en", "google"), Triple(one.translatedText, one.detectedLang, one.engineUsed))
        // The earlier single translation does not cache other text, so this lookup returns null
        // before the batch runs.
        assertNull(engine.resolveInstantOrValidCached("Buenos dias", "zh-CN"))

        // Batch results are keyed by the exact input strings, trailing space included, while the
        // cached entry is found later under the trimmed text. "你好" and "123 456" come back
        // unchanged.
        val batch = engine.translateBatch(listOf("Buenos dias ", "你好", "123 456"), "zh-CN")
        assertEquals("[zh-CN] Buenos dias", batch["Buenos dias "]!!.translatedText)
        assertEquals("你好" to "123 456", batch["你好"]!!.translatedText to batch["123 456"]!!.translatedText)
        val hit = engine.resolveInstantOrValidCached("Buenos dias", "zh-CN")!!
        assertTrue(hit.fromCache)
        assertEquals("[zh-CN] Buenos dias", hit.translatedText)

        // translateAndPersist writes its result to the cache, so the lookup that follows is a
        // cache hit.
        assertEquals("[en] 谢谢", engine.translateAndPersist("谢谢", "en").translatedText)
        assertTrue(engine.resolveInstantOrValidCached("谢谢", "en")!!.fromCache)
    }

    @Test fun updateFoundDownloadedAndVerifiedBySha256_badHashRejected() = runBlocking {
        // The first check reports 332; after setLatestVersionCode(333) the manifest reports 333.
        assertEquals(332, checkLatestVersion().getOrThrow().latestVersionCode)
        server.setLatestVersionCode(333)
        try {
            val manifest = checkLatestVersion().getOrThrow()
            assertEquals(333, manifest.latestVersionCode)
            val progress = mutableListOf<Int>()
            val apk = AppUpdateManager.downloadAndVerifyApk(ctx, manifest) { progress += it }.getOrThrow()
            // The downloaded bytes are hashed again here as lowercase hex and must equal
            // manifest.sha256, and the progress callback must end at 100.
            val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
            assertEquals(manifest.sha256, sha)
            assertEquals(100, progress.last())

            // The installer intent carries the APK MIME type and a content URI, read back through
            // Robolectric's shadow of ctx.
            AppUpdateManager.launchApkInstaller(ctx, apk)
            val install = shadowOf(ctx).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("content", install.data!!.scheme)

            // With a wrong hash the download fails with a message mentioning SHA-256, and the
            // earlier APK file no longer exists afterwards.
            val bad = AppUpdateManager.downloadAndVerifyApk(ctx, manifest.copy(sha256 = "0".repeat(64))) {}
            assertTrue(bad.exceptionOrNull()!!.message!!.contains("SHA-256"))
            assertFalse(apk.exists())
        } finally {
            server.setLatestVersionCode(-1)
        }
    }
}
