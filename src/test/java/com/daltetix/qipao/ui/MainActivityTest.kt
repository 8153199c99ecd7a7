/*
 * Walks MainActivity's first-run wizard: the privacy gate, the account step against the StandIn
 * server, the permission steps, control style choice, finishing, and reopening through intent
 * extras. Each test builds a Screen and drives it by visible label with click, type and await. It
 * checks the outcome in PrefsStore, on the server, or in intents the shadow activity and
 * application record. Permissions are granted by changing Robolectric shadows and settings, then
 * pausing and resuming the controller so the screen reads them again. Every Screen is closed after
 * each test.
 */
package com.daltetix.qipao.ui

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.provider.Settings
import com.daltetix.qipao.model.OverlayControlStyle
import com.daltetix.qipao.network.QipaoApiClient
import com.daltetix.qipao.network.StandIn
import com.daltetix.qipao.network.StandIn.ctx
import com.daltetix.qipao.network.StandIn.server
import com.daltetix.qipao.service.QipaoAccessibilityService
import com.daltetix.qipao.service.QipaoForegroundService
import com.daltetix.qipao.storage.PrefsStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Touching server makes the StandIn server start before any Screen is built.
     */
    @Before fun standIn() { server }
    @After fun close() = Screen.closeAll()

    @Test fun firstLaunchShowsPrivacyGate_exitCloses_agreeRecordsConsent() {
        val first = Screen()
        assertTrue(first.has("隐私与安全声明") && first.has("03 · 端到端加密传输"))
        // Exiting the gate finishes the activity and leaves consent unrecorded.
        first.click("退出")
        assertTrue(first.activity.isFinishing)
        assertFalse(PrefsStore.hasPrivacyConsent())

        // Consent is still false, so the second launch shows the gate again.
        val s = Screen()
        s.click("同意并进入")
        assertTrue(PrefsStore.hasPrivacyConsent())
        assertTrue(s.has("账号登录"))
        // The services send open_tab while nobody is signed in; that must not skip the wizard.
        s.controller.newIntent(Intent().putExtra("open_tab", 0))
        assertFalse(PrefsStore.hasCompletedFullQuantumWizardV1())
    }

    @Test fun accountStepRegistersWithMailedCode_logsIn_resetsPassword() {
        PrefsStore.setPrivacyConsent(true)
        val s = Screen()
        // nanoTime keeps each run's email distinct on the server.
        val email = "wizard.${System.nanoTime()}@qipao.test"
        s.click("注册领 30 天试用")
        // type() indexes fields in screen order: 0 is the email, 1 the code, 2 and 3 the password
        // and its repeat.
        s.type(0, email)
        s.click("获取验证码")
        s.await("验证码已发送，请查收邮箱")
        val code = server.lastMailCode(email)
        // First a code from StandIn.wrong(code) with matching passwords, which the server rejects.
        listOf(StandIn.wrong(code), "secret1", "secret1").forEachIndexed { i, v -> s.type(i + 1, v) }
        s.click("注册并开启 30 天免费试用")
        s.await("邮箱验证码错误或已过期")
        // Right code but a 3-character password; the length error is checked without await, unlike
        // the server replies around it.
        listOf(code, "abc", "abc").forEachIndexed { i, v -> s.type(i + 1, v) }
        s.click("注册并开启 30 天免费试用")
        assertTrue(s.has("密码长度至少需要 6 位"))
        // Only the two password fields are retyped; the code field keeps the right code.
        listOf("secret1", "secret1").forEachIndexed { i, v -> s.type(i + 2, v) }
        s.click("注册并开启 30 天免费试用")
        s.await("账号已锚定")
        // Registration grants a 30-day trial entitlement.
        val trial = PrefsStore.getVipEntitlement()
        assertTrue(trial.isVipActive && trial.isTrial && trial.daysRemaining == 30)

        // Switching account leads to password login with the same credentials.
        s.click("切换账号")
        s.type(0, email)
        s.type(1, "secret1")
        s.click("登录并开启 30 天免费试用")
        s.await("账号已锚定")
        assertEquals(email, PrefsStore.userProfile!!.email)

        s.click("切换账号")
        // The reset flow mails a new code; the final login call proves the server took the new
        // password.
        s.click("忘记密码？")
        s.type(0, email)
        s.click("获取验证码")
        s.await("验证码已发送，请查收邮箱")
        listOf(server.lastMailCode(email), "newpass1", "newpass1").forEachIndexed { i, v -> s.type(i + 1, v) }
        s.click("重置密码并自动登录")
        s.await("账号已锚定")
        assertTrue(runBlocking { QipaoApiClient.loginWithPassword(ctx, email, "newpass1") }.isSuccess)
    }

    @Test fun permissionStepsShowStateOpenSettingsAndSeeGrantsOnResume() {
        StandIn.signUp()
        val s = Screen()
        // The shadow activity records each settings intent the buttons start.
        val shadow = shadowOf(s.activity)
        s.click("下一步")
        s.click("去开启")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadow.nextStartedActivity.action)
        // Granting overlay permission only takes effect on screen after pause and resume.
        ShadowSettings.setCanDrawOverlays(true)
        s.controller.pause().resume()
        assertTrue(s.has("已开启"))

        s.click("下一步")
        // The accessibility step starts off even though the overlay step showed on.
        assertFalse(s.has("已开启"))
        s.click("去开启")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadow.nextStartedActivity.action)
        val service = ComponentName(ctx, QipaoAccessibilityService::class.java).flattenToString()
        // Accessibility is granted by listing the service in the secure settings string.
        Settings.Secure.putString(ctx.contentResolver, "enabled_accessibility_services", service)
        s.controller.pause().resume()
        assertTrue(s.has("已开启"))
        // Overlay, accessibility and the master switch are on: the guard starts.
        val started = shadowOf(ctx as Application).nextStartedService
        assertEquals(QipaoForegroundService::class.java.name, started.component!!.className)

        // This step has two actions: app details via "去设置" and battery optimisation via "去开启".
        s.click("下一步")
        s.click("去设置")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.nextStartedActivity.action)
        s.click("去开启")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadow.nextStartedActivity.action)
        shadowOf(ctx.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(ctx.packageName, true)
        s.controller.pause().resume()
        // Exactly one "已开启": battery is on, notifications are not yet.
        assertEquals(1, s.texts().count { it == "已开启" })
        s.click("去开启")
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadow.lastRequestedPermission.requestedPermissions.single())
    }

    @Test fun choosingAControlStyleSavesItAndThePreviewShowsIt() {
        StandIn.signUp()
        val s = Screen()
        // Switching to the style tab lists the control styles by their titles.
        s.click("样式")
        s.click(OverlayControlStyle.CLASSIC_FLOATING_ORB.title)
        assertEquals(OverlayControlStyle.CLASSIC_FLOATING_ORB, PrefsStore.overlayControlStyle)
        assertTrue(s.has("动态教学演示 · 经典自由悬浮球"))
        assertTrue(s.has("轻点一下「译」悬浮球（或摇一摇）即刻秒译全屏或草稿"))
    }

    @Test fun finishingRecordsCompletionShowsHomeAndOpensTheChatApp() {
        StandIn.signUp()
        // The chat app's launcher activity is registered so the finish button has something to
        // open.
        val whatsapp = ComponentName("com.whatsapp", "com.whatsapp.Main")
        shadowOf(ctx.packageManager).apply {
            addActivityIfNotPresent(whatsapp)
            addIntentFilterForActivity(whatsapp, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val s = Screen()
        // Six "下一步" clicks reach the last step.
        repeat(6) { s.click("下一步") }
        s.click("打开 WhatsApp 开始使用")
        assertTrue(PrefsStore.hasCompletedFullQuantumWizardV1())
        assertTrue(s.has("工作台") && !s.has("下一步"))
        assertEquals(whatsapp, shadowOf(s.activity).nextStartedActivity.component)
    }

    @Test fun wizardIntentsReopenTheWizardAtTheStep() {
        StandIn.signUp()
        PrefsStore.setCompletedFullQuantumWizardV1(true)
        // open_wizard_step opens the wizard at that step even though it was completed.
        val s = Screen(Intent(ctx, MainActivity::class.java).putExtra("open_wizard_step", 2))
        assertTrue(s.has("开启无障碍服务"))
        s.click("返回首页")
        assertTrue(s.has("工作台"))
        // open_quantum_wizard reopens at the account step, which shows the signed-in state.
        s.controller.newIntent(Intent().putExtra("open_quantum_wizard", true))
        assertTrue(s.has("账号已锚定"))
        s.controller.newIntent(Intent().putExtra("open_wizard_step", 4))
        assertTrue(s.has("选择控制样式"))
    }
}
