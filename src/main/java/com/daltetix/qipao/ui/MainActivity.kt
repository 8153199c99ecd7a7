/*
 * Chooses between the onboarding wizard and the home screen on each composition. The wizard shows
 * while privacy consent, login or wizard completion is missing in PrefsStore, or while the wizard
 * is forced. Intent extras set the target tab, help section, wizard step and force flag, both in
 * onCreate and in onNewIntent. These fields are Compose state, so changing them recomposes the
 * content. permissionRefreshTick is set to the current time on resume, on new intents and from
 * wizard callbacks, which prompts the screens to re-check permissions.
 */
package com.daltetix.qipao.ui

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope

import com.daltetix.qipao.network.QipaoApiClient
import com.daltetix.qipao.rom.RomPermissionHelper
import com.daltetix.qipao.service.QipaoAccessibilityService
import com.daltetix.qipao.service.QipaoForegroundService
import com.daltetix.qipao.storage.PrefsStore
import com.daltetix.qipao.ui.theme.DalteTixQipaoTheme

import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Only a change of value matters. Two writes in the same millisecond store the same number and
     * do not notify readers.
     */
    private var permissionRefreshTick by mutableLongStateOf(0L)
    private var requestedTab by mutableIntStateOf(0)
    private var requestedHelpSection by mutableIntStateOf(-1)
    /** 为 true 时即使各项已完成也强制显示向导。 */
    private var forceOpenWizard by mutableStateOf(false)
    /** 外部深链或主动进入向导的目标步骤；-1 表示不指定。 */
    private var requestedWizardStep by mutableIntStateOf(-1)

    /**
     * Returns at once without consent, so no guard start and no network sync happen before it. The
     * guard starts only when overlay permission, the accessibility service and the bubble master
     * switch are all on. The launched coroutine is tied to the activity lifecycle. Hot adapter
     * rules sync for every user, while VIP and trial state and then protected terms sync only when
     * logged in.
     */
    private fun syncEntitlementAndGuard() {
        if (!PrefsStore.hasPrivacyConsent()) return
        val hasOverlay = RomPermissionHelper.hasOverlayPermission(this)
        val accessibilityReady = RomPermissionHelper.isAccessibilityServiceEnabled(this)
        if (hasOverlay && accessibilityReady && PrefsStore.isBubbleMasterEnabled()) {
            QipaoForegroundService.startGuard(this)
        }
        lifecycleScope.launch {
            QipaoApiClient.syncHotAdapterRules()
            if (PrefsStore.isLoggedIn()) {
                QipaoApiClient.syncVipSessionAndTrial(this@MainActivity)
                QipaoApiClient.syncProtectedTermsFromCloud()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        // Each fallback matches the field's initial value: tab 0, help section -1, wizard not
        // forced, and step -1 for no specific step.
        requestedTab = intent?.getIntExtra("open_tab", 0) ?: 0
        requestedHelpSection = intent?.getIntExtra("open_help_section", -1) ?: -1
        forceOpenWizard = intent?.getBooleanExtra("open_quantum_wizard", false) ?: false
        requestedWizardStep = intent?.getIntExtra("open_wizard_step", -1) ?: -1
        // A requested step opens the wizard here too, as in onNewIntent.
        if (requestedWizardStep >= 0) forceOpenWizard = true
        setContent {
            DalteTixQipaoTheme {
                // 每次 stateTick 变化时重新读取持久化状态
                val tick by PrefsStore.stateTick.collectAsState()
                // Keyed on tick, so each flag is read once per tick value and stays cached until
                // stateTick emits a new one.
                val hasConsent = remember(tick) { PrefsStore.hasPrivacyConsent() }
                val hasLoggedIn = remember(tick) { PrefsStore.isLoggedIn() }
                val hasCompletedWizard = remember(tick) { PrefsStore.hasCompletedFullQuantumWizardV1() }
                // 首页可临时强制打开向导；forceOpenWizard 变化时重置
                var wizardForced by remember(forceOpenWizard) { mutableStateOf(forceOpenWizard) }
                // For example, with consent and login done but the wizard not completed, the
                // wizard still shows.
                val showWizard = !hasConsent || !hasLoggedIn || !hasCompletedWizard || wizardForced
                val showHome = !showWizard

                // SideEffect runs after every successful composition, so the bar colours and icon
                // contrast follow each switch between home and wizard.
                SideEffect {
                    // 首页使用浅色系统栏，向导使用深色系统栏，前景图标随之反色
                    val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
                    
                    if (showHome) {
                        window.statusBarColor = 0xFFF7F8FA.toInt()
                        window.navigationBarColor = 0xFFF7F8FA.toInt()
                        // 浅色背景 -> 需要深色的前景图标（例如深灰色或黑色）
                        windowInsetsController.isAppearanceLightStatusBars = true  // 告诉系统：这是一个“浅色”的状态栏，请用深色图标
                        windowInsetsController.isAppearanceLightNavigationBars = true // 告诉系统：这是一个“浅色”的导航栏，请用深色图标
                    } else {
                        window.statusBarColor = 0xFF04070E.toInt()
                        window.navigationBarColor = 0xFF04070E.toInt()
                        windowInsetsController.isAppearanceLightStatusBars = false  // 深色背景 -> 需要浅色的前景图标（白色）
                        windowInsetsController.isAppearanceLightNavigationBars = false // 深色背景 -> 需要浅色的前景图标（白色）
                    }
                }

                if (showWizard) {
                    FuturisticOnboardingWizardScreen(
                        wizardForced,
                        requestedWizardStep,
                        {
                            // Permission-change callback: refreshing the tick and re-running the
                            // sync lets the guard start as soon as the last permission is granted.
                            permissionRefreshTick = System.currentTimeMillis()
                            syncEntitlementAndGuard()
                        },
                        { targetPkg ->
                            wizardForced = false
                            forceOpenWizard = false
                            requestedWizardStep = -1
                            permissionRefreshTick = System.currentTimeMillis()
                            syncEntitlementAndGuard()
                            // When a package name is given, its launcher intent starts as a new
                            // task. A null launch intent is skipped, and runCatching swallows any
                            // exception from the lookup or the start.
                            if (!targetPkg.isNullOrBlank()) {
                                runCatching {
                                    val launchIntent = packageManager.getLaunchIntentForPackage(targetPkg)
                                    if (launchIntent != null) {
                                        startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                    }
                                }
                            }
                        },
                        {
                            // Exit callback: finishes this activity and those below it in the task
                            // that share its affinity.
                            finishAffinity()
                        }
                    )
                } else {
                    QipaoHomeScreen(
                        permissionRefreshTick = permissionRefreshTick,
                        initialTabIndex = requestedTab,
                        initialHelpSection = requestedHelpSection,
                        onOpenQuantumWizard = {
                            wizardForced = true
                        }
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        requestedTab = intent.getIntExtra("open_tab", 0)
        requestedHelpSection = intent.getIntExtra("open_help_section", -1)
        requestedWizardStep = intent.getIntExtra("open_wizard_step", -1)
        val requestQuantumWizard = intent.getBooleanExtra("open_quantum_wizard", false)
        // A step of 0 or more forces the wizard even without the boolean. For example,
        // open_wizard_step=2 alone opens the wizard.
        if (requestQuantumWizard || requestedWizardStep >= 0) {  // 如果明确要求进向导或要求向导跳到某步骤，打开向导
            forceOpenWizard = true
        }
        // An intent carrying open_tab with no wizard request, while signed in, ends forcing and
        // persists wizard completion, so the home screen shows.
        if (intent.hasExtra("open_tab") && PrefsStore.isLoggedIn() && !requestQuantumWizard && requestedWizardStep < 0) {  // 如果进入首页主动退出强制定向导状态
            forceOpenWizard = false
            PrefsStore.setCompletedFullQuantumWizardV1(true)
        }
        permissionRefreshTick = System.currentTimeMillis()    // 刷新权限状态
    }

    /**
     * Returning from system settings passes through here, so the tick refresh and sync pick up
     * newly granted permissions.
     */
    override fun onResume() {
        super.onResume()
        QipaoAccessibilityService.notifyMainActivityResumed()
        permissionRefreshTick = System.currentTimeMillis()
        syncEntitlementAndGuard()
    }
}
