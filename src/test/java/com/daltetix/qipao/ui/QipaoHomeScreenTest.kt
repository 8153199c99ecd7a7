package com.daltetix.qipao.ui

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.daltetix.qipao.model.ReadingTriggerMode
import com.daltetix.qipao.network.QipaoApiClient
import com.daltetix.qipao.network.StandIn
import com.daltetix.qipao.network.StandIn.ctx
import com.daltetix.qipao.network.StandIn.server
import com.daltetix.qipao.service.QipaoAccessibilityService
import com.daltetix.qipao.service.QipaoForegroundService
import com.daltetix.qipao.storage.PrefsStore
import com.daltetix.qipao.storage.TranslationCacheDb
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** Home screen jobs through MainActivity, signed up on the in-process stand-in server. */
@RunWith(RobolectricTestRunner::class)
class QipaoHomeScreenTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var email: String

    @Before fun signedIn() {
        email = StandIn.signUp()
        PrefsStore.setCompletedFullQuantumWizardV1(true)
    }

    @After fun close() {
        controller.pause().stop().destroy()
        settle()
        server.setLatestVersionCode(-1)
    }

    /** Launched and resumed, with the resume's sync calls done (PrefsStore bumps by the clock's millisecond). */
    private fun launch(intent: Intent = Intent(ctx, MainActivity::class.java)) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        var quiet = 0
        waitFor("resume sync") { if (QipaoApiClient.http.dispatcher.runningCallsCount() == 0) quiet++ else quiet = 0; quiet > 5 }
    }

    private fun settle() = repeat(3) {
        Snapshot.sendApplyNotifications() // see Screen.idle
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(400) { if (cond()) return; Thread.sleep(20); settle() }
        throw AssertionError("timed out: $what; screen: ${texts()}; toast: ${ShadowToast.getTextOfLatestToast()}")
    }

    private fun findRoot(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findRoot(g.getChildAt(it)) } }

    private fun nodes(merged: Boolean) = (listOf(controller.get().window.decorView) +
        ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
        .mapNotNull { findRoot(it) }.flatMap { it.semanticsOwner.getAllSemanticsNodes(merged) }

    private fun SemanticsNode.ownText() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)
    private fun SemanticsNode.allText(): List<String> = ownText() + children.flatMap { it.allText() }

    private fun texts() = nodes(true).flatMap { it.ownText() }
    private fun shows(t: String) = texts().any { t in it }

    private fun click(t: String) {
        val n = nodes(true).lastOrNull { SemanticsActions.OnClick in it.config && t in it.ownText() }
            ?: throw AssertionError("no clickable '$t' in ${nodes(true).map { it.ownText() to (SemanticsActions.OnClick in it.config) }}")
        n.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types into the field showing [hint] as placeholder (or as its current text). */
    private fun type(hint: String, value: String) {
        val n = nodes(false).first { SemanticsActions.SetText in it.config && hint in it.allText() }
        n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast().orEmpty()

    @Test fun tabsOpenTabAndHelpSectionExtras() {
        launch()
        assertTrue(shows("实时翻译"))
        for ((tab, content) in listOf("翻译设置" to "看信翻译", "帮助" to "视频教程  ›", "会员与账号" to "会员权益", "工作台" to "权限状态")) {
            click(tab)
            assertTrue("$tab ${texts()}", shows(content))
        }
        click("翻译设置")
        controller.pause().resume()
        settle()
        assertTrue("a resume keeps the tab", shows("看信翻译"))
        controller.newIntent(Intent(ctx, MainActivity::class.java).putExtra("open_tab", 3))
        settle()
        assertTrue(shows("会员权益"))
        controller.newIntent(Intent(ctx, MainActivity::class.java).putExtra("open_help_section", 1))
        settle()
        assertTrue(shows("提交反馈"))
    }

    @Test fun masterSwitchDrivesGuard_settingReachesServiceReads() {
        ShadowSettings.setCanDrawOverlays(true)
        val a11y = android.content.ComponentName(ctx, QipaoAccessibilityService::class.java).flattenToString()
        Settings.Secure.putString(ctx.contentResolver, "enabled_accessibility_services", a11y)
        launch()
        val app = shadowOf(ctx)
        assertEquals(QipaoForegroundService::class.java.name, app.nextStartedService.component!!.className)
        click("翻译悬浮总开关")
        assertFalse(PrefsStore.isBubbleMasterEnabled)
        assertEquals(QipaoForegroundService::class.java.name, app.nextStoppedService.component!!.className)
        app.clearStartedServices()
        click("翻译悬浮总开关")
        assertEquals(QipaoForegroundService::class.java.name, app.nextStartedService.component!!.className)

        click("翻译设置")
        click(ReadingTriggerMode.AUTO_AFTER_SETTLE.title)
        assertEquals(ReadingTriggerMode.AUTO_AFTER_SETTLE, PrefsStore.getReadingTriggerMode())
        assertTrue(PrefsStore.isAutoTranslateIncoming())
        click("大字护眼")
        assertEquals("large", PrefsStore.bubbleFontSize.id)
    }

    @Test fun protectedTermAddedLocallyAndOnServer_deletedStaysDeletedAfterSync() {
        launch()
        click("翻译设置")
        type("输入不翻译的词", "DalteTix X1")
        click("添加")
        waitFor("term listed") { shows("输入不翻译的词") && shows("DalteTix X1") }
        val local = TranslationCacheDb.getInstance().getProtectedTerms().single { it.term == "DalteTix X1" }
        click("删除")
        waitFor("term gone") { !shows("DalteTix X1") }
        val synced = runBlocking { QipaoApiClient.syncProtectedTermsFromCloud() }.getOrThrow()
        assertFalse(synced.single { it.id == local.id }.enabled)
        click("会员与账号")
        click("翻译设置")
        assertFalse(shows("DalteTix X1"))
    }

    @Test fun entitlementCard_redeemRefusedUnpaid_seatMovedToThisPhone() {
        // This phone becomes a second device: the seat stays with the one that signed up.
        ctx.getSharedPreferences("mz_qipao_prefs_v1", 0).edit().putString("device_trial_sha256", "ab".repeat(32)).commit()
        launch(Intent(ctx, MainActivity::class.java).putExtra("open_tab", 3))
        waitFor("seat conflict") { shows("迁移授权至本机") }
        assertTrue(shows("30天免费试用中"))
        type("输入激活码", "QIPAO-2025-TEST")
        click("立即激活")
        waitFor("refusal") { toast().contains("未付款") }
        assertTrue(shows("QIPAO-2025-TEST"))
        click("迁移授权至本机")
        waitFor("seat moved") { !shows("迁移") }
        assertTrue(texts().toString(), shows("剩余 30 天") && shows("本机") && shows("设备席位 1/1"))
        assertTrue(PrefsStore.getVipEntitlement().isVipActive)
    }

    @Test fun bindEmailAndResetPasswordWithEmailedCode() {
        launch(Intent(ctx, MainActivity::class.java).putExtra("open_tab", 3))
        click("重置密码")
        click("获取验证码")
        waitFor("code sent") { shows("验证码已发至 $email") }
        controller.pause().resume() // to the mail app and back: the dialog stays
        val code = server.lastMailCode(email)
        type("邮箱验证码", StandIn.wrong(code))
        type("新密码（至少 6 位）", "newpass1")
        type("再次输入新密码", "newpass1")
        click("确认提交")
        waitFor("wrong code error") { shows("邮箱验证码错误或已过期") }
        type(StandIn.wrong(code), code)
        click("确认提交")
        waitFor("reset") { toast() == "密码已重置成功！" }
        assertTrue(runBlocking { QipaoApiClient.loginWithPassword(ctx, email, "newpass1") }.isSuccess)

        val bound = "bound.$email"
        click("绑定邮箱")
        type("邮箱地址", bound)
        click("获取验证码")
        waitFor("bind code sent") { shows("验证码已发至 $bound") }
        type("邮箱验证码", server.lastMailCode(bound))
        type("新密码（至少 6 位）", "bindpass1")
        type("再次输入新密码", "bindpass1")
        click("确认提交")
        waitFor("bound") { toast() == "邮箱绑定与密码设置成功！" }
        assertTrue(runBlocking { QipaoApiClient.loginWithPassword(ctx, bound, "bindpass1") }.isSuccess)
    }

    @Test fun accountCancellationClearsSessionAndShowsWizard() {
        launch(Intent(ctx, MainActivity::class.java).putExtra("open_tab", 3))
        click("申请注销账号")
        assertTrue(shows("确认后将立即清除本设备登录凭证及移动端绑定记录。"))
        click("确认注销")
        waitFor("session cleared, sign-in shown") { !PrefsStore.isLoggedIn && !shows("会员与账号") && shows("登录密码") }
        assertTrue(runBlocking { QipaoApiClient.loginWithPassword(ctx, email, "secret1") }.isFailure)
    }

    @Test fun feedbackSent_updateUpToDateThenNewerDownloadedAndVerified() {
        launch(Intent(ctx, MainActivity::class.java).putExtra("open_help_section", 1))
        waitFor("auto check") { toast().startsWith("当前已是最新正式版") }
        type("描述遇到的问题或改进建议", "译文气泡偶尔挡住输入框")
        click("提交反馈")
        waitFor("feedback acknowledged") { toast() == "已提交至研发团队，感谢反馈！" }
        assertTrue(server.feedbackReports().any { it["userDescription"].toString().contains("译文气泡偶尔挡住输入框") })

        server.setLatestVersionCode(400)
        click("会员与账号")
        click("检查更新")
        waitFor("update dialog") { shows("发现新版本") }
        click("立即更新")
        waitFor("downloaded") { shows("下载完成，已通过安全校验") }
        assertTrue(shows("立即安装"))
    }

    @Test fun reopenWizardFromHome() {
        launch()
        click("重新打开新手向导")
        assertFalse(shows("重新打开新手向导"))
        assertTrue(shows("返回首页"))
        assertTrue(PrefsStore.hasCompletedFullQuantumWizardV1())
    }
}
