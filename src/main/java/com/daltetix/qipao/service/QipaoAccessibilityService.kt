/*
 * Watches accessibility events from the foreground chat app and collapses them into one delayed
 * main-thread scan of the chat viewport. Each scan updates a floating ball, a language badge,
 * background pre-translation of the Chinese draft, and a live or frozen overlay of translated
 * bubbles. Tap, short-swipe, shake, magnifier and drawer callbacks each choose one action, in
 * priority order: undo an injected translation, translate the Chinese draft, or show or hide
 * translations. Undo eligibility lives in the lastOriginalChineseDraft/lastInjectedForeignText
 * pair, and the pretranslated* fields hold a ready draft translation. Coroutines run on the main
 * dispatcher, so handlers, scans and job callbacks touch this state on one thread.
 */
package com.daltetix.qipao.service

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.Toast
import com.daltetix.qipao.model.DetectedBubble
import com.daltetix.qipao.model.OutgoingTriggerMode
import com.daltetix.qipao.model.ReadingTriggerMode
import com.daltetix.qipao.model.SupportedLanguages
import com.daltetix.qipao.network.FreeTranslateEngine
import com.daltetix.qipao.network.QipaoApiClient
import com.daltetix.qipao.rules.AccessibilityNodeScanner
import com.daltetix.qipao.rules.CloudRuleEngine
import com.daltetix.qipao.rules.SmartLanguageDetector
import com.daltetix.qipao.rules.ViewportScanResult
import com.daltetix.qipao.storage.PrefsStore
import com.daltetix.qipao.storage.TranslationCacheDb
import com.daltetix.qipao.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Lifecycle: onServiceConnected registers receivers, builds controllers and schedules the first
 * scan. Accessibility events then reschedule scans. onDestroy unregisters and tears everything
 * down.
 */
class QipaoAccessibilityService : AccessibilityService() {

    /**
     * Process-wide handles, so other components such as the main activity can reach the connected
     * service without binding to it.
     */
    companion object {
        private const val ACTION_ADB_SELFTEST = "com.daltetix.qipao.ACTION_ADB_SELFTEST"
        /**
         * Compared exactly with the broadcast's "token" extra. Any mismatch drops the command
         * silently.
         */
        private const val QA_TOKEN = "mz_qipao_qa_v1"

        /**
         * Set in onServiceConnected. onDestroy clears it only if it still points to the instance
         * being destroyed, so a late teardown of an old instance cannot wipe a newer one.
         */
        @Volatile private var liveInstance: QipaoAccessibilityService? = null

        @Volatile
        private var isRunningInstance: Boolean = false

        // 主界面回到前台时：隐藏浮球与抽屉，停止摇一摇监听
        fun notifyMainActivityResumed() {
            // Does nothing while no service is connected. Otherwise it runs the hide sequence on
            // the main looper, whatever thread the caller is on, because controllers and overlay
            // views must be touched there.
            val service = liveInstance ?: return
            service.mainHandler.post {
                // Recording the service's own package as active means the next window-state event
                // from any chat app counts as a package change, which also dismisses a lingering
                // drawer.
                service.activeAppPackage = service.packageName
                service.shakeDetector?.setListeningActive(false)
                service.aiDrawerController?.dismiss()
                service.ballController?.setBallVisible(false)
            }
        }

        /**
         * 返回本无障碍服务当前是否处于连接状态。
         */
        fun isRunningInstance(): Boolean {
            return isRunningInstance
        }

    }

    // 全局依赖组件
    private lateinit var windowManager: WindowManager
    /**
     * Both controllers stay null until ensureControllersReady runs with overlay permission, so
     * every use goes through a null-safe call.
     */
    internal var ballController: FloatingBallOverlayController? = null
    internal var aiDrawerController: HalfScreenAiDrawerController? = null

    // 检测与缓存组件
    internal var shakeDetector: ShakeTranslateDetector? = null
    /**
     * Most recent viewport scan. Handlers fall back to it when a fresh scan returns null, and
     * context extraction and the swipe hint read it without rescanning.
     */
    private var latestScan: ViewportScanResult? = null
    /**
     * Package of the last inspected foreground window. Window-state handling compares against it
     * to tell a real app switch from events inside the same app.
     */
    private var activeAppPackage: String = ""

    // 【去重缓存字段】
    private var lastActiveChatIdentity: String = ""

    /**
     * Single-flight guard for draft translation and polish. It is set before the network call is
     * launched and cleared in both the success and failure branches. While it is set, new requests
     * return immediately.
     */
    internal var isApplyingTranslation = false
    /**
     * Shared by the full-snapshot fill and the batch AI refine, so starting either one cancels
     * whichever of them is still running.
     */
    private var snapshotJob: Job? = null
    private var singleRefineJob: Job? = null

    // 预翻译 / 自动暂停 / 放大镜 相关状态
    private var pretranslateJob: Job? = null
    /**
     * Draft text that the running pre-translate job is working on. A rescan that sees the same
     * text while that job is active does not restart it.
     */
    private var pretranslatingSourceZh: String = ""

    private var staticFreezeFillJob: Job? = null
    /**
     * Wall-clock time the freeze was last shown. Window events within 480 ms and scrolls within
     * 320 ms of it leave the freeze in place.
     */
    private var staticFreezeShownAtMs: Long = 0L
    private var staticFreezeChatIdentity: String = ""
    /**
     * True after the user hides the live translation layer. While set, scans draw nothing live. It
     * resets on a chat change or when the user reveals again.
     */
    private var userTemporarilyHidLiveReading: Boolean = false

    /**
     * The three pretranslated fields are only used as a set. A result is reused only when key,
     * language and a non-blank result all match the current draft and target.
     */
    internal var pretranslatedZhKey: String = ""           // 预翻译对应的原中文键
    internal var pretranslatedTargetLang: String = ""      // 预翻译对应的目标语种
    internal var pretranslatedForeignResult: String = ""  // 预翻译得到的外语结果

    // 自动暂停发射槽
    private var autoPauseTimerJob: Job? = null
    /**
     * Draft text the auto-pause timer was armed for. It stops identical rescans from restarting
     * the countdown.
     */
    private var scheduledAutoPauseZh: String = ""
    /**
     * Matches a draft ending in a comma, enumeration comma, colon, semicolon, opening quote,
     * opening parenthesis, hyphen or dash. For example "您好，" matches, so no auto-write is armed,
     * while "您好。" does not match.
     */
    private val UNFINISHED_CLAUSE_TAIL_RE = Regex("[，、：；,“‘（(\\-—]$")

    // 放大镜当前悬停目标
    internal var lastHoveredBubbleKey: String = ""
    /**
     * Only one magnifier lookup translation runs at a time. Each new hover target cancels the
     * previous lookup.
     */
    private var magnifierTransJob: Job? = null
    /**
     * Time of the last full magnifier lookup. Drag moves within 45 ms of it only move the
     * crosshair.
     */
    private var lastMagnifierLookupAt: Long = 0L
    /**
     * Background cache-warming job. While it is active, later scans do not launch another one, so
     * new uncached texts wait for a scan after it ends.
     */
    private var prewarmJob: Job? = null
    /**
     * Key of the last chat-language toast. A toast is shown only when this key changes.
     */
    private var lastAnnouncedLangIdentity: String = ""

    // 实时译文坐标签名与过渡锁
    private var prevAutoCoordsSignature: String = ""
    /**
     * Wall-clock deadline before which live translations are not drawn after a window switch. It
     * works with the scroll deadline on the next line, and whichever ends later decides the wait.
     */
    private var windowTransitionLockUntilMs: Long = 0L
    private var scrollSettleLockUntilMs: Long = 0L

    // 撤回所需的原中文草稿
    private var lastOriginalChineseDraft: String = ""
    // 刚写入输入框的外语译文（与 lastOriginalChineseDraft 配对，用于判断输入框是否仍是译文）
    private var lastInjectedForeignText: String = ""
    /**
     * Matches 1 to 14 trailing ASCII letters or apostrophes, for example "你好ni'hao". Such a draft
     * is treated as still being composed in the IME, so no pre-translation or auto-pause runs
     * until the text is committed.
     */
    internal val TRAILING_UNCOMMITTED_PINYIN_RE = Regex("[a-zA-Z']{1,14}$")

    /**
     * The SupervisorJob keeps one failing child from cancelling its siblings. Main.immediate runs
     * all jobs on the main thread. The whole scope is cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so that removeCallbacks in scheduleBackgroundInspection can drop
     * the pending scan before a new one is posted.
     */
    private val backgroundScanRunnable = Runnable { performSilentViewportInspection() }
    /**
     * Posted 660 ms after the latest scroll, 10 ms past the 650 ms scroll lock. By the time this
     * scan runs the lock has expired and live bubbles can be drawn again.
     */
    private val scrollSettleRunnable = Runnable {
        ballController?.getSnapshotCanvas()?.setLiveScrollingHidden(false)
        performSilentViewportInspection()
    }

    // 屏幕锁定/解锁广播接收器
    private val screenLockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                // Screen off hides the ball, the drawer and running jobs right away rather than
                // waiting for the next scan's lock check.
                Intent.ACTION_SCREEN_OFF -> hideEverythingImmediately()
                // USER_PRESENT arrives after unlock. The rescan then restores the ball for
                // whatever chat is in front.
                Intent.ACTION_USER_PRESENT -> scheduleBackgroundInspection(160L)
            }
        }
    }

    // ADB 自测广播：仅接收持有 DUMP 权限的发送方（adb shell），且在 adb 全局开关打开、token 匹配时响应
    private val adbSelfTestReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The filter already limits delivery to this action; this check also ignores anything
            // else that arrives.
            if (intent?.action != ACTION_ADB_SELFTEST) return
            // Reads the global ADB setting. Any exception while reading it counts as ADB being
            // off.
            val adbOn = runCatching {
                Settings.Global.getInt(contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
            }.getOrDefault(false)
            if (!adbOn) return
            if (intent.getStringExtra("token") != QA_TOKEN) return
            // A missing cmd ends handling. An unrecognised cmd matches no branch and has no
            // effect.
            val cmd = intent.getStringExtra("cmd") ?: return
            when (cmd) {
                // 等价于摇一摇
                "shake" -> handleShakeGestureTriggered()
                // 等价于从浮球向屏幕中央短滑
                "short_swipe" -> handleEdgeShortSwipeInward()
                // 等价于单击浮球（全屏翻译）
                "snapshot" -> handleSingleTapFullSnapshot()
                // 以第一个可译气泡的中心点预览放大镜
                "preview_magnifier" -> {
                    val scan = scanUnderlyingChatNow(true)
                    // Prefers the first translatable bubble and falls back to the first detected
                    // bubble of any language. Nothing happens when the scan found no bubbles.
                    val targetBubble = filterTranslatableBubbles(scan?.bubbles ?: emptyList()).firstOrNull()
                        ?: scan?.bubbles?.firstOrNull()
                    if (targetBubble != null) {
                        // Simulates a magnifier drag at the bubble's centre. The 45 ms throttle
                        // still applies, so a second call right after only moves the crosshair.
                        handleMagnifierDragMove(
                            targetBubble.bounds.centerX().toFloat(),
                            targetBubble.bounds.centerY().toFloat()
                        )
                    }
                }
                // 关闭所有浮层并恢复常态
                "dismiss_all" -> {
                    // Clears the hidden flag first, so the rescan 80 ms later can redraw live
                    // translations once every overlay has been closed.
                    userTemporarilyHidLiveReading = false
                    staticFreezeFillJob?.cancel()
                    aiDrawerController?.dismiss()
                    ballController?.dismissStealthHelperNow()
                    ballController?.getSnapshotCanvas()?.updateWaterDropWave(0f, 0f, true, "", 0)
                    ballController?.getSnapshotCanvas()?.clearStaticFreeze()
                    ballController?.setStaticFreezeShowing(false)
                    ballController?.dismissInteractiveOverlayOnly()
                    scheduleBackgroundInspection(80L)
                }
                // 向输入框写入测试中文草稿
                "set_test_draft" -> {
                    setUnderlyingDraftForQa("您好，这款草本精华纯植物提取，温和无副作用")
                }
                "set_double_period_draft" -> {
                    setUnderlyingDraftForQa("您好，这款现货今天下午可以安排发货。。")
                }
                // 清空草稿与撤回状态
                "clear_draft" -> {
                    // Cancels pre-translation and the undo pair before emptying the field, so the
                    // next scan does not treat the empty input as an injected translation.
                    cancelPretranslateState()
                    lastOriginalChineseDraft = ""
                    lastInjectedForeignText = ""
                    setUnderlyingDraftForQa("")
                }
                "ai_refine_action" -> {
                    handleAiRefineOrDraftPolishTriggered()
                }
                "open_lang_picker" -> {
                    openQuickLanguageSwitcher()
                }
                "open_ai_drawer" -> {
                    openHalfScreenAiDrawer(1, null)
                }
                "single_ai_refine" -> {
                    val scan = scanUnderlyingChatNow(true)
                    val target = filterTranslatableBubbles(scan?.bubbles ?: emptyList()).firstOrNull()
                        ?: scan?.bubbles?.firstOrNull()
                    if (target != null) {
                        triggerSingleBubbleAiRefine(target)
                    }
                }
                // 预览边缘水滴提示
                "preview_waterdrop" -> {
                    // The drop is drawn 36 dp from the edge, and its vertical centre is the stored
                    // fraction times the real screen height. For example, 0.5 × 2400 px puts it at
                    // 1200 px. The hint text and colour come from resolveShortSwipeHint.
                    val screenHeight = realScreenSize().second
                    val hint = resolveShortSwipeHint()
                    ballController?.getSnapshotCanvas()?.updateWaterDropWave(
                        resources.displayMetrics.density * 36f,
                        PrefsStore.getEdgeZoneCenterYFraction() * screenHeight,
                        PrefsStore.getBallDockRight(), hint.first, hint.second
                    )
                }
                "reset_capsule_pos" -> {
                    // Writes the -1,-1 pair for the custom capsule position, then has the ball
                    // controller re-read its layout from preferences.
                    PrefsStore.setTopCapsuleCustomPos(-1, -1)
                    ballController?.syncHandleLayoutFromPrefs()
                }
            }
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        isRunningInstance = true
        liveInstance = this
        // Must be assigned before ensureControllersReady and realScreenSize, which both use
        // windowManager.
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // The foreground guard starts only when privacy consent, the master switch and overlay
        // permission are all present.
        if (PrefsStore.hasPrivacyConsent() && PrefsStore.isBubbleMasterEnabled() && Settings.canDrawOverlays(this)) QipaoForegroundService.startGuard(this)

        // 注册锁屏/解锁广播与 ADB 自测广播
        val screenOffFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        val adbSelfTestFilter = IntentFilter(ACTION_ADB_SELFTEST)
        // From API 33, dynamic receivers must declare whether they are exported. Screen on/off is
        // a system broadcast, so the screen-lock receiver can stay unexported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenLockReceiver, screenOffFilter, Context.RECEIVER_NOT_EXPORTED)
            // Exported, but limited to senders holding the DUMP permission, which ordinary apps
            // cannot obtain.
            registerReceiver(adbSelfTestReceiver, adbSelfTestFilter, Manifest.permission.DUMP, null, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(screenLockReceiver, screenOffFilter)
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(adbSelfTestReceiver, adbSelfTestFilter, Manifest.permission.DUMP, null)
        }

        // The initial sync runs only for logged-in users. It is tied to serviceScope, so onDestroy
        // cancels it.
        if (PrefsStore.isLoggedIn()) {
            serviceScope.launch { VipSyncEngine.runInitialSync() }
        }

        // Sensitivity is read through a lambda each time, so a changed setting takes effect
        // without rebuilding the detector.
        shakeDetector = ShakeTranslateDetector(this, { PrefsStore.getShakeSensitivity() }) {
            handleShakeGestureTriggered()
        }

        // 观察全局状态变化
        serviceScope.launch {
            // collectLatest cancels a still-running setup task as soon as a newer state tick
            // arrives, so only the latest state finishes applying.
            PrefsStore.getStateTick().collectLatest {
                OnServiceConnectedShakeSetupTask(this@QipaoAccessibilityService)(it)
            }
        }

        // Controllers are created first, so the first scan 150 ms later finds the overlays
        // attached.
        ensureControllersReady()
        scheduleBackgroundInspection(150L)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        val eventPackage = event.packageName?.toString().orEmpty()
        // Events from this app's own windows only adjust visibility on window-state changes and
        // never trigger a scan.
        if (eventPackage == packageName) {
            // 本应用自身窗口到前台：隐藏浮球
            if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                val className = event.className?.toString().orEmpty()
                // Own-package windows other than MainActivity hide the ball only if the underlying
                // application window is also this app. Otherwise the event is ignored and the chat
                // app keeps its ball.
                if (!className.contains("MainActivity", ignoreCase = false)) {
                    val window = findUnderlyingApplicationWindow(false)
                    if (window?.second != packageName) return
                }
                activeAppPackage = packageName
                shakeDetector?.setListeningActive(false)
                aiDrawerController?.dismiss()
                ballController?.setBallVisible(false)
            }
            return
        }

        // Without consent, the master switch or overlay permission, everything is hidden on every
        // event until they return.
        if (!PrefsStore.hasPrivacyConsent() || !PrefsStore.isBubbleMasterEnabled() || !Settings.canDrawOverlays(this)) {
            hideEverythingImmediately()
            return
        }

        // 熄屏或锁屏时隐藏一切
        if (isDeviceLockedOrScreenOff()) {
            hideEverythingImmediately()
            return
        }

        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                val now = System.currentTimeMillis()
                val className = event.className?.toString().orEmpty()
                val canvas = ballController?.getSnapshotCanvas()

                // System UI, toasts and popups are brief. The overlay is kept and only the scan is
                // pushed back to 120 ms.
                if (eventPackage == "com.android.systemui" ||
                    className.contains("Toast", ignoreCase = true) ||
                    className.contains("PopupWindow", ignoreCase = true)
                ) {
                    // 轻提示弹出：不清理浮层，只延后扫描
                    scheduleBackgroundInspection(120L)
                    return
                }

                // 定格刚显示不久、且仍在同一应用内时保留定格
                val isJustShownFreeze = canvas?.mode == SnapshotOverlayView.RenderMode.STATIC_FREEZE &&
                        eventPackage == activeAppPackage && (now - staticFreezeShownAtMs < 480L)

                // A real app window sets a 580 ms lock and clears the snapshot, restoring the
                // ball. An IME or transient window only sets 420 ms, hides the live layer and
                // leaves any snapshot untouched.
                if (!isLikelyImeOrTransientSystemPkg(eventPackage)) {
                    prevAutoCoordsSignature = ""
                    windowTransitionLockUntilMs = now + 580L
                    if (!isJustShownFreeze) {
                        staticFreezeFillJob?.cancel()
                        ballController?.setStaticFreezeShowing(false)
                        ballController?.clearSnapshotAndRestoreBall()
                    }
                    // The drawer closes only when the event comes from a different app than the
                    // one being inspected.
                    if (eventPackage != activeAppPackage) {
                        if (aiDrawerController?.isShowing() == true) aiDrawerController?.dismiss()
                    }
                } else {
                    // 输入法等瞬时窗口
                    if (!isJustShownFreeze) {
                        staticFreezeFillJob?.cancel()
                        ballController?.getSnapshotCanvas()?.clearStaticFreeze()
                        ballController?.setStaticFreezeShowing(false)
                    }
                    prevAutoCoordsSignature = ""
                    windowTransitionLockUntilMs = now + 420L
                    ballController?.getSnapshotCanvas()?.setLiveScrollingHidden(true)
                }

                // Example: the lock ends at now+580 and the scan runs at now+90. It sees 490 ms
                // left and reschedules itself 515 ms later, at about now+605.
                scheduleBackgroundInspection(90L)
            }

            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED,
            AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED -> {
                // Text edits get the shortest delay, so the draft state (orb mode,
                // pre-translation, double-period trigger) follows typing closely.
                scheduleBackgroundInspection(35L)
            }

            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> {
                // Content changes fire often. The longer 190 ms delay lets a burst collapse into
                // one scan, since every call replaces the pending one.
                scheduleBackgroundInspection(190L)
            }

            AccessibilityEvent.TYPE_VIEW_SCROLLED -> {
                val className = event.className?.toString().orEmpty()
                // Scrolls reported by TextViews, such as inside the input field, do not move chat
                // bubbles and are ignored.
                if (className.contains("TextView", ignoreCase = true)) return

                val canvas = ballController?.getSnapshotCanvas()
                ballController?.dismissStealthHelperNow()
                when (canvas?.mode) {
                    SnapshotOverlayView.RenderMode.STATIC_FREEZE -> {
                        // A freeze survives scrolls in its first 320 ms. Later scrolls dissolve
                        // it, since the frozen positions no longer match.
                        if (System.currentTimeMillis() - staticFreezeShownAtMs >= 320L) {
                            staticFreezeFillJob?.cancel()
                            canvas?.clearStaticFreeze()
                            ballController?.setStaticFreezeShowing(false)
                        }
                    }
                    SnapshotOverlayView.RenderMode.FULL_SNAPSHOT,
                    SnapshotOverlayView.RenderMode.SINGLE_PINNED -> {
                        // Snapshot and pinned overlays are placed over bubble positions, so any
                        // list scroll dismisses them.
                        ballController?.dismissInteractiveOverlayOnly()
                    }
                    else -> {}
                }

                // 滚动期间隐藏实时译文，停稳后再重绘
                prevAutoCoordsSignature = ""
                scrollSettleLockUntilMs = System.currentTimeMillis() + 650L
                canvas?.setLiveScrollingHidden(true)
                mainHandler.removeCallbacks(scrollSettleRunnable)
                // Each new scroll event re-posts the settle runnable, so it runs 660 ms after the
                // last one.
                mainHandler.postDelayed(scrollSettleRunnable, 660L)
            }
        }
    }

    /**
     * Full display size in pixels, including system bars, as a (width, height) pair. API 30 and
     * later use maximum window metrics; older versions use the deprecated real display metrics.
     */
    private fun realScreenSize(): Pair<Int, Int> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val b = windowManager.maximumWindowMetrics.bounds
            b.width() to b.height()
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealMetrics(metrics)
            metrics.widthPixels to metrics.heightPixels
        }
    }

    // 后台定时扫描底层聊天窗口：更新浮球、语言胶囊、预翻译与实时译文层
    private fun performSilentViewportInspection() {
        // Each scan passes these gates in order: consent, lock state, the modal drawer, an
        // underlying window, a supported chat, login and VIP. Only then does it scan, reset on
        // chat change, sync the badge, handle the draft, warm the cache and draw or clear the live
        // layer.
        if (!PrefsStore.hasPrivacyConsent() || !PrefsStore.isBubbleMasterEnabled() || !Settings.canDrawOverlays(this)) {
            hideEverythingImmediately()
            return
        }

        if (isDeviceLockedOrScreenOff()) {
            hideEverythingImmediately()
            return
        }

        // Called on every scan, so controllers created late, for example after overlay permission
        // is granted, are picked up without reconnecting.
        ensureControllersReady()
        if (aiDrawerController?.isShowing() == true) {
            // The ball is only paused while the drawer is open. Its close callback unpauses the
            // ball and schedules a new scan.
            ballController?.setPausedForModalDrawer(true)
            return
        }

        // The background scan passes excludeOwn=false, so a foreground window of this app is seen
        // and leads to hiding the ball just below.
        val root = findUnderlyingApplicationWindow(false) ?: return
        val (rootNode, pkg) = root
        if (pkg == packageName || isLauncherOrSystemPkg(pkg)) {
            activeAppPackage = pkg
            shakeDetector?.setListeningActive(false)
            ballController?.setBallVisible(false)
            return
        }

        val hasRuleSupport = CloudRuleEngine.findRuleForPackage(pkg) != null
        // With "only in chat apps" off, every non-system app shows the ball. With it on, a package
        // needs a cloud rule.
        val shouldShowBall = !PrefsStore.isOnlyShowBallInChatApps() || hasRuleSupport

        if (!shouldShowBall || !PrefsStore.isLoggedIn()) {
            activeAppPackage = pkg
            shakeDetector?.setListeningActive(false)
            ballController?.setBallVisible(false)
            return
        }

        activeAppPackage = pkg

        ballController?.setBallVisible(true)

        // Logged-in users without active VIP see the ball with a "VIP" badge but get no scanning,
        // shake or live layer.
        val isVip = PrefsStore.getVipEntitlement().isVipActive

        // 非 VIP：停止监听并清空实时译文
        if (!isVip) {
            shakeDetector?.setListeningActive(false)
            ballController?.updateLanguageBadge("VIP")
            ballController?.setOrbMode(FloatingBallOverlayController.OrbVisualMode.IDLE)
            ballController?.getSnapshotCanvas()?.clearLivePassthrough()
            return
        }

        shakeDetector?.setListeningActive(PrefsStore.isShakeToTranslateEnabled())

        val metrics = resources.displayMetrics
        val (screenWidth, screenHeight) = realScreenSize()

        // A null scan ends this round and leaves the overlay state from the previous scan as it
        // was.
        val result = AccessibilityNodeScanner.scanChatViewport(
            rootNode, pkg, screenWidth, screenHeight, metrics.density
        ) ?: return

        latestScan = result
        val chatIdentityTitle = result.chatHeaderTitle.trim()
        // Either an input node or just its bounds counts as an input box being on screen.
        val isInputBoxOnScreen = result.activeInputNode != null || result.activeInputBounds != null

        // 切换到另一个会话：重置所有会话相关状态
        val currentIdentityKey = "$pkg|$chatIdentityTitle"
        // The key is "package|trimmed title". Every chat whose title is blank shares the key
        // "package|". A new key drops undo, pre-translation, freezes and overlays, and sets a 520
        // ms drawing lock.
        if (currentIdentityKey != lastActiveChatIdentity) {
            lastActiveChatIdentity = currentIdentityKey
            userTemporarilyHidLiveReading = false
            prevAutoCoordsSignature = ""
            windowTransitionLockUntilMs = System.currentTimeMillis() + 520L
            staticFreezeFillJob?.cancel()
            ballController?.setLiveReadingTemporarilyHidden(false)
            ballController?.setStaticFreezeShowing(false)
            cancelPretranslateState()
            prewarmJob?.cancel()
            lastOriginalChineseDraft = ""
            lastInjectedForeignText = ""
            ballController?.dismissInteractiveOverlayOnly()
            ballController?.getSnapshotCanvas()?.clearStaticFreeze()
            ballController?.getSnapshotCanvas()?.clearLivePassthrough()
        }

        // 客户语言胶囊同步
        val hasCustomerLock = PrefsStore.getCustomerLockedLang(chatIdentityTitle.ifBlank { "当前会话" }) != null
        val outgoingLang = resolveCustomerOutgoingLanguage(result)

        ballController?.setInActiveChatContext(isInputBoxOnScreen)
        ballController?.updateLanguageBadge(outgoingLang, hasCustomerLock)
        if (isInputBoxOnScreen) {
            // The capsule sits 5 dp below the toolbar. For example, at density 3 with the toolbar
            // bottom at 200 px, the anchor is 215 px.
            ballController?.updateTopCapsuleAnchorY(
                result.toolbarBottomPx + (metrics.density * 5f).toInt()
            )
        }

        // 会话或语种变化时提示一次
        if (isInputBoxOnScreen && chatIdentityTitle.isNotEmpty()) {
            // The key includes the lock flag, so locking or unlocking the language shows the toast
            // again even in the same chat.
            val langKey = "$currentIdentityKey|$outgoingLang|$hasCustomerLock"
            if (langKey != lastAnnouncedLangIdentity) {
                lastAnnouncedLangIdentity = langKey
                ballController?.showChatLanguageSwitchToast(outgoingLang, hasCustomerLock)
            }
        } else if (!isInputBoxOnScreen) {
            // Leaving the input screen resets the key, so coming back to the same chat announces
            // the language again.
            lastAnnouncedLangIdentity = ""
        }

        val currentInputValue = result.activeInputDraft.trim()

        // 输入框为空：撤回资格失效
        if (currentInputValue.isEmpty()) {
            // An empty input cancels undo eligibility, because there is no injected text left to
            // revert.
            lastInjectedForeignText = ""
            lastOriginalChineseDraft = ""
        }

        // Exact match against the trimmed input. Any edit to the injected translation ends undo
        // eligibility for that text.
        val isInjectedForeignPreserved = !lastOriginalChineseDraft.isBlank() &&
                !lastInjectedForeignText.isBlank() && currentInputValue == lastInjectedForeignText

        // An injected translation that happens to contain Chinese is not treated as a new Chinese
        // draft.
        val hasChineseInInput = !isInjectedForeignPreserved && !currentInputValue.isBlank() &&
                AccessibilityNodeScanner.containsChinese(currentInputValue)

        // While a full snapshot or pinned card is shown, the orb only shows the snapshot state and
        // draft handling is skipped.
        if (ballController?.getSnapshotCanvas()?.mode != SnapshotOverlayView.RenderMode.SINGLE_PINNED &&
            ballController?.getSnapshotCanvas()?.mode != SnapshotOverlayView.RenderMode.FULL_SNAPSHOT
        ) {
            if (hasChineseInInput) {
                // 草稿以双句号结尾时立即翻译
                if (PrefsStore.isDoublePeriodQuickTranslateEnabled() && !outgoingLang.equals("zh-CN", ignoreCase = true) && hasDoublePeriodQuickTrigger(currentInputValue)) {
                    // hasDoublePeriodQuickTrigger guarantees a two-character suffix, so
                    // dropLast(2) removes exactly that pair.
                    val cleaned = currentInputValue.dropLast(2).trim()
                    if (cleaned.isNotEmpty() && AccessibilityNodeScanner.containsChinese(cleaned)) {
                        applySpecificChineseDraftToInput(cleaned, outgoingLang)
                        return
                    }
                }
                ballController?.setOrbMode(FloatingBallOverlayController.OrbVisualMode.TYPING_CHINESE)
                driveSilentBackgroundPretranslate(currentInputValue, outgoingLang)
            } else if (isInjectedForeignPreserved) {
                cancelPretranslateState()
                ballController?.setOrbMode(FloatingBallOverlayController.OrbVisualMode.UNDO_AVAILABLE)
            } else {
                cancelPretranslateState()
                ballController?.setOrbMode(FloatingBallOverlayController.OrbVisualMode.IDLE)
            }
        } else {
            ballController?.setOrbMode(FloatingBallOverlayController.OrbVisualMode.SNAPSHOT_ACTIVE)
        }

        val canvas = ballController?.getSnapshotCanvas()
        val readingTriggerMode = PrefsStore.getReadingTriggerMode()
        val foreignLang = PrefsStore.getReadingLang()

        // 预热尚未缓存的气泡译文
        val filteredBubbles = filterTranslatableBubbles(result.bubbles)
        if (filteredBubbles.isNotEmpty()) {
            // Texts are normalised for CRLF and trimmed here. The same normalisation is used for
            // cache lookups in the snapshot and freeze paths.
            val textList = filteredBubbles.map { it.text.replace("\r\n", "\n").trim() }
            val needsTransCache = textList.filter { t ->
                FreeTranslateEngine.resolveInstantOrValidCached(t, foreignLang) == null
            }.distinct()
            // Only texts missing from the cache are sent, each once. No new warm job starts while
            // one is active.
            if (needsTransCache.isNotEmpty() && (prewarmJob == null || prewarmJob?.isActive == false)) {
                val chatHeaderTitle = result.chatHeaderTitle
                val bubbles = result.bubbles
                prewarmJob = serviceScope.launch {
                    try {
                        SilentViewportInspectionTask(needsTransCache, foreignLang, chatHeaderTitle, bubbles, this@QipaoAccessibilityService).run()
                    } catch (_: Exception) {}
                }
            }
        }

        // Freeze mode never draws live translations. The freeze is shown only through a tap, swipe
        // or shake toggle.
        if (readingTriggerMode == ReadingTriggerMode.STATIC_FREEZE_ZERO_DRIFT) {
            canvas?.clearLivePassthrough()
            ballController?.notifyTranslationVisibilityChanged()
        } else if (isInputBoxOnScreen && !userTemporarilyHidLiveReading && !filteredBubbles.isEmpty()) {
            val nowMs = System.currentTimeMillis()
            // Whichever lock ends later decides the wait. For example, a window lock at now+300
            // and an expired scroll lock give 300 ms, so the next scan runs in 325 ms.
            val transitionWait = maxOf(
                windowTransitionLockUntilMs - nowMs,
                scrollSettleLockUntilMs - nowMs
            )

            // 窗口过渡或滚动未停稳：先隐藏，稍后再扫
            if (transitionWait > 0L) {
                canvas?.setLiveScrollingHidden(true)
                scheduleBackgroundInspection(transitionWait + 25L)
                return
            }

            // 气泡位置签名（key@top/4）变化时，等下一轮确认稳定后再绘制
            val sigBuilder = StringBuilder(filteredBubbles.size * 24)
            for (b in filteredBubbles) {
                // Tops are grouped into 4 px buckets. 1000 px and 1003 px both give 250, so small
                // jitter keeps the signature stable, while a real move changes it. The layer then
                // hides and the check repeats after 175 ms.
                sigBuilder.append(b.key).append('@').append(b.bounds.top / 4).append(';')
            }
            val currentSnapshotSignature = sigBuilder.toString()
            if (currentSnapshotSignature != prevAutoCoordsSignature) {
                prevAutoCoordsSignature = currentSnapshotSignature
                canvas?.setLiveScrollingHidden(true)
                scheduleBackgroundInspection(175L)
                return
            }

            // Top edge: 2 dp below the toolbar, but never above 64 dp. At density 3 with the
            // toolbar at 150 px: 150+6 = 156, which is raised to 192.
            val topBoundaryPx = (result.toolbarBottomPx + (2f * metrics.density).toInt())
                .coerceAtLeast((64f * metrics.density).toInt())

            // Bottom edge: 4 dp above the input box, or 66 dp above the screen bottom without
            // bounds. It is always at least 48 dp below the top. At density 3 with the input at
            // 2100 px this gives 2088.
            val anchorBottomEdge = result.activeInputBounds?.top
                ?: (screenHeight - (66f * metrics.density).toInt())
            val bottomBoundaryY = (anchorBottomEdge - (4f * metrics.density).toInt())
                .coerceAtLeast((48f * metrics.density).toInt() + topBoundaryPx)

            // Only bubbles with a cached, non-blank translation are drawn. Uncached ones appear on
            // a later scan after the warm job fills the cache.
            val instantTranslatedList = filteredBubbles.mapNotNull { bubble ->
                val cached = FreeTranslateEngine.resolveInstantOrValidCached(bubble.text, foreignLang)
                if (cached != null && !cached.translatedText.isBlank()) {
                    SnapshotTranslatedItem(
                        bubble = bubble,
                        translatedText = cached.translatedText,
                        detectedLang = cached.detectedLang,
                        isLoading = false,
                        isPremiumRefined = cached.engineUsed == "ai_refined" || cached.translatedText.startsWith("✦")
                    )
                } else null
            }
            canvas?.showOrUpdateLivePassthrough(instantTranslatedList, topBoundaryPx, bottomBoundaryY)
            // Outside-touch watching is enabled only while at least one translated bubble is on
            // screen.
            ballController?.setOutsideTouchWatchEnabled(instantTranslatedList.isNotEmpty())
            ballController?.notifyTranslationVisibilityChanged()
        } else {
            // Without an input box, with the layer hidden or with no bubbles, the signature is
            // cleared. The next time drawing is allowed, it again needs two matching scans.
            prevAutoCoordsSignature = ""
            canvas?.clearLivePassthrough()
            ballController?.setOutsideTouchWatchEnabled(false)
            ballController?.notifyTranslationVisibilityChanged()
        }
    }

    /**
     * Debounce: any pending scan is dropped and the new delay replaces it, even when it is longer.
     * A 190 ms request followed by a 35 ms one runs 35 ms after the second call.
     */
    internal fun scheduleBackgroundInspection(initialDelay: Long) {
        mainHandler.removeCallbacks(backgroundScanRunnable)
        mainHandler.postDelayed(backgroundScanRunnable, initialDelay)
    }

    override fun onInterrupt() {
        shakeDetector?.setListeningActive(false)
        ballController?.clearSnapshotAndRestoreBall()
    }

    /**
     * Flags are cleared first. Pending handler work is removed before the controllers are
     * destroyed, so no scan runs against torn-down views. The coroutine scope is cancelled last.
     */
    override fun onDestroy() {
        isRunningInstance = false
        if (liveInstance === this) liveInstance = null
        shakeDetector?.setListeningActive(false)
        // unregisterReceiver throws if the receiver was never registered. Catching it keeps
        // teardown going when onServiceConnected did not finish.
        try { unregisterReceiver(screenLockReceiver) } catch (_: Throwable) {}
        try { unregisterReceiver(adbSelfTestReceiver) } catch (_: Throwable) {}

        mainHandler.removeCallbacksAndMessages(null)
        aiDrawerController?.dismiss()
        ballController?.destroyAll()

        QipaoForegroundService.stopGuard(this)

        serviceScope.cancel()
        super.onDestroy()
    }

    // 用户触碰底层聊天：关闭定格，或在实时模式下暂时隐藏译文直到停稳
    private fun handleUnderlyingChatTouched() {
        // A touch on a freeze dissolves it. A touch on the live layer hides it for 650 ms and
        // redraws after the settle runnable. Snapshot modes are left alone here.
        val controller = ballController ?: return
        val canvas = controller.getSnapshotCanvas() ?: return

        controller.dismissStealthHelperNow()

        if (canvas.mode == SnapshotOverlayView.RenderMode.STATIC_FREEZE) {
            staticFreezeFillJob?.cancel()
            canvas.clearStaticFreeze()
            controller.setStaticFreezeShowing(false)
            return
        }

        if (canvas.mode == SnapshotOverlayView.RenderMode.PASSTHROUGH_AUTO_LIVE) {
            prevAutoCoordsSignature = ""
            scrollSettleLockUntilMs = System.currentTimeMillis() + 650L
            canvas.setLiveScrollingHidden(true)
            mainHandler.removeCallbacks(scrollSettleRunnable)
            mainHandler.postDelayed(scrollSettleRunnable, 660L)
        }
    }

    // 单击浮球：全屏快照翻译当前可见的外语气泡
    private fun handleSingleTapFullSnapshot(existingScan: ViewportScanResult? = null) {
        // Works in two phases. Cached translations and "translating" placeholders are shown at
        // once, then the misses are translated one after another and the whole list is rebuilt
        // from the cache.
        if (!ensureEntitledOrPromptLogin()) return
        val ballController = ballController ?: return
        val snapshotCanvas = ballController.getSnapshotCanvas() ?: return

        // A scan passed in by a caller is reused, so the caller's scan and this snapshot see the
        // same bubbles.
        val scan = existingScan ?: scanUnderlyingChatNow(true)
        latestScan = scan
        val translatableBubbles = filterTranslatableBubbles(scan?.bubbles.orEmpty())

        if (translatableBubbles.isEmpty()) {
            // Bubbles that are mostly Chinese or excluded outgoing ones do not count, so a chat
            // with only Chinese shows this toast.
            ballController.showFeedbackToast("当前屏幕未检出外语气泡", "#64748B", 1200L)
            return
        }

        val targetLang = PrefsStore.getReadingLang()

        // 先用本地缓存即时填充，未命中的显示加载态
        val itemsList = translatableBubbles.map { bubble ->
            val cleanText = bubble.text.replace("\r\n", "\n").trim()
            val cached = FreeTranslateEngine.resolveInstantOrValidCached(cleanText, targetLang)
            if (cached != null) {
                SnapshotTranslatedItem(
                    bubble = bubble,
                    translatedText = cached.translatedText,
                    detectedLang = cached.detectedLang,
                    isLoading = false,
                    isPremiumRefined = cached.engineUsed == "ai_refined" || cached.translatedText.startsWith("✦")
                )
            } else {
                SnapshotTranslatedItem(bubble = bubble, translatedText = "翻译中...", isLoading = true)
            }
        }

        ballController.setOrbMode(FloatingBallOverlayController.OrbVisualMode.SNAPSHOT_ACTIVE)
        snapshotCanvas.showFullSnapshot(itemsList)

        val pendingList = itemsList.filter { it.isLoading }

        // Identical bubble texts are translated once. The rebuild below gives every bubble with
        // that text the same cached result.
        val batchInputList = pendingList.map { item ->
            item.bubble.text.replace("\r\n", "\n").trim()
        }.distinct()

        if (batchInputList.isEmpty()) return

        // Cancels any previous fill or batch refine, so only one job writes to the snapshot.
        snapshotJob?.cancel()
        snapshotJob = serviceScope.launch {
            for (text in batchInputList) {
                // A failed text is skipped. In the rebuild it falls back to its original text and
                // is no longer marked as loading.
                runCatching { FreeTranslateEngine.translateAndPersist(text, targetLang) }
            }
            val liveItems = translatableBubbles.map { bubble ->
                val cleanedForeign = bubble.text.replace("\r\n", "\n").trim()
                val cached = FreeTranslateEngine.resolveInstantOrValidCached(cleanedForeign, targetLang)
                SnapshotTranslatedItem(
                    bubble = bubble,
                    translatedText = cached?.translatedText ?: cleanedForeign,
                    detectedLang = cached?.detectedLang,
                    isLoading = false,
                    isPremiumRefined = cached?.engineUsed == "ai_refined"
                )
            }
            snapshotCanvas.updateFullSnapshotItems(liveItems, false)
        }
    }

    // 单个气泡的 AI 语境精翻卡片
    private fun triggerSingleBubbleAiRefine(bubble: DetectedBubble) {
        // Shows a pinned placeholder card at once, then replaces it with the contextual AI result.
        // A newer request cancels the previous one. Context comes from latestScan, not from a
        // fresh scan.
        val ballController = ballController ?: return
        val snapshotCanvas = ballController.getSnapshotCanvas() ?: return

        val recentCtx = AccessibilityNodeScanner.extractRecentChatContext(latestScan?.bubbles.orEmpty())
        ballController.setOrbMode(FloatingBallOverlayController.OrbVisualMode.SNAPSHOT_ACTIVE)

        snapshotCanvas.showPinnedSingleCard(SnapshotTranslatedItem(
            bubble = bubble,
            translatedText = "正在结合上下文做 AI 语境精翻并剖析潜台词...",
            isLoading = true,
            isPremiumRefined = true
        ))

        singleRefineJob?.cancel()
        singleRefineJob = serviceScope.launch {
            QipaoApiClient.aiContextualRetranslate(this@QipaoAccessibilityService, bubble.text, bubble.isOutgoing, recentCtx)
                .onSuccess { outcome ->
                    snapshotCanvas.showPinnedSingleCard(SnapshotTranslatedItem(
                        bubble = bubble,
                        translatedText = outcome.refinedTranslation,
                        isLoading = false,
                        isPremiumRefined = true,
                        customerIntent = outcome.customerIntent,
                        salesStrategy = outcome.salesStrategy
                    ))
                    scheduleBackgroundInspection(80L)
                }
                .onFailure { err ->
                    // 失败时退回缓存译文或原文
                    val translatedText = TranslationCacheDb.getInstance()
                        .get(bubble.text.trim(), PrefsStore.getReadingLang())?.translatedText ?: bubble.text
                    snapshotCanvas.showPinnedSingleCard(SnapshotTranslatedItem(
                        bubble = bubble,
                        translatedText = translatedText,
                        isLoading = false,
                        isPremiumRefined = false
                    ))
                    Toast.makeText(this@QipaoAccessibilityService, err.message ?: "AI 精翻失败", Toast.LENGTH_LONG).show()
                }
        }
    }

    // 对全屏快照中的气泡批量做 AI 语境精翻
    private fun triggerBatchAiRefineOnSnapshot() {
        // Uses latestScan without rescanning, so it refines the bubbles last seen. Nothing happens
        // without a scan or translatable bubbles.
        val ballController = ballController ?: return
        val snapshotCanvas = ballController.getSnapshotCanvas() ?: return
        val scan = latestScan ?: return
        val translatableBubbles = filterTranslatableBubbles(scan.bubbles)
        if (translatableBubbles.isEmpty()) return

        snapshotCanvas.setBatchRefiningState(true)
        val recentCtx = AccessibilityNodeScanner.extractRecentChatContext(scan.bubbles)
        val texts = translatableBubbles.map { it.text.trim() }

        snapshotJob?.cancel()
        snapshotJob = serviceScope.launch {
            QipaoApiClient.aiBatchContextualRetranslate(this@QipaoAccessibilityService, texts, recentCtx)
                .onSuccess { refinedMap ->
                    val readingLang = PrefsStore.getReadingLang()
                    val items = translatableBubbles.map { bubble ->
                        val source = bubble.text.trim()
                        // Results are keyed by trimmed source text. A missing key falls back to
                        // the cache and then to the source itself, while every item is still
                        // marked as refined.
                        val translated = refinedMap[source]
                            ?: TranslationCacheDb.getInstance().get(source, readingLang)?.translatedText
                            ?: source
                        SnapshotTranslatedItem(
                            bubble = bubble,
                            translatedText = translated,
                            isLoading = false,
                            isPremiumRefined = true
                        )
                    }
                    snapshotCanvas.updateFullSnapshotItems(items, false)
                }
                .onFailure { err ->
                    snapshotCanvas.setBatchRefiningState(false)
                    Toast.makeText(this@QipaoAccessibilityService, err.message ?: "AI 精翻失败", Toast.LENGTH_LONG).show()
                }
        }
    }

    // 用 AI 结合上下文润色中文草稿并写回输入框
    private fun applyAiPolishToInputDraft(sourceChineseDraft: String, targetLang: String, preParsedViewportScan: ViewportScanResult?) {
        // On success the polished draft is injected with the Chinese source as the undo backup.
        // The guard flag is cleared before injection, so the injection's follow-up scan is not
        // blocked.
        if (isApplyingTranslation) return
        if (sourceChineseDraft.isBlank()) return

        isApplyingTranslation = true
        val langTitle = SupportedLanguages.findByCode(targetLang).pureZhTitle
        ballController?.showFeedbackToast("✦ AI 正在结合上下文润色精翻为$langTitle...", "#A78BFA", 2400L)

        val recentCtx = AccessibilityNodeScanner.extractRecentChatContext(preParsedViewportScan?.bubbles.orEmpty())

        serviceScope.launch {
            QipaoApiClient.polishOutgoingDraft(this@QipaoAccessibilityService, sourceChineseDraft, targetLang, recentCtx)
                .onSuccess { polishResp ->
                    isApplyingTranslation = false
                    injectForeignTextIntoUnderlyingChat(polishResp.foreignDraft, sourceChineseDraft)

                    val recapText = polishResp.chineseBackTranslation.trim()
                    val feedbackMsg = if (!recapText.isBlank()) {
                        // The back-translation preview is limited to 78 characters. A
                        // 100-character recap shows the first 78 followed by "...".
                        val shortPreview = if (recapText.length > 78) recapText.take(78) + "..." else recapText
                        "✦ AI润色回译：$shortPreview（点撤回可还原）"
                    } else {
                        "✦ AI 商务润色精翻完成（点撤回或摇一摇可还原中文）"
                    }
                    ballController?.showFeedbackToast(feedbackMsg, "#8B5CF6", 3800L)
                }
                .onFailure { err ->
                    isApplyingTranslation = false
                    Toast.makeText(this@QipaoAccessibilityService, err.message ?: "AI 润色繁忙，请稍后重试", Toast.LENGTH_SHORT).show()
                }
        }
    }

    // 把撤回前的原中文草稿写回输入框
    private fun restorePreviousChineseDraft(triggeredByShake: Boolean = false) {
        // Undo state is cleared before any write attempt. If no editable node is found, the backup
        // is lost and no toast appears.
        val backup = lastOriginalChineseDraft
        if (backup.isBlank()) return

        lastOriginalChineseDraft = ""
        lastInjectedForeignText = ""
        cancelPretranslateState()

        val root = findUnderlyingApplicationWindow(true) ?: return
        val (rootNode, pkg) = root
        val metrics = resources.displayMetrics
        val scan = AccessibilityNodeScanner.scanChatViewport(
            rootNode, pkg,
            realScreenSize().first, realScreenSize().second,
            metrics.density
        )
        // Prefers the input node the scanner found and falls back to the first visible editable
        // node in a depth-first search.
        val editNode = scan?.activeInputNode ?: findFirstEditableNode(rootNode)

        if (editNode != null) {
            val args = Bundle().apply {
                putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, backup)
            }
            editNode.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)

            // 光标移至末尾
            val selArgs = Bundle().apply {
                // Putting start and end at the text length moves the caret to the end of the
                // restored draft.
                putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, backup.length)
                putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, backup.length)
            }
            try { editNode.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, selArgs) } catch (_: Throwable) {}

            ballController?.setOrbMode(FloatingBallOverlayController.OrbVisualMode.TYPING_CHINESE)
            val label = if (triggeredByShake) "↩ 摇一摇：已撤回原中文草稿" else "↩ 已撤回原中文草稿"
            ballController?.showFeedbackToast(label, "#F59E0B", 1150L)
            scheduleBackgroundInspection(70L)
        }
    }

    /**
     * 客户语种切换后，把输入框中已写入的外语译文按原中文草稿重新译为新语种。
     */
    private fun retranslateExistingInputToNewLanguage(newLang: String) {
        // Runs after the customer language lock changes. A translation this service injected is
        // redone from its Chinese source. Anything else only drops the stale pre-translation.
        val root = findUnderlyingApplicationWindow(true) ?: return
        val (rootNode, pkg) = root
        val metrics = resources.displayMetrics
        val scan = AccessibilityNodeScanner.scanChatViewport(
            rootNode, pkg, realScreenSize().first, realScreenSize().second, metrics.density
        ) ?: return

        val activeDraft = scan.activeInputDraft.trim()
        if (activeDraft.isEmpty()) {
            scheduleBackgroundInspection(60L)
            return
        }

        // 仅当输入框仍是上次写入的外语译文时，取回其原中文草稿
        val sourceChinese: String? = if (
            AccessibilityNodeScanner.containsChinese(activeDraft) ||
            lastOriginalChineseDraft.isBlank() ||
            activeDraft != lastInjectedForeignText
        ) null else lastOriginalChineseDraft

        if (!sourceChinese.isNullOrBlank()) {
            // Locking to Chinese restores the original draft rather than translating Chinese into
            // Chinese.
            if (newLang.equals("zh-CN", ignoreCase = true)) {
                restorePreviousChineseDraft(false)
                return
            }
            serviceScope.launch {
                val ctx = AccessibilityNodeScanner.extractRecentChatContext(latestScan?.bubbles.orEmpty())
                QipaoApiClient.polishOutgoingDraft(this@QipaoAccessibilityService, sourceChinese, newLang, ctx)
                    .onSuccess { outcome ->
                        injectForeignTextIntoUnderlyingChat(outcome.foreignDraft, sourceChinese)
                    }
                    .onFailure { Toast.makeText(this@QipaoAccessibilityService, "AI 翻译繁忙，请稍后重试", Toast.LENGTH_SHORT).show() }
            }
            return
        }

        // The target language is kept. Clearing the key and result alone makes the next scan
        // pre-translate the draft again for the new language.
        pretranslatedZhKey = ""; pretranslatedForeignResult = ""
        scheduleBackgroundInspection(50L)
    }

    // 打开底部 AI 抽屉
    private fun openHalfScreenAiDrawer(initialTab: Int, draftOverrideText: String?) {
        // Pauses the ball before the drawer opens. The drawer's close callback, set up in
        // ensureControllersReady, unpauses it. The open call is launched in serviceScope.
        val scan = scanUnderlyingChatNow(true) ?: latestScan
        latestScan = scan

        val chatHeaderTitle = scan?.chatHeaderTitle.orEmpty()
        val titleHeader = if (chatHeaderTitle.isBlank()) "当前会话" else chatHeaderTitle
        val outgoingLang = resolveCustomerOutgoingLanguage(scan)
        val bubbles = scan?.bubbles.orEmpty()
        val contextBlocks = AccessibilityNodeScanner.extractRecentChatContext(bubbles)
        val readingTag = PrefsStore.getReadingLang()

        ballController?.setPausedForModalDrawer(true)
        serviceScope.launch {
            aiDrawerController?.openDrawer(
                chatHeaderTitle = titleHeader,
                outgoingLang = outgoingLang,
                readingLang = readingTag,
                visibleBubbles = bubbles,
                recentVisibleContext = contextBlocks,
                initialTab = initialTab,
                initialDraftText = draftOverrideText
            )
        }
    }

    // 打开客户语种快捷切换面板
    private fun openQuickLanguageSwitcher() {
        // The chat title falls back to the same default label used for untitled chats in the lock
        // lookup, so lock keys match.
        val scan = scanUnderlyingChatNow(true) ?: latestScan
        if (scan != null) latestScan = scan
        var chatTitle = scan?.chatHeaderTitle ?: ""
        if (chatTitle.isBlank()) chatTitle = "当前会话"
        val defaultLang = resolveCustomerOutgoingLanguage(scan)

        ballController?.setPausedForModalDrawer(true)
        aiDrawerController?.showQuickLanguageSwitcher(chatTitle, defaultLang)
    }

    // 熄屏/锁屏时隐藏一切并停止后台任务
    private fun hideEverythingImmediately() {
        // Called on every gated event and scan while locked or disabled, so each step here must be
        // harmless to repeat.
        shakeDetector?.setListeningActive(false)
        snapshotJob?.cancel()
        singleRefineJob?.cancel()
        cancelPretranslateState()
        aiDrawerController?.dismiss()
        ballController?.setBallVisible(false)
    }

    /**
     * Keeps bubbles whose trimmed text is non-empty and not mostly Chinese. Outgoing bubbles are
     * kept only when translating outgoing bubbles is enabled.
     */
    private fun filterTranslatableBubbles(bubbles: List<DetectedBubble>): List<DetectedBubble> {
        val incomingOnly = !PrefsStore.isTranslateOutgoingBubbles()
        return bubbles.filter { b ->
            val s = b.text.trim()
            s.isNotEmpty() &&
                    !AccessibilityNodeScanner.isMostlyChinese(s) &&
                    !(b.isOutgoing && incomingOnly)
        }
    }

    /**
     * Lowercases first. Any package containing "launcher" matches, plus a fixed list of
     * home-screen, system UI and security packages. A match hides the ball.
     */
    private fun isLauncherOrSystemPkg(pkg: String): Boolean {
        val p = pkg.lowercase()
        return p == "com.android.systemui" ||
                p.contains("launcher", ignoreCase = false) ||
                p == "com.miui.home" ||
                p == "com.huawei.android.launcher" ||
                p == "com.oppo.launcher" ||
                p == "com.bbk.launcher2" ||
                p == "com.sec.android.app.launcher" ||
                p == "com.miui.securitycenter"
    }

    /**
     * "好。。" and "ok.." trigger it. "好。。。", "ok..." and the two-character "。。" do not. Mixed
     * endings such as "。." never match.
     */
    private fun hasDoublePeriodQuickTrigger(text: String): Boolean {
        return text.length >= 3 && !text.endsWith("。。。") && !text.endsWith("...") &&
                (text.endsWith("。。") || text.endsWith(".."))
    }

    /**
     * 切换定格译本：已定格则关闭，否则把当前外语气泡的中文译文定格在屏幕上。
     */
    private fun toggleZeroDriftStaticFreeze(maybeScan: ViewportScanResult?, isShakeTrigger: Boolean, shakeTip: String = "") {
        // Acts as a toggle: an existing freeze is closed. Otherwise translated text is frozen over
        // every translatable bubble, with cache hits filled at once and misses completed by a
        // background job.
        val controller = ballController ?: return
        val canvas = controller.getSnapshotCanvas() ?: return

        if (canvas.mode == SnapshotOverlayView.RenderMode.STATIC_FREEZE) {
            staticFreezeFillJob?.cancel()
            canvas.clearStaticFreeze()
            controller.setStaticFreezeShowing(false)
            controller.dismissStealthHelperNow()
            controller.showFeedbackToast(
                if (isShakeTrigger) "摇一摇：已关闭译文看原句" else "已关闭译文看原句",
                "#38BDF8", 1100L
            )
            return
        }

        val scan = maybeScan ?: scanUnderlyingChatNow(true)
        latestScan = scan

        val translatableBubbles = filterTranslatableBubbles(scan?.bubbles.orEmpty())
        if (translatableBubbles.isEmpty()) {
            controller.showFeedbackToast("当前屏幕未检出外语消息", "#64748B", 1200L)
            return
        }

        val metrics = resources.displayMetrics
        val screenHeightPx = realScreenSize().second
        val hasInputBox = scan?.activeInputNode != null || scan?.activeInputBounds != null
        val toolbarBottomPx = scan?.toolbarBottomPx ?: 0
        val topBoundaryPx = (toolbarBottomPx + (2f * metrics.density).toInt())
            .coerceAtLeast((64f * metrics.density).toInt())

        // Without an input box more space is kept at the bottom. At density 2.75 on a 2400 px
        // screen: 2400 − 242 = 2158, minus 11 for the 4 dp margin gives 2147.
        val bottomBoundaryFallbackDp = if (hasInputBox) 66 else 88
        val anchorBottomEdge = scan?.activeInputBounds?.top
            ?: (screenHeightPx - (bottomBoundaryFallbackDp * metrics.density).toInt())
        val bottomBoundaryPx = (anchorBottomEdge - (4f * metrics.density).toInt())
            .coerceAtLeast((48f * metrics.density).toInt() + topBoundaryPx)

        val targetLang = PrefsStore.getReadingLang()
        val cleanedSourceTexts = mutableListOf<String>()
        val itemsList = translatableBubbles.map { bubble ->
            val cleanText = bubble.text.replace("\r\n", "\n").trim()
            val cached = FreeTranslateEngine.resolveInstantOrValidCached(cleanText, targetLang)
            if (cached != null && !cached.translatedText.isBlank()) {
                SnapshotTranslatedItem(
                    bubble = bubble,
                    translatedText = cached.translatedText,
                    detectedLang = cached.detectedLang,
                    isLoading = false,
                    isPremiumRefined = cached.engineUsed == "ai_refined" || cached.translatedText.startsWith("✦")
                )
            } else {
                cleanedSourceTexts.add(cleanText)
                SnapshotTranslatedItem(bubble = bubble, translatedText = "翻译中...", isLoading = true)
            }
        }

        // The timestamp is set before the freeze is drawn, so window and scroll events caused by
        // drawing fall inside the 480 ms and 320 ms grace windows.
        staticFreezeShownAtMs = System.currentTimeMillis()
        val cleanedTitle = scan?.chatHeaderTitle?.trim()
        staticFreezeChatIdentity = "$activeAppPackage|${cleanedTitle ?: ""}|$hasInputBox"

        canvas.showStaticFreezePassthrough(itemsList, topBoundaryPx, bottomBoundaryPx)
        controller.setStaticFreezeShowing(true)

        if (isShakeTrigger) {
            controller.revealStealthHelperAfterShake()
        }

        controller.showFeedbackToast(
            if (isShakeTrigger) "摇一摇：已定格全屏中文（滑动即散）$shakeTip" else "已定格全屏中文（滑动屏幕自动散开）",
            "#10B981", 1250L
        )

        // 补齐未命中缓存的译文
        val textList = cleanedSourceTexts.distinct()
        if (textList.isNotEmpty()) {
            // A newer freeze cancels the previous fill job, so only the latest texts are written
            // into the canvas.
            staticFreezeFillJob?.cancel()
            staticFreezeFillJob = serviceScope.launch {
                ZeroDriftStaticFreezeTask(textList, targetLang, translatableBubbles, canvas).run()
            }
        }
    }

    /**
     * Priority: close an open snapshot or card, polish the Chinese draft or the original behind an
     * injected translation, otherwise take a full snapshot.
     */
    private fun handleAiRefineOrDraftPolishTriggered() {
        if (!ensureEntitledOrPromptLogin()) return
        val controller = ballController ?: return
        val canvas = controller.getSnapshotCanvas() ?: return

        // 快照或单卡显示中：关闭
        if (canvas.mode == SnapshotOverlayView.RenderMode.FULL_SNAPSHOT || canvas.mode == SnapshotOverlayView.RenderMode.SINGLE_PINNED) {
            controller.dismissInteractiveOverlayOnly()
            scheduleBackgroundInspection(40L)
            return
        }

        val scan = scanUnderlyingChatNow(true) ?: latestScan
        if (scan != null) latestScan = scan
        val activeDraft = scan?.activeInputDraft?.trim().orEmpty()

        val runBackCondition = !lastOriginalChineseDraft.isBlank() &&
                !lastInjectedForeignText.isBlank() && activeDraft == lastInjectedForeignText

        val chineseToPolish = when {
            // A Chinese draft in the field comes before the undo backup, so an edited field is
            // polished as it stands.
            !activeDraft.isBlank() && AccessibilityNodeScanner.containsChinese(activeDraft) -> activeDraft
            runBackCondition -> lastOriginalChineseDraft
            else -> ""
        }

        // 没有中文草稿：改为全屏快照翻译
        if (chineseToPolish.isBlank()) {
            handleSingleTapFullSnapshot(scan)
            return
        }

        val target = resolveCustomerOutgoingLanguage(scan)
        if (target.equals("zh-CN", ignoreCase = true)) {
            controller.showFeedbackToast("华人会话：无需译为外语", "#64748B", 1300L)
            return
        }

        applyAiPolishToInputDraft(chineseToPolish, target, scan)
    }

    /**
     * Success requires an input node and a successful set-text action. Otherwise the untrimmed
     * text is copied to the clipboard. Only a successful write records the injected text for undo.
     */
    internal fun injectForeignTextIntoUnderlyingChat(foreignText: String, originalChineseDraft: String?) {
        val root = findUnderlyingApplicationWindow(true) ?: run {
            copyAndToastFallback(foreignText)
            return
        }
        val (rootNode, pkg) = root
        val metrics = resources.displayMetrics
        val scan = AccessibilityNodeScanner.scanChatViewport(
            rootNode, pkg, realScreenSize().first, realScreenSize().second, metrics.density
        )
        val editNode = scan?.activeInputNode ?: findFirstEditableNode(rootNode)
        val trimmedForeign = foreignText.trim()

        // 找到输入框且写入成功才算注入成功，否则复制到剪贴板兜底
        val injected = if (editNode != null) {
            val args = Bundle().apply {
                putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, trimmedForeign)
            }
            val ok = editNode.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
            // lastInjectedForeignText stores the trimmed text, matching the trimmed draft that
            // scans compare against.
            if (ok) {
                lastInjectedForeignText = trimmedForeign
                // 光标移至末尾
                val selArgs = Bundle().apply {
                    putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, trimmedForeign.length)
                    putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, trimmedForeign.length)
                }
                try { editNode.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, selArgs) } catch (_: Throwable) {}
            }
            ok
        } else false

        if (injected) {
            cancelPretranslateState()
            // A blank or null original leaves any earlier backup unchanged while the injected text
            // is replaced. The orb shows undo only when a new original is supplied.
            if (!originalChineseDraft.isNullOrBlank()) {
                lastOriginalChineseDraft = originalChineseDraft
                ballController?.setOrbMode(FloatingBallOverlayController.OrbVisualMode.UNDO_AVAILABLE)
            } else {
                ballController?.setOrbMode(FloatingBallOverlayController.OrbVisualMode.IDLE)
            }
            scheduleBackgroundInspection(80L)
        } else {
            copyAndToastFallback(foreignText)
        }
    }

    /**
     * 无法写入输入框时，把译文复制到剪贴板并提示用户粘贴。
     */
    private fun copyAndToastFallback(foreignText: String) {
        // The clip label is fixed. The toast appears even if the clipboard service is unavailable.
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard?.setPrimaryClip(ClipData.newPlainText("星帆译", foreignText))
        Toast.makeText(this, "已复制译文，长按粘贴即可", Toast.LENGTH_LONG).show()
    }

    /**
     * Looks in three places in turn: the active or focused application window, then any
     * application window, then rootInActiveWindow. Each candidate must have a non-blank package
     * that is not an IME and, when excludeOwn is set, not this app.
     */
    private fun findUnderlyingApplicationWindow(excludeOwn: Boolean): Pair<AccessibilityNodeInfo, String>? {
        fun wantPkg(pkg: String): Boolean {
            if (pkg.isBlank()) return false
            if (isLikelyImeOrTransientSystemPkg(pkg)) return false
            if (excludeOwn && pkg == packageName) return false
            return true
        }

        // Reading windows can throw, for example while the service is disconnecting. That case is
        // treated as no windows.
        val wins = runCatching { windows }.getOrNull().orEmpty()
        val activeAppWin = wins.firstOrNull { window ->
            if (window.type != AccessibilityWindowInfo.TYPE_APPLICATION) return@firstOrNull false
            if (!window.isActive && !window.isFocused) return@firstOrNull false
            val root = window.root ?: return@firstOrNull false
            wantPkg(root.packageName?.toString().orEmpty())
        }
        if (activeAppWin != null) {
            val root = activeAppWin.root
            // The root is fetched again here. If it has become null since the check, the search
            // continues with the next stage.
            if (root != null) return root to root.packageName.toString()
        }

        for (w in wins) {
            if (w.type != AccessibilityWindowInfo.TYPE_APPLICATION) continue
            val r = w.root ?: continue
            val pkg = r.packageName?.toString().orEmpty()
            if (wantPkg(pkg)) return r to pkg
        }

        val root = runCatching { rootInActiveWindow }.getOrNull() ?: return null
        val pkg = root.packageName?.toString().orEmpty()
        if (wantPkg(pkg)) return root to pkg
        return null
    }

    /**
     * Lowercased substring checks against known IME package fragments. Matches are treated as
     * transient: they never count as the underlying app and only get a shorter lock.
     */
    private fun isLikelyImeOrTransientSystemPkg(pkg: String): Boolean {
        val p = pkg.lowercase()
        return p.contains("inputmethod", ignoreCase = false) ||
                p.contains("iflytek", ignoreCase = false) ||
                p.contains("sohu.inputmethod", ignoreCase = false) ||
                p.contains("sogou", ignoreCase = false) ||
                p.contains("baidu.input", ignoreCase = false) ||
                p.contains("google.android.inputmethod", ignoreCase = false) ||
                p.contains("tencent.wetype", ignoreCase = false) ||
                p.contains("touchpal", ignoreCase = false) ||
                p.contains("swiftkey", ignoreCase = false)
    }

    /**
     * A non-interactive screen counts first. A missing PowerManager skips that check, and a
     * missing KeyguardManager counts as unlocked.
     */
    private fun isDeviceLockedOrScreenOff(): Boolean {
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (pm != null && !pm.isInteractive) return true
        val km = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        return km != null && km.isKeyguardLocked
    }

    // 未登录或 VIP 失效时提示并打开主界面对应页
    private fun ensureEntitledOrPromptLogin(): Boolean {
        // Logged-out users are sent to tab 0 of the main activity. Users without VIP are sent to
        // tab 3, with a separate message when the device seat limit is reached.
        if (!PrefsStore.isLoggedIn()) {
            Toast.makeText(this, "请先登录星帆账号（登录即激活 30 天免费试用）", Toast.LENGTH_LONG).show()
            val open = Intent(this@QipaoAccessibilityService, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("open_tab", 0)
            }
            startActivity(open)
            return false
        }
        val vipEntitlement = PrefsStore.getVipEntitlement()
        if (!vipEntitlement.isVipActive) {
            val vipMsg = if (vipEntitlement.seatConflict) {
                "当前账号已达 ${vipEntitlement.seatLimit} 台设备上限，请迁移授权至本机或升级多机版"
            } else {
                "30 天免费试用已结束，请开通正式 VIP 继续使用"
            }
            Toast.makeText(this, vipMsg, Toast.LENGTH_LONG).show()
            val open = Intent(this@QipaoAccessibilityService, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("open_tab", 3)
            }
            startActivity(open)
            return false
        }
        return true
    }

    // 按需创建抽屉与浮球控制器，并确保浮层已挂载
    private fun ensureControllersReady() {
        // Needs overlay permission. Each controller is built once and kept until onDestroy.
        // Attaching the overlays runs on every call, including every background scan.
        if (!Settings.canDrawOverlays(this)) return

        if (aiDrawerController == null) {
            aiDrawerController = HalfScreenAiDrawerController(
                this,
                windowManager,
                serviceScope,
                { foreignText, originalChineseDraft ->
                    injectForeignTextIntoUnderlyingChat(foreignText, originalChineseDraft)
                },
                { _, lockedLang ->
                    cancelPretranslateState()
                    if (lockedLang != null && !lockedLang.isBlank()) {
                        ballController?.updateLanguageBadge(lockedLang, true)
                        retranslateExistingInputToNewLanguage(lockedLang)
                        val langTitle = SupportedLanguages.findByCode(lockedLang).pureZhTitle
                        ballController?.showFeedbackToast("已为当前客户锁定：$langTitle", "#F59E0B", 1300L)
                    } else {
                        ballController?.showFeedbackToast("已恢复自动跟随对话切换语言", "#10B981", 1300L)
                        scheduleBackgroundInspection(60L)
                    }
                },
                {
                    ballController?.setPausedForModalDrawer(false)
                    scheduleBackgroundInspection(80L)
                }
            )
        }

        if (ballController == null) {
            ballController = FloatingBallOverlayController(
                this,
                windowManager,
                { resolveShortSwipeHint() },
                { handleEdgeShortSwipeInward() },
                { handleEdgeShortSwipeInward() },
                { x, y -> handleMagnifierDragMove(x, y) },
                { x, y -> handleMagnifierRelease(x, y) },
                {
                    // Clearing the hover key makes the next magnifier hover tick again even on the
                    // same bubble.
                    lastHoveredBubbleKey = ""
                    ballController?.dismissInteractiveOverlayOnly()
                    scheduleBackgroundInspection(50L)
                },
                { if (ensureEntitledOrPromptLogin()) openQuickLanguageSwitcher() },
                { if (ensureEntitledOrPromptLogin()) openHalfScreenAiDrawer(1, null) },
                { handleAiRefineOrDraftPolishTriggered() },
                { handleUnderlyingChatTouched() }
            )
        }

        ballController?.ensureOverlaysAttached(
            {
                snapshotJob?.cancel()
                scheduleBackgroundInspection(60L)
            },
            { draftText -> if (ensureEntitledOrPromptLogin()) openHalfScreenAiDrawer(1, draftText) },
            { if (ensureEntitledOrPromptLogin()) triggerBatchAiRefineOnSnapshot() },
            { bubble -> if (ensureEntitledOrPromptLogin()) triggerSingleBubbleAiRefine(bubble) }
        )
    }

    // 短滑水滴提示的文案与颜色
    private fun resolveShortSwipeHint(): Pair<String, Int> {
        // Follows the same priority as the short-swipe handler, so the hint matches what the swipe
        // will do. It reads latestScan instead of scanning, which keeps it cheap during a drag.
        val scan = latestScan
        val activeDraft = scan?.activeInputDraft?.trim().orEmpty()

        if (!lastOriginalChineseDraft.isBlank() && !lastInjectedForeignText.isBlank() && activeDraft == lastInjectedForeignText) {
            return "↩ 撤回中文" to Color.parseColor("#F59E0B")
        }
        if (!activeDraft.isBlank() && AccessibilityNodeScanner.containsChinese(activeDraft)) {
            val target = resolveCustomerOutgoingLanguage(scan)
            if (target.equals("zh-CN", ignoreCase = true)) {
                return "中文会话直发" to Color.parseColor("#64748B")
            }
            val label = "译为${SupportedLanguages.findByCode(target).pureZhTitle}"
            return label to Color.parseColor("#10B981")
        }
        if (PrefsStore.getReadingTriggerMode() == ReadingTriggerMode.STATIC_FREEZE_ZERO_DRIFT) {
            if (ballController?.getSnapshotCanvas()?.mode == SnapshotOverlayView.RenderMode.STATIC_FREEZE) {
                return "看原句" to Color.parseColor("#38BDF8")
            }
            return "定格译本屏" to Color.parseColor("#10B981")
        }
        if (userTemporarilyHidLiveReading) {
            return "显中文译文" to Color.parseColor("#10B981")
        }
        return "隐译文看原句" to Color.parseColor("#38BDF8")
    }

    /**
     * Priority: close the drawer, close a snapshot or card, undo an injected translation,
     * translate the Chinese draft, then toggle the freeze or the live layer.
     */
    private fun handleShakeGestureTriggered() {
        if (!PrefsStore.isShakeToTranslateEnabled()) return
        if (!ensureEntitledOrPromptLogin()) return
        val controller = ballController ?: return
        val canvas = controller.getSnapshotCanvas() ?: return

        controller.triggerShakeConfirmHaptic()

        // 首次摇动附带力度设置提示
        val shakeTip = if (!PrefsStore.hasShownFirstShakeTip()) {
            PrefsStore.markFirstShakeTipShown()
            "（可在设置调力度）"
        } else ""

        if (aiDrawerController?.isShowing() == true) {
            aiDrawerController?.dismiss()
            return
        }

        if (canvas.mode == SnapshotOverlayView.RenderMode.SINGLE_PINNED ||
            canvas.mode == SnapshotOverlayView.RenderMode.FULL_SNAPSHOT
        ) {
            controller.dismissInteractiveOverlayOnly()
            // The toast is skipped when incoming auto-translation is on, presumably because
            // translations return straight away.
            if (!PrefsStore.isAutoTranslateIncoming()) {
                controller.showFeedbackToast("摇一摇：已关闭全屏译文$shakeTip", "#38BDF8", 1300L)
            }
            scheduleBackgroundInspection(40L)
            return
        }

        val scan = scanUnderlyingChatNow(true) ?: latestScan
        if (scan != null) latestScan = scan

        val activeDraft = scan?.activeInputDraft?.trim().orEmpty()

        // 输入框仍是刚写入的译文：撤回中文
        if (!lastOriginalChineseDraft.isBlank() && !lastInjectedForeignText.isBlank() &&
            activeDraft == lastInjectedForeignText
        ) {
            restorePreviousChineseDraft(true)
            return
        }

        // 输入框是中文草稿：翻译
        if (!activeDraft.isBlank() && AccessibilityNodeScanner.containsChinese(activeDraft)) {
            val targetAi = resolveCustomerOutgoingLanguage(scan)
            if (targetAi.equals("zh-CN", ignoreCase = true)) {
                controller.showFeedbackToast("华人会话：可直接发中文", "#64748B", 1350L)
                return
            }
            applySpecificChineseDraftToInput(activeDraft, targetAi, isShakeTrigger = true)
            return
        }

        if (PrefsStore.getReadingTriggerMode() == ReadingTriggerMode.STATIC_FREEZE_ZERO_DRIFT) {
            toggleZeroDriftStaticFreeze(scan, true, shakeTip)
            return
        }

        // 实时译文显示中：隐藏
        if (canvas.isActivelyRenderingTranslations) {
            if (canvas.mode == SnapshotOverlayView.RenderMode.STATIC_FREEZE) {
                staticFreezeFillJob?.cancel()
                canvas.clearStaticFreeze()
                controller.setStaticFreezeShowing(false)
            }
            userTemporarilyHidLiveReading = true
            ballController?.setLiveReadingTemporarilyHidden(true)
            canvas.clearLivePassthrough()
            ballController?.setOutsideTouchWatchEnabled(false)
            controller.dismissStealthHelperNow()
            controller.notifyTranslationVisibilityChanged()
            controller.showFeedbackToast("摇一摇：已隐藏全屏译文（再摇恢复）$shakeTip", "#38BDF8", 1350L)
            return
        }

        userTemporarilyHidLiveReading = false
        ballController?.setLiveReadingTemporarilyHidden(false)
        prevAutoCoordsSignature = ""
        controller.revealStealthHelperAfterShake()
        // Both reveal branches toggle the freeze. With an input box present, both locks are
        // cleared first so the next live scan can draw without waiting.
        if (scan?.activeInputNode == null && scan?.activeInputBounds == null) {
            toggleZeroDriftStaticFreeze(scan, true, shakeTip)
            return
        }
        windowTransitionLockUntilMs = 0L
        scrollSettleLockUntilMs = 0L
        toggleZeroDriftStaticFreeze(scan, true, shakeTip)
    }

    /**
     * Mirrors the shake handler without drawer dismissal or haptics. In live mode it also switches
     * between hidden and frozen translations.
     */
    private fun handleEdgeShortSwipeInward() {
        if (!ensureEntitledOrPromptLogin()) return
        val controller = ballController ?: return
        val canvas = controller.getSnapshotCanvas() ?: return

        if (canvas.mode == SnapshotOverlayView.RenderMode.SINGLE_PINNED ||
            canvas.mode == SnapshotOverlayView.RenderMode.FULL_SNAPSHOT
        ) {
            controller.dismissInteractiveOverlayOnly()
            scheduleBackgroundInspection(40L)
            return
        }

        val scan = scanUnderlyingChatNow(true) ?: latestScan
        if (scan != null) latestScan = scan
        val activeDraft = scan?.activeInputDraft?.trim().orEmpty()

        // 输入框仍是刚写入的译文：撤回中文
        val runBackCondition = !lastOriginalChineseDraft.isBlank() &&
                !lastInjectedForeignText.isBlank() && activeDraft == lastInjectedForeignText

        if (runBackCondition) {
            restorePreviousChineseDraft(false)
            return
        }

        if (!activeDraft.isBlank() && AccessibilityNodeScanner.containsChinese(activeDraft)) {
            val target = resolveCustomerOutgoingLanguage(scan)
            if (target.equals("zh-CN", ignoreCase = true)) {
                controller.showFeedbackToast("华人会话：可直接发中文（点语种可改）", "#64748B", 1450L)
                return
            }
            applySpecificChineseDraftToInput(activeDraft, target)
            return
        }

        val isAutoMode = PrefsStore.getReadingTriggerMode() == ReadingTriggerMode.STATIC_FREEZE_ZERO_DRIFT
        if (isAutoMode) {
            toggleZeroDriftStaticFreeze(scan, isShakeTrigger = false)
            return
        }

        // 译文显示中则隐藏看原文，否则恢复译文
        if (canvas.isActivelyRenderingTranslations) {
            if (canvas.mode == SnapshotOverlayView.RenderMode.STATIC_FREEZE) {
                staticFreezeFillJob?.cancel()
                canvas.clearStaticFreeze()
                controller.setStaticFreezeShowing(false)
            }
            userTemporarilyHidLiveReading = true
            ballController?.setLiveReadingTemporarilyHidden(true)
            canvas.clearLivePassthrough()
            ballController?.setOutsideTouchWatchEnabled(false)
            controller.notifyTranslationVisibilityChanged()
            controller.showFeedbackToast("已切换看外语原文（再点「译本屏」恢复中文）", "#38BDF8", 1250L)
        } else {
            userTemporarilyHidLiveReading = false
            ballController?.setLiveReadingTemporarilyHidden(false)
            windowTransitionLockUntilMs = 0L
            scrollSettleLockUntilMs = 0L
            toggleZeroDriftStaticFreeze(scan, false)
        }
    }

    /**
     * Fast path: a matching pre-translation is injected at once without the guard flag. Otherwise
     * the flag is set, the pending pre-translate is awaited and checked again, and only then is
     * the AI polish called.
     */
    internal fun applySpecificChineseDraftToInput(chineseText: String, targetLang: String, isShakeTrigger: Boolean = false) {
        if (isApplyingTranslation) return
        if (chineseText.isBlank()) return

        val targetName = SupportedLanguages.findByCode(targetLang).pureZhTitle
        val shownMsg = if (isShakeTrigger) "摇一摇：已译为$targetName（再摇撤回中文）" else "已译为$targetName（再点可撤回中文）"

        // 已有匹配的预翻译结果：直接写入
        if (chineseText == pretranslatedZhKey && targetLang == pretranslatedTargetLang && !pretranslatedForeignResult.isBlank()) {
            pretranslateJob?.cancel()
            injectForeignTextIntoUnderlyingChat(pretranslatedForeignResult, chineseText)
            if (isShakeTrigger) ballController?.revealStealthHelperAfterShake()
            ballController?.showFeedbackToast(shownMsg, "#10B981", 1350L)
            return
        }

        isApplyingTranslation = true
        val pendingPretranslate = pretranslateJob
        serviceScope.launch {
            // Waits for the in-flight pre-translation instead of cancelling it, so a result that
            // arrives soon avoids a second network call.
            pendingPretranslate?.join()
            if (chineseText == pretranslatedZhKey && targetLang == pretranslatedTargetLang && !pretranslatedForeignResult.isBlank()) {
                isApplyingTranslation = false
                injectForeignTextIntoUnderlyingChat(pretranslatedForeignResult, chineseText)
                if (isShakeTrigger) ballController?.revealStealthHelperAfterShake()
                ballController?.showFeedbackToast(shownMsg, "#10B981", 1350L)
                return@launch
            }
            val ctx = AccessibilityNodeScanner.extractRecentChatContext(
                latestScan?.bubbles.orEmpty()
            )
            QipaoApiClient.polishOutgoingDraft(this@QipaoAccessibilityService, chineseText, targetLang, ctx)
                .onSuccess { tuning ->
                    isApplyingTranslation = false
                    injectForeignTextIntoUnderlyingChat(tuning.foreignDraft, chineseText)
                    if (isShakeTrigger) ballController?.revealStealthHelperAfterShake()
                    ballController?.showFeedbackToast(shownMsg, "#10B981", 1350L)
                }
                .onFailure {
                    isApplyingTranslation = false
                    Toast.makeText(this@QipaoAccessibilityService, "AI 翻译繁忙，请稍后重试", Toast.LENGTH_SHORT).show()
                }
        }
    }

    /**
     * Fresh scan using the real screen size. Returns null when no suitable window is found or the
     * scanner finds no chat.
     */
    internal fun scanUnderlyingChatNow(excludeOwn: Boolean): ViewportScanResult? {
        val root = findUnderlyingApplicationWindow(excludeOwn) ?: return null
        val (node, pkg) = root
        val (screenWidth, screenHeight) = realScreenSize()
        return AccessibilityNodeScanner.scanChatViewport(node, pkg, screenWidth, screenHeight, resources.displayMetrics.density)
    }

    private fun resolveCustomerOutgoingLanguage(scan: ViewportScanResult?): String = run {
        // Without a scan, English is the default outgoing language.
        if (scan == null) return@run "en"
        SmartLanguageDetector.resolveActiveChatLanguage(scan.chatHeaderTitle, scan.bubbles)
    }

    /**
     * Depth-first, pre-order. Layout and ViewGroup nodes are never returned themselves, but their
     * children are searched. The first visible editable or EditText-class node wins.
     */
    private fun findFirstEditableNode(node: AccessibilityNodeInfo?): AccessibilityNodeInfo? {
        if (node == null) return null
        val cls = node.className?.toString().orEmpty()
        val isLayout = cls.contains("Layout", ignoreCase = true) || cls.contains("ViewGroup", ignoreCase = true)

        if (!isLayout && (node.isEditable || cls.contains("EditText", ignoreCase = true)) && node.isVisibleToUser) return node

        for (i in 0 until node.childCount) {
            val result = findFirstEditableNode(node.getChild(i))
            if (result != null) return result
        }
        return null
    }

    // QA：直接改写底层输入框文本
    private fun setUnderlyingDraftForQa(text: String) {
        // Writes the text straight into the field, with no undo bookkeeping. The scan 50 ms later
        // picks it up like typed text.
        val root = findUnderlyingApplicationWindow(true) ?: return
        val (rootNode, pkg) = root
        val metrics = resources.displayMetrics
        val scan = AccessibilityNodeScanner.scanChatViewport(
            rootNode, pkg, realScreenSize().first, realScreenSize().second, metrics.density
        )
        val editNode = scan?.activeInputNode ?: findFirstEditableNode(rootNode) ?: return

        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
        }
        editNode.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
        scheduleBackgroundInspection(50L)
    }

    /**
     * 取消预翻译与自动暂停计时
     */
    private fun cancelPretranslateState() {
        // Cancels only in-flight work. A finished pretranslated result stays available for the
        // fast path in applySpecificChineseDraftToInput.
        pretranslatingSourceZh = ""
        scheduledAutoPauseZh = ""
        pretranslateJob?.cancel()
        autoPauseTimerJob?.cancel()
    }

    /**
     * 放大镜拖动：悬停到输入框或气泡时显示预览
     */
    private fun handleMagnifierDragMove(rawX: Float, rawY: Float) {
        // Unlike release, missing login or VIP returns silently here, so a drag never opens the
        // main activity.
        if (!PrefsStore.isLoggedIn() || !PrefsStore.getVipEntitlement().isVipActive) return
        val controller = ballController ?: return
        val canvas = controller.getSnapshotCanvas() ?: return
        val metrics = resources.displayMetrics

        // 节流：45ms 内只移动十字准星
        val now = System.currentTimeMillis()
        // At most one full lookup every 45 ms, or about 22 per second. Moves in between only
        // reposition the crosshair.
        if (now - lastMagnifierLookupAt < 45L) {
            canvas.moveMagnifierCrosshairOnly(rawX, rawY)
            return
        }
        lastMagnifierLookupAt = now

        val root = findUnderlyingApplicationWindow(true) ?: return
        val (rootNode, pkg) = root
        val (screenWidth, screenHeight) = realScreenSize()
        // latestScan is reused while it belongs to the same package. Otherwise a new scan replaces
        // it.
        val scan = latestScan?.takeIf { it.packageName == pkg } ?: AccessibilityNodeScanner.scanChatViewport(
            rootNode, pkg, screenWidth, screenHeight, metrics.density
        )?.also { latestScan = it }

        val xInt = rawX.toInt()
        val yInt = rawY.toInt()

        val activeInputBounds = scan?.activeInputBounds
        if (activeInputBounds != null && activeInputBounds.contains(xInt, yInt) && !scan?.activeInputDraft.isNullOrBlank()) {
            val outgoingLang = resolveCustomerOutgoingLanguage(scan)
            val langTitle = SupportedLanguages.findByCode(outgoingLang).pureZhTitle
            // The input box uses a fixed key, so hovering it ticks once when entered and not on
            // every move inside it.
            if (lastHoveredBubbleKey != "__INPUT_BOX__") {
                lastHoveredBubbleKey = "__INPUT_BOX__"
                controller.triggerSubtleTickHaptic()
            }
            canvas.updateMagnifierDrag(
                rawX, rawY, activeInputBounds, true,
                "✦ 松手即 AI 商务精翻润色为${langTitle}", null
            )
            return
        }

        val bestBubble = scan?.let {
            // Bubbles within 22 dp of the point are matched. Without a scan match, any text node
            // under the point is used.
            AccessibilityNodeScanner.findBubbleNearPoint(it.bubbles, xInt, yInt, (22f * metrics.density).toInt())
        } ?: AccessibilityNodeScanner.findAnyTextNodeAtPoint(rootNode, pkg, xInt, yInt, metrics.density)

        if (bestBubble == null) {
            lastHoveredBubbleKey = ""
            canvas.updateMagnifierDrag(rawX, rawY, null, false, "", null)
            return
        }

        if (bestBubble.key != lastHoveredBubbleKey) {
            lastHoveredBubbleKey = bestBubble.key
            controller.triggerSubtleTickHaptic()
        }

        val targetReading = PrefsStore.getReadingLang()
        // The lookup uses the trimmed text, while the background translation below sends the
        // untrimmed bubble text.
        val instantCache = TranslationCacheDb.getInstance().get(bestBubble.text.trim(), targetReading)
        if (instantCache != null) {
            canvas.updateMagnifierDrag(
                rawX, rawY, bestBubble.bounds, false, "",
                SnapshotTranslatedItem(
                    bubble = bestBubble,
                    translatedText = instantCache.translatedText,
                    detectedLang = instantCache.detectedLang,
                    isLoading = false,
                    isPremiumRefined = instantCache.engineUsed == "ai_refined"
                )
            )
            return
        }

        val loadingItem = SnapshotTranslatedItem(bubble = bestBubble, translatedText = "初译预览加载中...", isLoading = true)
        canvas.updateMagnifierDrag(rawX, rawY, bestBubble.bounds, false, "", loadingItem)

        val targetKey = bestBubble.key
        magnifierTransJob?.cancel()
        magnifierTransJob = serviceScope.launch {
            runCatching { FreeTranslateEngine.translateAndPersist(bestBubble.text, targetReading) }
                .onSuccess { outcome ->
                    if (!outcome.translatedText.isNullOrEmpty() && lastHoveredBubbleKey == targetKey) {
                        canvas.updateMagnifierDrag(
                            rawX, rawY, bestBubble.bounds, false, "",
                            SnapshotTranslatedItem(bestBubble, outcome.translatedText, outcome.detectedLang, false, outcome.engineUsed == "ai_refined")
                        )
                    }
                }
        }
    }

    /**
     * 放大镜松手：在输入框上则润色草稿，在气泡上则做单句 AI 精翻
     */
    private fun handleMagnifierRelease(rawX: Float, rawY: Float) {
        // Without entitlement the overlay closes and the login or VIP prompt opens. A release
        // always clears the hover key before acting.
        val entitled = ensureEntitledOrPromptLogin()
        val controller = ballController
        if (!entitled) {
            controller?.dismissInteractiveOverlayOnly()
            return
        }
        if (controller == null) return

        val metrics = resources.displayMetrics
        lastHoveredBubbleKey = ""

        val root = findUnderlyingApplicationWindow(true) ?: run {
            controller.dismissInteractiveOverlayOnly()
            return
        }
        val (rootNode, pkg) = root
        val (screenWidth, screenHeight) = realScreenSize()
        val scan = AccessibilityNodeScanner.scanChatViewport(
            rootNode, pkg, screenWidth, screenHeight, metrics.density
        )
        latestScan = scan

        val xInt = rawX.toInt()
        val yInt = rawY.toInt()

        val activeInputBounds = scan?.activeInputBounds
        if (activeInputBounds != null && activeInputBounds.contains(xInt, yInt) && !scan?.activeInputDraft.isNullOrBlank()) {
            controller.dismissInteractiveOverlayOnly()
            var targetDraft = scan!!.activeInputDraft.trim()
            val activeLang = resolveCustomerOutgoingLanguage(scan)

            // If the field still holds the translation this service injected, the polish uses the
            // original Chinese instead.
            if (!AccessibilityNodeScanner.containsChinese(targetDraft) && !lastOriginalChineseDraft.isBlank() &&
                targetDraft == lastInjectedForeignText) {
                targetDraft = lastOriginalChineseDraft
            }

            // Releasing on the input box in a Chinese chat only closes the overlay.
            if (!activeLang.equals("zh-CN", ignoreCase = true) && !targetDraft.isBlank()) {
                applyAiPolishToInputDraft(targetDraft, activeLang, scan)
            }
            return
        }

        val targetBubble = scan?.let {
            // Release uses a wider 26 dp radius than the 22 dp used for hovering, so a
            // slightly-off release still finds the bubble.
            AccessibilityNodeScanner.findBubbleNearPoint(it.bubbles, xInt, yInt, (26f * metrics.density).toInt())
        } ?: AccessibilityNodeScanner.findAnyTextNodeAtPoint(rootNode, pkg, xInt, yInt, metrics.density)

        if (targetBubble == null) {
            controller.dismissInteractiveOverlayOnly()
            scheduleBackgroundInspection(50L)
            return
        }

        triggerSingleBubbleAiRefine(targetBubble)
    }

    /**
     * 输入中文草稿时：后台预翻译，并在自动暂停模式下安排停顿后自动写入译文
     */
    private fun driveSilentBackgroundPretranslate(currentZhDraft: String, targetLang: String) {
        // A Chinese target drops all pre-translation. Trailing pinyin cancels only the auto-pause
        // timer and skips this round.
        if (targetLang.equals("zh-CN", ignoreCase = true)) {
            cancelPretranslateState()
            return
        }

        // 行尾还有未上屏的拼音：暂不处理
        if (TRAILING_UNCOMMITTED_PINYIN_RE.containsMatchIn(currentZhDraft)) {
            autoPauseTimerJob?.cancel()
            scheduledAutoPauseZh = ""
            return
        }

        if (PrefsStore.getOutgoingTriggerMode() == OutgoingTriggerMode.AUTO_PAUSE) {
            // 以逗号等未完句标点结尾时不安排自动写入
            if (UNFINISHED_CLAUSE_TAIL_RE.containsMatchIn(currentZhDraft)) {
                autoPauseTimerJob?.cancel()
                scheduledAutoPauseZh = ""
            } else {
                // The timer restarts only when the draft changed or the previous timer ended.
                // Repeated scans of the same draft do not postpone the auto-write.
                val isSameText = (currentZhDraft == scheduledAutoPauseZh)
                val isTimerRunning = autoPauseTimerJob?.isActive == true
                if (!isSameText || !isTimerRunning) {
                    scheduledAutoPauseZh = currentZhDraft
                    val dynamicPauseMs = PrefsStore.getAutoPauseDelayMs()
                    autoPauseTimerJob?.cancel()
                    autoPauseTimerJob = serviceScope.launch {
                        DriveSilentBackgroundPretranslateDelayTask(dynamicPauseMs, this@QipaoAccessibilityService, currentZhDraft, targetLang)()
                    }
                }
            }
        } else {
            autoPauseTimerJob?.cancel()
            scheduledAutoPauseZh = ""
        }

        // Stops early when a result for this draft and language is ready or a job for the same
        // draft is already running. Only a new draft restarts the job.
        val targetReady = (currentZhDraft == pretranslatedZhKey && targetLang == pretranslatedTargetLang && !pretranslatedForeignResult.isBlank())
        if (targetReady) return
        if (currentZhDraft == pretranslatingSourceZh && pretranslateJob?.isActive == true) return

        pretranslatingSourceZh = currentZhDraft
        pretranslateJob?.cancel()
        pretranslateJob = serviceScope.launch {
            // Debounced pretranslation through the free engine, which spends no AI quota.
            DriveSilentBackgroundPretranslateTranslateTask(currentZhDraft, targetLang, this@QipaoAccessibilityService)()
        }
    }
}
