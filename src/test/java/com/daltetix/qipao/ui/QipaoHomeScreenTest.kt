/*
 * Exercises MainActivity's home tabs for a user signed up on the StandIn server with the wizard
 * marked complete. It covers tab switching and intent extras, the master switch and settings the
 * services read from PrefsStore, and protected terms synced with the server. It also covers the
 * entitlement card, account dialogs, feedback and update checks. launch builds the Screen and
 * waits for the resume's sync calls; each test then drives it by label and checks PrefsStore,
 * TranslationCacheDb, the server, the latest toast or started services, polling async results with
 * waitFor. After each test the screens close and the server's latest version code is reset, so the
 * update test does not carry over.
 */
package com.daltetix.qipao.ui

import android.content.Intent
import android.provider.Settings
import com.daltetix.qipao.model.OutgoingTriggerMode
import com.daltetix.qipao.model.ProtectedTermItem
import com.daltetix.qipao.model.ReadingTriggerMode
import com.daltetix.qipao.network.QipaoApiClient
import com.daltetix.qipao.network.StandIn
import com.daltetix.qipao.network.StandIn.ctx
import com.daltetix.qipao.network.StandIn.server
import com.daltetix.qipao.network.waitFor
import com.daltetix.qipao.rules.SmartLanguageDetector
import com.daltetix.qipao.service.QipaoAccessibilityService
import com.daltetix.qipao.service.QipaoForegroundService
import com.daltetix.qipao.storage.PrefsStore
import com.daltetix.qipao.storage.TranslationCacheDb
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** Home screen jobs through MainActivity, signed up on the in-process stand-in server. */
@RunWith(RobolectricTestRunner::class)
class QipaoHomeScreenTest {
    private lateinit var screen: Screen
    /**
     * The signed-up address, used to look up mailed codes and to check logins.
     */
    private lateinit var email: String

    @Before fun signedIn() {
        email = StandIn.signUp()
        // Marking the wizard complete makes launches open the home screen.
        PrefsStore.setCompletedFullQuantumWizardV1(true)
    }

    @After fun close() {
        Screen.closeAll()
        server.setLatestVersionCode(-1)
    }

    /** Launched and resumed, with the resume's sync calls done (PrefsStore bumps by the clock's millisecond). */
    private fun launch(intent: Intent = Intent(ctx, MainActivity::class.java)) {
        screen = Screen(intent)
        Screen.settle()
    }

    /**
     * An empty string when no toast has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast().orEmpty()

    @Test fun tabsOpenTabAndHelpSectionExtras() {
        launch()
        assertTrue(screen.has("实时翻译"))
        // Each tab is checked by one text it shows; the failure message lists every text on
        // screen.
        for ((tab, content) in listOf("翻译设置" to "看信翻译", "帮助" to "视频教程  ›", "会员与账号" to "会员权益", "工作台" to "权限状态")) {
            screen.click(tab)
            assertTrue("$tab ${screen.texts()}", screen.has(content))
        }
        screen.click("翻译设置")
        screen.controller.pause().resume()
        assertTrue("a resume keeps the tab", screen.has("看信翻译"))
        // open_tab 3 opens the account tab, and open_help_section 1 the feedback section.
        screen.controller.newIntent(Intent(ctx, MainActivity::class.java).putExtra("open_tab", 3))
        assertTrue(screen.has("会员权益"))
        screen.controller.newIntent(Intent(ctx, MainActivity::class.java).putExtra("open_help_section", 1))
        assertTrue(screen.has("提交反馈"))
    }

    @Test fun masterSwitchDrivesGuard_settingReachesServiceReads() {
        // Overlay and accessibility are granted before launch, so the launch itself starts the
        // guard service.
        ShadowSettings.setCanDrawOverlays(true)
        val a11y = android.content.ComponentName(ctx, QipaoAccessibilityService::class.java).flattenToString()
        Settings.Secure.putString(ctx.contentResolver, "enabled_accessibility_services", a11y)
        launch()
        val app = shadowOf(ctx)
        assertEquals(QipaoForegroundService::class.java.name, app.nextStartedService.component!!.className)
        screen.click("翻译悬浮总开关")
        assertFalse(PrefsStore.isBubbleMasterEnabled)
        assertEquals(QipaoForegroundService::class.java.name, app.nextStoppedService.component!!.className)
        // Cleared so the next started-service check sees only the restart.
        app.clearStartedServices()
        screen.click("翻译悬浮总开关")
        assertEquals(QipaoForegroundService::class.java.name, app.nextStartedService.component!!.className)

        screen.click("翻译设置")
        // Choosing auto-after-settle also turns on auto translation of incoming messages.
        screen.click(ReadingTriggerMode.AUTO_AFTER_SETTLE.title)
        assertEquals(ReadingTriggerMode.AUTO_AFTER_SETTLE, PrefsStore.getReadingTriggerMode())
        assertTrue(PrefsStore.isAutoTranslateIncoming())
        screen.click("大字护眼")
        assertEquals("large", PrefsStore.bubbleFontSize.id)
    }

    @Test fun settingsTabSetsWhatTheServiceReads() {
        launch(Intent(ctx, MainActivity::class.java).putExtra("open_tab", 1))
        // Before the click a Spanish number resolves to "es"; after choosing detection by customer
        // message the same number gives "en".
        assertEquals("es", SmartLanguageDetector.resolveActiveChatLanguage("+34 612 345 678", emptyList()))
        screen.click("按客户消息识别语种")
        assertEquals("the default outgoing language", "en", SmartLanguageDetector.resolveActiveChatLanguage("+34 612 345 678", emptyList()))
        screen.click(OutgoingTriggerMode.AUTO_PAUSE.title)
        // "2.5 秒" is stored as 2500 ms.
        screen.click("2.5 秒")
        assertEquals(2500L, PrefsStore.autoPauseDelayMs)
        // The typed text has surrounding spaces, which are trimmed when stored.
        screen.type("产品卖点、报价底牌（AI 回复时参考）", " 单价 3 美元起 ")
        assertEquals("单价 3 美元起", PrefsStore.salesPitchKnowledge)
    }

    @Test fun termsArrivingWithTheResumeSyncAreListed() {
        // The term exists only on the server and the local table is emptied, so it can appear only
        // through the launch sync.
        runBlocking { QipaoApiClient.pushProtectedTermToCloud(ProtectedTermItem("pt_cloud", "Acme X9")) }
        TranslationCacheDb.getInstance().replaceAllProtectedTerms(emptyList())
        launch(Intent(ctx, MainActivity::class.java).putExtra("open_tab", 1))
        waitFor("synced term listed") { screen.has("Acme X9") }
    }

    @Test fun protectedTermAddedLocallyAndOnServer_deletedStaysDeletedAfterSync() {
        launch()
        screen.click("翻译设置")
        screen.type("输入不翻译的词", "DalteTix X1")
        screen.click("添加")
        waitFor("term listed") { screen.has("输入不翻译的词") && screen.has("DalteTix X1") }
        val local = TranslationCacheDb.getInstance().getProtectedTerms().single { it.term == "DalteTix X1" }
        // Deleting sends the term to the server as disabled rather than removing it.
        screen.click("删除")
        waitFor("term gone") { !screen.has("DalteTix X1") }
        val synced = runBlocking { QipaoApiClient.syncProtectedTermsFromCloud() }.getOrThrow()
        assertFalse(synced.single { it.id == local.id }.enabled)
        // Leaving the tab and coming back reads the list again; the sync must not bring the
        // deleted term back.
        screen.click("会员与账号")
        screen.click("翻译设置")
        assertFalse(screen.has("DalteTix X1"))
    }

    @Test fun entitlementCard_redeemRefusedUnpaid_seatMovedToThisPhone() {
        // This phone becomes a second device: the seat stays with the one that signed up.
        ctx.getSharedPreferences("mz_qipao_prefs_v1", 0).edit().putString("device_trial_sha256", "ab".repeat(32)).commit()
        // Launched on the account tab.
        launch(Intent(ctx, MainActivity::class.java).putExtra("open_tab", 3))
        waitFor("seat conflict") { screen.has("迁移授权至本机") }
        assertTrue(screen.has("30天免费试用中"))
        // The redeem is refused as unpaid and the typed code stays in its field.
        screen.type("输入激活码", "QIPAO-2025-TEST")
        screen.click("立即激活")
        waitFor("refusal") { toast().contains("未付款") }
        assertTrue(screen.has("QIPAO-2025-TEST"))
        // Migrating the seat removes the migrate option and shows 30 days left, this phone and 1
        // of 1 seats.
        screen.click("迁移授权至本机")
        waitFor("seat moved") { !screen.has("迁移") }
        assertTrue(screen.texts().toString(), screen.has("剩余 30 天") && screen.has("本机") && screen.has("设备席位 1/1"))
        assertTrue(PrefsStore.getVipEntitlement().isVipActive)
    }

    @Test fun bindEmailAndResetPasswordWithEmailedCode() {
        launch(Intent(ctx, MainActivity::class.java).putExtra("open_tab", 3))
        // The reset dialog mails a code to the account address.
        screen.click("重置密码")
        screen.click("获取验证码")
        waitFor("code sent") { screen.has("验证码已发至 $email") }
        screen.controller.pause().resume() // to the mail app and back: the dialog stays
        screen.type("邮箱验证码", server.lastMailCode(email))
        screen.type("新密码（至少 6 位）", "newpass1")
        screen.type("再次输入新密码", "newpass1")
        screen.click("确认提交")
        waitFor("reset") { toast() == "密码已重置成功！" }
        assertTrue(runBlocking { QipaoApiClient.loginWithPassword(ctx, email, "newpass1") }.isSuccess)

        // A second address built from the first, bound with its own password.
        val bound = "bound.$email"
        screen.click("绑定邮箱")
        screen.type("邮箱地址", bound)
        screen.click("获取验证码")
        waitFor("bind code sent") { screen.has("验证码已发至 $bound") }
        screen.type("邮箱验证码", server.lastMailCode(bound))
        screen.type("新密码（至少 6 位）", "bindpass1")
        screen.type("再次输入新密码", "bindpass1")
        screen.click("确认提交")
        waitFor("bound") { toast() == "邮箱绑定与密码设置成功！" }
        assertTrue(runBlocking { QipaoApiClient.loginWithPassword(ctx, bound, "bindpass1") }.isSuccess)
    }

    @Test fun accountCancellationClearsSessionAndShowsWizard() {
        launch(Intent(ctx, MainActivity::class.java).putExtra("open_tab", 3))
        // Cancelling asks for confirmation first.
        screen.click("申请注销账号")
        assertTrue(screen.has("确认后将立即清除本设备登录凭证及移动端绑定记录。"))
        screen.click("确认注销")
        waitFor("session cleared, sign-in shown") { !PrefsStore.isLoggedIn && !screen.has("会员与账号") && screen.has("登录密码") }
        // After cancellation the old password no longer logs in on the server.
        assertTrue(runBlocking { QipaoApiClient.loginWithPassword(ctx, email, "secret1") }.isFailure)
    }

    @Test fun feedbackSent_updateUpToDateThenNewerDownloadedAndVerified() {
        // Opening the help section runs an update check that reports up to date.
        launch(Intent(ctx, MainActivity::class.java).putExtra("open_help_section", 1))
        waitFor("auto check") { toast().startsWith("当前已是最新正式版") }
        screen.type("描述遇到的问题或改进建议", "译文气泡偶尔挡住输入框")
        screen.click("提交反馈")
        waitFor("feedback acknowledged") { toast() == "已提交至研发团队，感谢反馈！" }
        assertTrue(server.feedbackReports().any { it["userDescription"].toString().contains("译文气泡偶尔挡住输入框") })

        // A higher version code makes the next manual check offer an update.
        server.setLatestVersionCode(400)
        screen.click("会员与账号")
        screen.click("检查更新")
        waitFor("update dialog") { screen.has("发现新版本") }
        screen.click("立即更新")
        // The download finishes and passes verification before the install button shows.
        waitFor("downloaded") { screen.has("下载完成，已通过安全校验") }
        assertTrue(screen.has("立即安装"))
    }

    @Test fun reopenWizardFromHome() {
        launch()
        // Reopening the wizard leaves the completion flag set.
        screen.click("重新打开新手向导")
        assertFalse(screen.has("重新打开新手向导"))
        assertTrue(screen.has("返回首页"))
        assertTrue(PrefsStore.hasCompletedFullQuantumWizardV1())
    }
}
