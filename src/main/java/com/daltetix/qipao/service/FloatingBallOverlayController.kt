/*
 * Builds and manages a set of overlay windows drawn over other apps: a full-screen snapshot
 * canvas, a top capsule bar, a thin edge gesture strip, a side floating orb, and a 1×1 sentinel
 * that watches for touches elsewhere. ensureOverlaysAttached creates each window once, preferring
 * the accessibility overlay type. syncHandleLayoutFromPrefs then uses PrefsStore's control style,
 * masterVisible and pausedByModalDrawer to decide which single handle is shown and where. Touches
 * on the orb, capsule and strip are sorted into taps, long presses, moves or magnifier drags and
 * forwarded to the constructor callbacks with clamped screen coordinates. orbMode, the language
 * fields and the fold and chat flags feed refreshTopCapsuleLabels and the orb drawing, while a
 * main-thread handler runs delayed hide and fade tasks that destroyAll cancels.
 */
package com.daltetix.qipao.service

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import com.daltetix.qipao.model.DetectedBubble
import com.daltetix.qipao.model.OverlayControlStyle
import com.daltetix.qipao.model.SupportedLanguages
import com.daltetix.qipao.storage.PrefsStore
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * The callbacks are invoked from view touch listeners and handler tasks, so they run on the main
 * thread. The coordinates given to onMagnifierDragging and onMagnifierReleased are raw screen
 * pixels already clamped away from the screen edges. The last two callbacks default to no-ops.
 */
class FloatingBallOverlayController(
    private val context: Context,
    private val windowManager: WindowManager,
    private val shortSwipeHintProvider: () -> Pair<String, Int>,
    private val onEdgeShortSwipeInward: () -> Unit,
    private val onTapSideMagnifierOrb: () -> Unit,
    private val onMagnifierDragging: (Float, Float) -> Unit,
    private val onMagnifierReleased: (Float, Float) -> Unit,
    private val onMagnifierCancelledToEdgeMove: () -> Unit,
    private val onOpenLanguagePicker: () -> Unit,
    private val onOpenAiReplyHelper: () -> Unit,
    private val onTriggerAiRefineAction: () -> Unit = {}, // 触发 AI 精翻
    private val onUnderlyingScreenTouched: () -> Unit = {} // 点到下层屏幕时回调
) {
    // Shared visual state for the orb glyph, the edge strip glow and the capsule labels. It
    // changes only through setOrbMode, and clearSnapshotAndRestoreBall and
    // dismissInteractiveOverlayOnly reset only SNAPSHOT_ACTIVE back to IDLE. While SNAPSHOT_ACTIVE
    // holds, the orb refuses crosshair drags and the capsule is hidden.
    enum class OrbVisualMode {
        IDLE,           // 阅读待译
        TYPING_CHINESE, // 正在输入中文
        UNDO_AVAILABLE, // 可撤回中文
        SNAPSHOT_ACTIVE // 精翻快照显示中
    }

    // Full-screen canvas window, attached with MATCH_PARENT in both directions and not touchable
    // at first; snapshotParams is the same object that updateSnapshotTouchability later mutates
    // and re-applies.
    private var snapshotView: SnapshotOverlayView? = null
    private var snapshotParams: WindowManager.LayoutParams? = null
    private var snapshotAttached = false
    // Cached touchability that lets updateSnapshotTouchability skip a window update when nothing
    // changed.
    private var snapshotIsTouchableNow = false
    // True when the snapshot canvas went in as TYPE_ACCESSIBILITY_OVERLAY; in that case its alpha
    // stays 1.0 even when not touchable, otherwise it drops to 0.78.
    private var usingTrustedA11yOverlay = false

    // A 1×1 window with FLAG_WATCH_OUTSIDE_TOUCH; it reports touches only while
    // setOutsideTouchWatchEnabled keeps it VISIBLE.
    private var outsideSentinelView: View? = null
    private var outsideSentinelAttached = false

    // orbWrap is the window root that WindowManager moves, and orbCanvasView is its only child
    // that draws the glyph. Each *Attached flag becomes true only after WindowManager.addView
    // succeeded, and it gates every later updateViewLayout or removeView on that window.
    private var orbWrap: FrameLayout? = null
    private var orbCanvasView: VectorMagnifierOrbView? = null
    private var orbParams: WindowManager.LayoutParams? = null
    private var orbAttached = false

    private var edgeStripView: EdgeWaterDropGestureView? = null
    private var edgeStripParams: WindowManager.LayoutParams? = null
    private var edgeStripAttached = false

    private var topCapsuleRoot: android.widget.LinearLayout? = null
    private var topCapsuleParams: WindowManager.LayoutParams? = null
    private var topCapsuleAttached = false
    // Wall-clock time of the last ACTION_DOWN on the orb, capsule or strip; the sentinel ignores
    // outside touches that come within 130 ms of it.
    private var lastOwnControlTouchMs = 0L

    // masterVisible and pausedByModalDrawer combine into visibleNow in syncHandleLayoutFromPrefs;
    // unless masterVisible is true and pausedByModalDrawer is false, no handle is shown.
    private var pausedByModalDrawer = false
    private var masterVisible = false
    // Matters only in PURE_SHAKE_STEALTH style, where the capsule is shown while this is true;
    // hideStealthCapsuleRunnable clears it.
    private var stealthCapsuleRevealedNow = false
    private var staticFreezeShowingNow = false
    private var liveReadingHiddenNow = false
    // A y in pixels from updateTopCapsuleAnchorY; -1 means none, and syncHandleLayoutFromPrefs
    // then falls back to 86 dp.
    private var suggestedTopAnchorY: Int = -1

    // 是否处于活跃聊天界面
    private var inActiveChatContext: Boolean = true
    // 胶囊迷你折叠状态
    private var capsuleMiniFolded = false
    // Whether the send language is locked; it adds a prefix to the language label and changes its
    // color.
    private var currentLangLocked = false

    // The capsule children are kept here so refreshTopCapsuleLabels can restyle and show or hide
    // them without searching the view tree. They are assigned while the views are built, before
    // the attach result is known, but refreshTopCapsuleLabels returns early while topCapsuleRoot
    // is still null.
    private var topCapsuleDot: View? = null
    private var topCapsuleActionTv: TextView? = null
    private var topCapsuleDivRefine: View? = null
    private var topCapsuleRefineTv: TextView? = null
    private var topCapsuleDiv1: View? = null
    private var topCapsuleLangTv: TextView? = null
    private var topCapsuleDiv2: View? = null
    private var topCapsuleAiTv: TextView? = null
    private var topCapsuleDivFold: View? = null
    private var topCapsuleFoldTv: TextView? = null

    // density drives dp() and dpF() for every size and offset; scaledDensity drives sp() for the
    // orb glyph text.
    private val density = context.resources.displayMetrics.density
    private val scaledDensity = context.resources.displayMetrics.scaledDensity
    // All delayed work (stealth hide, idle fade, the sentinel's check) is posted here, so
    // destroyAll can drop all of it with a single removeCallbacksAndMessages(null).
    private val mainHandler = Handler(Looper.getMainLooper())
    private val hideStealthCapsuleRunnable = Runnable { hideStealthCapsuleNow() }

    // These defaults hold until updateLanguageBadge is first called. A currentLangCode of "zh-CN"
    // switches the capsule to its direct-send labels.
    private var currentCnLangName: String = "英语"
    private var currentShortLang: String = "英语"
    private var currentLangCode: String = "en"

    private var orbMode: OrbVisualMode = OrbVisualMode.IDLE

    // All sizes are in dp and are turned into pixels with dp() where they are used.
    companion object {
        private const val ORB_SIZE_DP = 44       // 悬浮球尺寸
        private const val ORB_EDGE_GAP_DP = 5    // 悬浮球与屏边的间距
        private const val EDGE_STRIP_WIDTH_DP = 14
        private const val EDGE_STRIP_HEIGHT_DP = 104
        private const val TOP_CAPSULE_HEIGHT_DP = 32
    }

    // Posted 3.6 s after scheduleOrbIdleFade; wakeUpOrbOpacity removes it.
    private val idleOrbFadeRunnable = Runnable { applyIdleOrbFade() }

    // 构建悬浮窗布局参数，窗口类型由调用方指定
    private fun buildLayoutParams(
        w: Int, h: Int, baseFlags: Int, align: Int, x: Int, y: Int, targetType: Int, partialAlpha: Float
    ): WindowManager.LayoutParams {
        // x and y are offsets from the gravity corner, so for a TOP|END window x counts from the
        // right edge. TRANSLUCENT lets transparent parts of the view show the app beneath.
        // SHORT_EDGES lets the window reach into a display cutout on the short edges instead of
        // being pushed clear of it.
        return WindowManager.LayoutParams(
            w,
            h,
            targetType,
            baseFlags,
            android.graphics.PixelFormat.TRANSLUCENT
        ).apply {
            gravity = align
            this.x = x
            this.y = y
            alpha = partialAlpha
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }

    // 无障碍服务下优先使用无障碍悬浮层，失败时退回普通应用悬浮窗
    private fun attachWindowWithTrustedPreference(
        view: View, wPx: Int, hPx: Int, baseFlags: Int, xPx: Int, yPx: Int, align: Int = Gravity.TOP or Gravity.START, trustedPriority: Boolean = false
    ): Pair<WindowManager.LayoutParams?, Boolean> {
        // Only an AccessibilityService may add TYPE_ACCESSIBILITY_OVERLAY windows, so other
        // contexts skip straight to the fallback. A failing addView is swallowed by runCatching
        // and also falls through to the fallback.
        if (context is android.accessibilityservice.AccessibilityService) {
            val trustedParams = buildLayoutParams(wPx, hPx, baseFlags, align, xPx, yPx, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, 1.0f)
            val trustedAttached = runCatching {
                windowManager.addView(view, trustedParams)
            }.isSuccess

            if (trustedAttached) return Pair(trustedParams, true)
        }

        // The fallback uses TYPE_APPLICATION_OVERLAY. Only the snapshot canvas passes
        // trustedPriority, and it gets alpha 0.78 here. That keeps it under the 0.8 opacity limit
        // that Android 12 and later apply to untrusted overlays, so touches can still pass through
        // to the app below while the canvas is not touchable.
        val fallbackParams = buildLayoutParams(
            wPx, hPx, baseFlags, align, xPx, yPx,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            if (trustedPriority) 0.78f else 1.0f
        )

        // Returns (null, false) when both attempts fail. Callers then leave their attached flag
        // false, so the next ensureOverlaysAttached tries again.
        return runCatching {
            windowManager.addView(view, fallbackParams)
        }.map { Pair(fallbackParams, false) }.getOrElse { Pair(null, false) }
    }

    // Acts only in classic orb style and outside SNAPSHOT_ACTIVE. It fades the orb to
    // overlayIdleAlpha over 260 ms, then parks the window partly off screen. Example: docked left,
    // x becomes -8 dp, so 8 of the 44 dp lie outside; docked right, x becomes realW - 36 dp, which
    // again leaves 8 dp beyond the edge.
    private fun applyIdleOrbFade() {
        val style = PrefsStore.overlayControlStyle; val targetOpacity = PrefsStore.overlayIdleAlpha
        if (orbMode != OrbVisualMode.SNAPSHOT_ACTIVE && style == OverlayControlStyle.CLASSIC_FLOATING_ORB) {
            orbWrap?.animate()?.alpha(targetOpacity)?.setDuration(260L)?.start()
            // The alpha animation above starts even without params or attachment; the position
            // shift below needs params, the wrapper and orbAttached.
            val p = orbParams ?: return
            val w = orbWrap ?: return
            if (!orbAttached) return
            val (realW, _) = realScreenSize()

            // 空闲时悬浮球部分退到屏幕外
            p.x = if (PrefsStore.ballDockRight) realW - 36.dp() else -8.dp()
            runCatching { windowManager.updateViewLayout(w, p) }
        }
    }

    // The canvas is never focusable, so the keyboard stays with the app beneath. When it is not
    // touchable, FLAG_NOT_TOUCHABLE makes this full-screen window pass every touch through.
    private fun baseSnapshotFlags(isTouchable: Boolean): Int {
        var f = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        f = f or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        if (!isTouchable) f = f or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        return f
    }

    // One touch handler per capsule segment: the anchor receives the touches, but the whole root
    // window moves. dragMode 0 means no drag yet (a tap), 1 moves the capsule, and 2 is a
    // magnifier drag, allowed only when draggable. The var locals are captured by the listener
    // lambda, so each anchor keeps its own gesture state across events.
    private fun bindTopCapsuleGesture(
        anchor: View,
        root: View,
        params: WindowManager.LayoutParams,
        draggable: Boolean,
        onTapAction: () -> Unit
    ) {
        var downX = 0f
        var downY = 0f
        var startX = 0
        var startY = 0
        // Movement under 10 dp is ignored. The magnifier point sits 38 dp below the finger.
        val touchSlop = 10f.dpF()
        val aimOffset = 38f.dpF()
        var dragMode = 0 // 0 none, 1 move capsule, 2 drag refine

        anchor.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                // Stores the raw down point and the window origin. Later moves are measured
                // against these totals rather than per-event deltas, so rounding does not build
                // up.
                MotionEvent.ACTION_DOWN -> {
                    markOwnControlTouchedNow()
                    downX = event.rawX
                    downY = event.rawY
                    startX = params.x
                    startY = params.y
                    dragMode = 0
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val moveTotalX = event.rawX - downX
                    val moveTotalY = event.rawY - downY
                    val (w, h) = realScreenSize()
                    // The mode is chosen once per gesture, after the slop is passed. A drag more
                    // than 18 dp downward and mostly vertical (dy > 0.9·|dx|) on a draggable
                    // segment becomes a magnifier drag; anything else moves the capsule. Example:
                    // dx = 5 dp and dy = 25 dp gives 25 > 18 and 25 > 4.5, so mode 2.
                    if (dragMode == 0 && (abs(moveTotalX) > touchSlop || abs(moveTotalY) > touchSlop)) {
                        dragMode = if (draggable && moveTotalY > 18f.dpF() && moveTotalY > abs(moveTotalX) * 0.9f) 2 else 1
                        if (dragMode == 2) triggerSubtleTickHaptic()
                    }
                    if (dragMode == 1) {
                        // 折叠态下按折叠宽度估算胶囊宽度
                        val realCapsuleWidth = root.width.takeIf { it > 36.dp() } ?: (if (capsuleMiniFolded) 58.dp() else 242.dp())
                        val maxX = (w - realCapsuleWidth - 8.dp()).coerceAtLeast(8.dp())
                        // moveTotalX is subtracted because the window has END gravity: x is the
                        // distance from the right edge, so a finger moving right shrinks x.
                        // Example: screen 1080 px at density 3 with width 726 px gives maxX = 1080
                        // - 726 - 24 = 330.
                        params.x = (startX - moveTotalX.toInt()).coerceIn(8.dp(), maxX)
                        // y is clamped to 40 dp from the top and screenH - 96 dp from the top, but
                        // that lower bound is never less than 120 dp. The position is saved on
                        // every move so it persists.
                        params.y = (startY + moveTotalY.toInt()).coerceIn(40.dp(), (h - 96.dp()).coerceAtLeast(120.dp()))
                        PrefsStore.setTopCapsuleCustomPos(params.x, params.y)
                        runCatching { windowManager.updateViewLayout(root, params) }
                    } else if (dragMode == 2) {
                        // The reported point stays 10 dp inside the left and right edges and
                        // between 60 dp from the top and 24 dp above the bottom.
                        val safeX = event.rawX.coerceIn(10f.dpF(), w - 10f.dpF())
                        // 取景点位于手指下方
                        val currentFingerY = event.rawY + aimOffset
                        val safeY = currentFingerY.coerceIn(60f.dpF(), h - 24f.dpF())
                        onMagnifierDragging(safeX, safeY)
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // On release of a magnifier drag, a finger that ended less than 20 dp below
                    // its down point (or above it) counts as a cancel. Otherwise the magnifier is
                    // released at the offset point.
                    if (dragMode == 2) {
                        val (w, h) = realScreenSize()
                        val fingerMoveDownDistance = event.rawY - downY
                        if (fingerMoveDownDistance < 20f.dpF()) {
                            onMagnifierCancelledToEdgeMove()
                        } else {
                            val safeX = event.rawX.coerceIn(10f.dpF(), w - 10f.dpF())
                            val currentFingerY = event.rawY + aimOffset
                            val safeY = currentFingerY.coerceIn(60f.dpF(), h - 24f.dpF())
                            onMagnifierReleased(safeX, safeY)
                        }
                    } else if (dragMode == 0 && event.actionMasked == MotionEvent.ACTION_UP) {
                        onTapAction()
                    }
                    dragMode = 0
                    true
                }
                else -> false
            }
        }
    }

    // Run by hideStealthCapsuleRunnable. In stealth style the capsule shows only while
    // stealthCapsuleRevealedNow is true, so the re-sync hides it.
    private fun hideStealthCapsuleNow() {
        if (stealthCapsuleRevealedNow) {
            stealthCapsuleRevealedNow = false; syncHandleLayoutFromPrefs()
        }
    }

    // A narrow strip on the docked side, centered vertically on the saved fraction. Example:
    // screenH 2400 px, fraction 0.5 and stripH 312 px (104 dp at density 3) give targetY 1044,
    // which is then clamped between 216 and 2400 - 312 - 450 = 1638.
    private fun createAndAttachEdgeGestureStrip() {
        val (screenW, screenH) = realScreenSize()
        val dockRight = PrefsStore.ballDockRight
        val stripW = EDGE_STRIP_WIDTH_DP.dp()
        val stripH = EDGE_STRIP_HEIGHT_DP.dp()

        val centerFraction = PrefsStore.edgeZoneCenterYFraction
        val targetY = (screenH * centerFraction).toInt() - stripH / 2
        val x = if (dockRight) screenW - stripW else 0
        val y = targetY.coerceIn(72.dp(), screenH - stripH - 150.dp())

        // The strip draws no wave itself; the wave goes to the snapshot canvas, and nothing
        // happens if the canvas is not attached. Drag and release points are clamped to 36 dp from
        // the top, unlike the capsule's 60 dp.
        val view = EdgeWaterDropGestureView(
            context,
            shortSwipeHintProvider,
            { x, y, fromRight, hint, color -> snapshotView?.updateWaterDropWave(x, y, fromRight, hint, color) },
            { onEdgeShortSwipeInward() },
            { rx, ry ->
                val (w, h) = realScreenSize()
                onMagnifierDragging(rx.coerceIn(10f.dpF(), w - 10f.dpF()), ry.coerceIn(36f.dpF(), h - 24f.dpF()))
            },
            { rx, ry ->
                val (w, h) = realScreenSize()
                onMagnifierReleased(rx.coerceIn(10f.dpF(), w - 10f.dpF()), ry.coerceIn(36f.dpF(), h - 24f.dpF()))
            },
            { onMagnifierCancelledToEdgeMove() },
            { onOpenAiReplyHelper() },
            { onOpenLanguagePicker() },
            { triggerSubtleTickHaptic(); onTriggerAiRefineAction() },
            { markOwnControlTouchedNow() }
        )
        view.setDockRight(dockRight)
        view.setSubtleGlowEnabled(PrefsStore.isEdgeSubtleGlowVisible)
        // Starts GONE; syncHandleLayoutFromPrefs shows it only in SIDE_NO_SWIPE_BAR style.
        view.visibility = View.GONE

        // FLAG_NOT_FOCUSABLE also makes the window behave as not touch-modal, so touches outside
        // the small strip go to the windows behind it.
        val (attachedParams, _) = attachWindowWithTrustedPreference(
            view, stripW, stripH,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            x, y
        ); if (attachedParams != null) {
            edgeStripView = view; edgeStripParams = attachedParams; edgeStripAttached = true
        }
    }

    // A transparent 1×1 window at the top-left corner whose only job is to receive ACTION_OUTSIDE
    // for touches anywhere else. The listener always returns false, and because of
    // FLAG_NOT_TOUCH_MODAL those touches still reach the app below.
    private fun createAndAttachOutsideTouchSentinel() {
        val view = View(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            visibility = View.GONE
            setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_OUTSIDE) {
                    // A touch on the orb, capsule or strip is also outside this window. The 18 ms
                    // wait lets that control's ACTION_DOWN stamp lastOwnControlTouchMs before the
                    // 130 ms check runs.
                    mainHandler.postDelayed({
                        val recentOwnerTouch = System.currentTimeMillis() - lastOwnControlTouchMs <= 130L
                        if (!recentOwnerTouch) {
                            // 刚触摸过自身控件时不算点到下层屏幕
                            onUnderlyingScreenTouched.invoke()
                        }
                    }, 18L)
                }
                false
            }
        }; val (p, _) = attachWindowWithTrustedPreference(
            view, 1, 1,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 0, 0
        ); if (p != null) {
            outsideSentinelView = view; outsideSentinelAttached = true
        }
    }

    // The fully visible docked x, 5 dp from the chosen edge. Example: a 1080 px screen at density
    // 3 gives 1080 - 147 = 933 when docked right and 15 when docked left.
    private fun orbDockedX(screenW: Int, dockRight: Boolean): Int {
        return if (dockRight) screenW - (ORB_SIZE_DP + ORB_EDGE_GAP_DP).dp() else ORB_EDGE_GAP_DP.dp()
    }

    // A 44 dp orb window with its gesture handling: a short tap, a long press of at least 280 ms,
    // a move along the edge, or a crosshair drag that drives the magnifier. A move or drag snaps
    // the orb back to an edge when it ends.
    private fun createAndAttachSideMagnifierOrb() {
        val (screenW, screenH) = realScreenSize()
        val wrapWidth = ORB_SIZE_DP.dp(); val wrapHeight = ORB_SIZE_DP.dp()
        val wrapper = FrameLayout(context).apply { visibility = View.GONE }
        val view = VectorMagnifierOrbView(context); orbCanvasView = view; wrapper.addView(view, FrameLayout.LayoutParams(wrapWidth, wrapHeight))

        val dockRight = PrefsStore.ballDockRight
        // 按保存的停靠边和纵向比例确定初始位置
        val initialX = orbDockedX(screenW, dockRight)
        // The stored fraction is turned back into pixels and clamped between 80 dp from the top
        // and 160 dp above the bottom.
        val initialY = (screenH * PrefsStore.orbSideYFraction).toInt().coerceIn(80.dp(), screenH - 160.dp())

        var downX = 0f
        var downY = 0f
        var startX = 0
        var startY = 0
        val touchSlop = 10f.dpF()
        val aimOffset = 48f.dpF() // 取景点位于手指上方的距离
        var dragMode = 0
        var downTime = 0L

        wrapper.setOnTouchListener { _, event ->
            val p = orbParams ?: return@setOnTouchListener false
            when (event.actionMasked) {
                // Every press first restores the full docked position and opacity, undoing the
                // idle fade. startX is read after that restore, so a drag starts from the docked
                // x.
                MotionEvent.ACTION_DOWN -> {
                    markOwnControlTouchedNow()
                    restoreOrbFullEdgePosition()
                    wakeUpOrbOpacity()
                    downX = event.rawX; downY = event.rawY
                    downTime = System.currentTimeMillis()
                    startX = p.x; startY = p.y; dragMode = 0
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val moveTotalX = event.rawX - downX
                    val moveTotalY = event.rawY - downY
                    val (w, h) = realScreenSize()
                    // Once the 10 dp slop is passed, a sideways move of more than 18 dp toward the
                    // center starts a crosshair drag. A clearly vertical move (|dy| > 1.3·|dx|)
                    // slides the orb along the edge, and anything else is also a crosshair drag.
                    // In SNAPSHOT_ACTIVE the crosshair is never chosen, so ambiguous moves stay 0
                    // and end as a tap or long press. Example: docked left, dx = 12 dp and dy = 4
                    // dp: not inward, not vertical, so mode 2.
                    if (dragMode == 0 && (abs(moveTotalX) > touchSlop || abs(moveTotalY) > touchSlop)) {
                        val isInwardSwipe = if (PrefsStore.ballDockRight) moveTotalX < -18f.dpF() else moveTotalX > 18f.dpF()
                        dragMode = if (isInwardSwipe && orbMode != OrbVisualMode.SNAPSHOT_ACTIVE) {
                            view.setDraggingCrosshair(true); view.invalidate(); 2
                        } else if (abs(moveTotalY) > abs(moveTotalX) * 1.3f) {
                            1
                        } else {
                            if (orbMode != OrbVisualMode.SNAPSHOT_ACTIVE) { view.setDraggingCrosshair(true); view.invalidate(); 2 } else 0
                        }
                        if (dragMode == 2) triggerSubtleTickHaptic()
                    }

                    // During a vertical move, an inward pull of more than 42 dp switches to a
                    // crosshair drag in the middle of the gesture; otherwise only y changes,
                    // clamped between 64 dp and 120 dp above the bottom.
                    if (dragMode == 1) {
                        if (PrefsStore.ballDockRight) {
                            val isDeepGesture = moveTotalX < -42f.dpF() // 向内横拉足够远时转为取景拖动
                            if (isDeepGesture && orbMode != OrbVisualMode.SNAPSHOT_ACTIVE) {
                                dragMode = 2; view.setDraggingCrosshair(true); view.invalidate()
                                triggerSubtleTickHaptic()
                            } else {
                                p.y = (startY + moveTotalY.toInt()).coerceIn(64.dp(), h - 120.dp())
                                runCatching { windowManager.updateViewLayout(wrapper, p) }
                            }
                        } else {
                            val isDeepGesture = moveTotalX > 42f.dpF()
                            if (isDeepGesture && orbMode != OrbVisualMode.SNAPSHOT_ACTIVE) {
                                dragMode = 2; view.setDraggingCrosshair(true); view.invalidate()
                                triggerSubtleTickHaptic()
                            } else {
                                p.y = (startY + moveTotalY.toInt()).coerceIn(64.dp(), h - 120.dp())
                                runCatching { windowManager.updateViewLayout(wrapper, p) }
                            }
                        }
                    } else if (dragMode == 2) {
                        // In crosshair mode the orb follows the finger on both axes, staying fully
                        // on screen horizontally and between 36 dp and 72 dp above the bottom
                        // vertically. The magnifier point is reported separately, 48 dp above the
                        // finger.
                        p.x = (startX + moveTotalX.toInt()).coerceIn(0, w - ORB_SIZE_DP.dp())
                        p.y = (startY + moveTotalY.toInt()).coerceIn(36.dp(), h - 72.dp())
                        runCatching { windowManager.updateViewLayout(wrapper, p) }
                        val safeX = event.rawX.coerceIn(10f.dpF(), w - 10f.dpF())
                        val safeY = (event.rawY - aimOffset).coerceIn(36f.dpF(), h - 24f.dpF())
                        onMagnifierDragging(safeX, safeY)
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val (w, h) = realScreenSize()
                    val pressDuration = System.currentTimeMillis() - downTime

                    // Releasing a crosshair drag within 28 dp of the opposite edge switches the
                    // docking side. It saves the new side and y fraction, cancels the magnifier
                    // and animates the orb there. Anywhere else it releases the magnifier and
                    // snaps the orb back to its starting y.
                    if (dragMode == 2) {
                        view.setDraggingCrosshair(false); view.invalidate()
                        val leftEdgeTouchHit = event.rawX <= 28f.dpF()
                        val rightEdgeTouchHit = event.rawX >= w - 28f.dpF()
                        val currentDock = PrefsStore.ballDockRight

                        if ((currentDock && leftEdgeTouchHit) || (!currentDock && rightEdgeTouchHit)) {
                            val targetDockRight = rightEdgeTouchHit
                            PrefsStore.ballDockRight = targetDockRight
                            val safeY = p.y.coerceIn(64.dp(), h - 120.dp())
                            // Stored as a fraction because createAndAttachSideMagnifierOrb
                            // rebuilds y as screenH × fraction. Example: y 1200 px on a 2400 px
                            // screen gives 0.5.
                            PrefsStore.orbSideYFraction = safeY.toFloat() / h.toFloat()
                            onMagnifierCancelledToEdgeMove()
                            snapOrbToEdge(wrapper, p, targetDockRight, safeY)
                        } else {
                            val safeX = event.rawX.coerceIn(10f.dpF(), w - 10f.dpF())
                            val safeY = (event.rawY - aimOffset).coerceIn(36f.dpF(), h - 24f.dpF())
                            // 触发精翻的同时让悬浮球弹回原停靠位置
                            snapOrbToEdge(wrapper, p, currentDock, startY)
                            onMagnifierReleased(safeX, safeY)
                        }
                    } else if (dragMode == 1) {
                        PrefsStore.orbSideYFraction = p.y.toFloat() / h.toFloat()
                        snapOrbToEdge(wrapper, p, PrefsStore.ballDockRight, p.y)
                    } else if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
                        // A press the system cancels is neither a tap nor a long press.
                    } else if (pressDuration >= 280L) {
                        triggerSubtleTickHaptic()
                        onTriggerAiRefineAction()
                    } else {
                        onTapSideMagnifierOrb()
                    }
                    // Every gesture end restarts the idle-fade countdown.
                    scheduleOrbIdleFade()
                    true
                }
                else -> false
            }
        }
        val (p, _) = attachWindowWithTrustedPreference(
            wrapper, wrapWidth, wrapHeight,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            initialX, initialY
        )
        if (p != null) {
            orbWrap = wrapper; orbParams = p; orbAttached = true
        }
    }

    // The capsule row holds an action segment (dot plus label), then the refine, language, AI
    // helper and fold segments, separated by 1 dp dividers. The window uses TOP|END gravity, so x
    // counts from the right edge. The initial 10 dp, 86 dp position is replaced by
    // syncHandleLayoutFromPrefs, and refreshTopCapsuleLabels fills the changing texts and colors.
    private fun createAndAttachTopDynamicCapsule() {
        val wrapper = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(10.dp(), 3.dp(), 10.dp(), 3.dp())
            elevation = 6f.dpF()
            visibility = View.GONE
        }

        val actionLayout = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, 2.dp(), 7.dp(), 2.dp())

        }

        val dotView = View(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(Color.parseColor("#10B981"))
            }
            topCapsuleDot = this
            layoutParams = android.widget.LinearLayout.LayoutParams(6.dp(), 6.dp()).apply { rightMargin = 5.dp() }
        }
        actionLayout.addView(dotView)

        val tvAction = TextView(context).apply {
            isSingleLine = true
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.4f)
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            setTextColor(Color.WHITE)
            topCapsuleActionTv = this
        }
        actionLayout.addView(tvAction)
        wrapper.addView(actionLayout)

        val divRefine = View(context).apply {
            setBackgroundColor(Color.parseColor("#2EFFFFFF"))
            topCapsuleDivRefine = this
            layoutParams = android.widget.LinearLayout.LayoutParams(1.dp(), 13.dp()).apply { rightMargin = 6.dp() }
        }
        wrapper.addView(divRefine)

        val tvRefine = TextView(context).apply {
            text = "✦精翻"
            isSingleLine = true
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.3f)
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            setTextColor(Color.parseColor("#6EE7B7"))
            setPadding(1.dp(), 2.dp(), 6.dp(), 2.dp())
            topCapsuleRefineTv = this
        }
        wrapper.addView(tvRefine)

        val div1 = View(context).apply {
            setBackgroundColor(Color.parseColor("#2EFFFFFF"))
            topCapsuleDiv1 = this
            layoutParams = android.widget.LinearLayout.LayoutParams(1.dp(), 13.dp()).apply { rightMargin = 6.dp() }
        }
        wrapper.addView(div1)

        val tvLang = TextView(context).apply {
            isSingleLine = true
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.3f)
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            setTextColor(Color.parseColor("#A7F3D0"))
            setPadding(1.dp(), 2.dp(), 7.dp(), 2.dp())
            topCapsuleLangTv = this
        }
        wrapper.addView(tvLang)

        val div2 = View(context).apply {
            setBackgroundColor(Color.parseColor("#2EFFFFFF"))
            topCapsuleDiv2 = this
            layoutParams = android.widget.LinearLayout.LayoutParams(1.dp(), 13.dp()).apply { rightMargin = 7.dp() }
        }
        wrapper.addView(div2)

        val tvAi = TextView(context).apply {
            text = "✦帮回"
            isSingleLine = true
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.2f)
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            setTextColor(Color.parseColor("#E9D5FF"))
            setPadding(1.dp(), 2.dp(), 5.dp(), 2.dp())
            topCapsuleAiTv = this
        }
        wrapper.addView(tvAi)

        // 折叠按钮前的分割线，迷你态时一并隐藏
        val divFold = View(context).apply {
            setBackgroundColor(Color.parseColor("#26FFFFFF"))
            topCapsuleDivFold = this
            layoutParams = android.widget.LinearLayout.LayoutParams(1.dp(), 12.dp()).apply { rightMargin = 4.dp() }
        }
        wrapper.addView(divFold)

        // 折叠按钮
        val foldTextView = TextView(context).apply {
            text = "›"
            isSingleLine = true
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            setTextColor(Color.parseColor("#94A3B8"))
            setPadding(2.dp(), 1.dp(), 1.dp(), 1.dp())
            topCapsuleFoldTv = this
        }
        wrapper.addView(foldTextView)

        // Width is WRAP_CONTENT so the window shrinks when segments turn GONE; the height is fixed
        // at 32 dp.
        val (p, _) = attachWindowWithTrustedPreference(
            wrapper, ViewGroup.LayoutParams.WRAP_CONTENT, TOP_CAPSULE_HEIGHT_DP.dp(),
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            10.dp(), 86.dp(), Gravity.TOP or Gravity.END
        ); if (p != null) {
            topCapsuleRoot = wrapper; topCapsuleParams = p; topCapsuleAttached = true; refreshTopCapsuleLabels()
            // Gestures are bound only after attaching because they move the real params object.
            // Only the action and refine segments allow the downward magnifier drag; the rest can
            // only move the capsule or tap.
            bindTopCapsuleGesture(actionLayout, wrapper, p, true) { onCapsuleTapUnfoldOrSwipe() }
            bindTopCapsuleGesture(tvRefine, wrapper, p, true) { triggerCapsuleRefine() }
            bindTopCapsuleGesture(tvLang, wrapper, p, false) { openLanguagePickerFromCapsule() }
            bindTopCapsuleGesture(tvAi, wrapper, p, false) { onCapsuleOpenAiReplyHelper() }
            bindTopCapsuleGesture(foldTextView, wrapper, p, false) { toggleCapsuleMiniFolded() }
        }
    }

    // 胶囊各区域的点击处理
    private fun onCapsuleTapUnfoldOrSwipe() {
        // When the capsule is folded, a tap on the action segment only unfolds it; when it is
        // expanded, the tap acts as the inward short swipe.
        triggerSubtleTickHaptic()
        if (capsuleMiniFolded) { capsuleMiniFolded = false; syncHandleLayoutFromPrefs() }
        else onEdgeShortSwipeInward()
    }
    private fun triggerCapsuleRefine() {
        triggerSubtleTickHaptic(); onTriggerAiRefineAction()
    }
    private fun openLanguagePickerFromCapsule() {
        triggerSubtleTickHaptic(); onOpenLanguagePicker()
    }
    private fun onCapsuleOpenAiReplyHelper() {
        triggerSubtleTickHaptic(); onOpenAiReplyHelper()
    }
    private fun toggleCapsuleMiniFolded() {
        triggerSubtleTickHaptic(); capsuleMiniFolded = !capsuleMiniFolded; syncHandleLayoutFromPrefs()
    }
    // Recomputes every capsule visual from orbMode, the language fields, capsuleMiniFolded and
    // inActiveChatContext. It is called from many setters and on every layout sync, so it must
    // give the same result when run repeatedly.
    private fun refreshTopCapsuleLabels() {
        val root = topCapsuleRoot ?: return; val dot = topCapsuleDot ?: return; val tvAction = topCapsuleActionTv ?: return; val tvLang = topCapsuleLangTv ?: return
        val isZhCn = currentLangCode == "zh-CN"
        // Each row is destructured from an Array<String> through component1 to component4: label,
        // label color, border color, dot color.
        val (actionText, actionColor, borderColor, dotColor) = when (orbMode) {
            OrbVisualMode.TYPING_CHINESE -> if (isZhCn) arrayOf("中文直发", "#E2E8F0", "#475569", "#94A3B8") else arrayOf("点此译$currentShortLang", "#6EE7B7", "#10B981", "#10B981")
            OrbVisualMode.UNDO_AVAILABLE -> arrayOf("↩ 撤回中文", "#FDE68A", "#F59E0B", "#F59E0B")
            OrbVisualMode.SNAPSHOT_ACTIVE -> arrayOf("关闭精翻", "#FFFFFF", "#A78BFA", "#A78BFA")
            OrbVisualMode.IDLE -> {
                // In IDLE the label depends on whether translations are on screen, either a static
                // freeze or the canvas actively rendering; a folded capsule uses its short label
                // in both cases.
                val isShowing = staticFreezeShowingNow || snapshotView?.isActivelyRenderingTranslations() == true
                if (isShowing) arrayOf(if (capsuleMiniFolded) "译 ‹" else "看原文", "#6EE7B7", "#10B981", "#10B981")
                else arrayOf(if (capsuleMiniFolded) "译 ‹" else "译本屏", "#F1F5F9", "#2EFFFFFF", "#38BDF8")
            }
        }
        tvAction.text = actionText; tvAction.setTextColor(Color.parseColor(actionColor))
        // The background is rebuilt on each refresh so its border follows the mode; the stroke
        // width is never under 1 px.
        root.background = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = 16f.dpF(); setColor(Color.parseColor("#F00A0D14")); setStroke(1f.dpF().toInt().coerceAtLeast(1), Color.parseColor(borderColor)) }
        dot.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor(dotColor)) }

        val isInputMode = orbMode == OrbVisualMode.TYPING_CHINESE || orbMode == OrbVisualMode.UNDO_AVAILABLE
        // Input modes force the capsule open, so this refresh can clear capsuleMiniFolded by
        // itself.
        if (isInputMode && capsuleMiniFolded) capsuleMiniFolded = false
        // The refine segment shows only when expanded, in a chat context and outside snapshot
        // mode. In input modes the same segment becomes the AI polish action with another color.
        val showFullWidth = !capsuleMiniFolded && inActiveChatContext && (orbMode != OrbVisualMode.SNAPSHOT_ACTIVE)
        val showAiColorLabel = isInputMode

        topCapsuleDivRefine?.visibility = if (showFullWidth) View.VISIBLE else View.GONE
        topCapsuleRefineTv?.visibility = if (showFullWidth) View.VISIBLE else View.GONE
        topCapsuleRefineTv?.text = if (showAiColorLabel) "✦AI润色" else "✦精翻"
        topCapsuleRefineTv?.setTextColor(Color.parseColor(if (showAiColorLabel) "#C4B5FD" else "#6EE7B7"))

        // The language and AI segments use the exact opposite of the full-width rule, so they
        // appear and disappear together with the refine segment.
        val hiddenRestOfCapsule = capsuleMiniFolded || !inActiveChatContext || orbMode == OrbVisualMode.SNAPSHOT_ACTIVE
        topCapsuleDiv1?.visibility = if (hiddenRestOfCapsule) View.GONE else View.VISIBLE
        topCapsuleLangTv?.visibility = if (hiddenRestOfCapsule) View.GONE else View.VISIBLE
        topCapsuleDiv2?.visibility = if (hiddenRestOfCapsule) View.GONE else View.VISIBLE
        topCapsuleAiTv?.visibility = if (hiddenRestOfCapsule) View.GONE else View.VISIBLE

        // 迷你态或精翻显示中时隐藏折叠按钮及其分割线
        val hideFoldDivider = capsuleMiniFolded || orbMode == OrbVisualMode.SNAPSHOT_ACTIVE
        topCapsuleDivFold?.visibility = if (hideFoldDivider) View.GONE else View.VISIBLE
        topCapsuleFoldTv?.visibility = if (hideFoldDivider) View.GONE else View.VISIBLE

        // zh-CN shows the direct-send label. A locked language gets a prefix and its own color.
        val displayLabel = if (isZhCn) "直发 ▾" else if (currentLangLocked) "锁·$currentShortLang ▾" else "$currentShortLang ▾"
        tvLang.text = displayLabel; tvLang.setTextColor(Color.parseColor(if (currentLangLocked) "#FCD34D" else "#A7F3D0"))
    }

    // 短提示，不遮挡屏幕
    fun showFeedbackToast(tipMessage: String, colorHex: String = "#10B981", durationMillis: Long = 1250L) {
        val snapshotCanvas = snapshotView ?: return
        if (!masterVisible || pausedByModalDrawer) return

        // 胶囊可见且靠近顶部时，把提示放在胶囊正下方
        val dynamicY = topCapsuleRoot?.let { root ->
            topCapsuleParams?.let { p ->
                if (root.visibility == View.VISIBLE && p.y < 200.dp()) {
                    val rh = root.height.takeIf { it > 0 } ?: TOP_CAPSULE_HEIGHT_DP.dp()
                    (p.y + rh + 10.dp()).toFloat()
                } else 0f
            }
        } ?: 0f

        snapshotCanvas.showEphemeralToast(tipMessage, Color.parseColor(colorHex), durationMillis, dynamicY)
    }

    // 切换会话时提示当前发信语种
    fun showChatLanguageSwitchToast(languageCode: String, isExplicitlyLocked: Boolean) {
        val snapshotCanvas = snapshotView ?: return
        if (!masterVisible || pausedByModalDrawer) return
        // Returns early in capsule style. Otherwise the name comes from
        // SupportedLanguages.findByCode, and the tip shows for 1350 ms.
        if (PrefsStore.overlayControlStyle == OverlayControlStyle.TOP_DYNAMIC_CAPSULE) return

        val isZh = (languageCode.equals("zh-CN", ignoreCase = true))
        val langTitle = SupportedLanguages.findByCode(languageCode).pureZhTitle

        if (isZh) {
            snapshotCanvas.showEphemeralToast(
                "华人会话：中文直发不自动翻",
                Color.parseColor("#64748B"),
                1350L
            )
        } else {
            val tipTxt = if (isExplicitlyLocked) "已锁定发信语种：$langTitle" else "当前发信译为：$langTitle"
            snapshotCanvas.showEphemeralToast(
                tipTxt,
                Color.parseColor(if (isExplicitlyLocked) "#F59E0B" else "#10B981"),
                1350L
            )
        }
    }

    // Empties the canvas and returns the orb and strip to idle visuals. Only SNAPSHOT_ACTIVE is
    // reset, so TYPING_CHINESE and UNDO_AVAILABLE survive. The crosshair flag is also cleared in
    // case a drag was cut off, and the re-sync lets the capsule hidden during snapshot mode return.
    fun clearSnapshotAndRestoreBall() {
        snapshotView?.clearAll()
        if (orbMode == OrbVisualMode.SNAPSHOT_ACTIVE) {
            orbMode = OrbVisualMode.IDLE
        }
        orbCanvasView?.setSnapshotCloseMode(false); orbCanvasView?.setDraggingCrosshair(false); orbCanvasView?.invalidate()
        edgeStripView?.setGlowState(EdgeWaterDropGestureView.EdgeGlowState.IDLE_READING)
        syncHandleLayoutFromPrefs()
        if (PrefsStore.overlayControlStyle == OverlayControlStyle.CLASSIC_FLOATING_ORB) {
            scheduleOrbIdleFade()
        }
    }

    // Pending handler tasks are dropped first so no delayed fade or hide runs against removed
    // views. Each flag and reference is cleared so a later ensureOverlaysAttached builds fresh
    // windows.
    fun destroyAll() {
        mainHandler.removeCallbacksAndMessages(null)
        if (topCapsuleAttached) {
            runCatching { windowManager.removeViewImmediate(topCapsuleRoot) }; topCapsuleAttached = false; topCapsuleRoot = null; topCapsuleParams = null
        }
        if (edgeStripAttached) {
            runCatching { windowManager.removeViewImmediate(edgeStripView) }; edgeStripAttached = false; edgeStripView = null; edgeStripParams = null
        }
        if (orbAttached) {
            runCatching { windowManager.removeViewImmediate(orbWrap) }; orbAttached = false; orbWrap = null; orbCanvasView = null
        }
        if (outsideSentinelAttached) {
            runCatching { windowManager.removeViewImmediate(outsideSentinelView) }; outsideSentinelAttached = false; outsideSentinelView = null
        }
        if (snapshotAttached) {
            runCatching { windowManager.removeViewImmediate(snapshotView) }; snapshotAttached = false; snapshotView = null
        }
    }

    // Lets the canvas dismiss its interactive content and resume live rendering if any, then
    // re-syncs so the capsule, hidden during snapshot mode, can return.
    fun dismissInteractiveOverlayOnly() {
        snapshotView?.dismissInteractiveAndResumeLiveIfAny()
        if (orbMode == OrbVisualMode.SNAPSHOT_ACTIVE) {
            orbMode = OrbVisualMode.IDLE
        }
        orbCanvasView?.setSnapshotCloseMode(false); orbCanvasView?.setDraggingCrosshair(false); orbCanvasView?.invalidate()
        syncHandleLayoutFromPrefs()
    }

    // Cancels the pending timer and hides the revealed capsule at once.
    fun dismissStealthHelperNow() {
        mainHandler.removeCallbacks(hideStealthCapsuleRunnable)
        if (stealthCapsuleRevealedNow) {
            stealthCapsuleRevealedNow = false; syncHandleLayoutFromPrefs()
        }
    }

    // Safe to call repeatedly: each window is created only when not yet attached, so repeat calls
    // only retry failures. The canvas comes first so the strip's wave callback and the toasts have
    // a target. The canvas's dismiss and reply callbacks go through dismissOverlaysThen.
    fun ensureOverlaysAttached(
        onSnapshotDismissed: () -> Unit,
        onReplyWithText: (String) -> Unit,
        onBatchRefine: () -> Unit,
        onRefineBubble: (DetectedBubble) -> Unit
    ) {
        if (!snapshotAttached) {
            val canvas = SnapshotOverlayView(
                context,
                { dismissOverlaysThen(onSnapshotDismissed) },
                { text -> dismissOverlaysThen { onReplyWithText(text) } },
                onBatchRefine,
                onRefineBubble,
                { touchable -> updateSnapshotTouchability(touchable) }
            ).apply { visibility = View.GONE }

            // Full screen at 0,0, not touchable, and marked trustedPriority so the fallback gets
            // the lower alpha.
            val (attached, trustedNow) = attachWindowWithTrustedPreference(
                canvas, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, baseSnapshotFlags(false), 0, 0, Gravity.TOP or Gravity.START, trustedPriority = true
            )

            if (attached != null) {
                snapshotView = canvas; snapshotParams = attached; snapshotAttached = true; snapshotIsTouchableNow = false; usingTrustedA11yOverlay = trustedNow
            }
        }

        if (!topCapsuleAttached) { createAndAttachTopDynamicCapsule() }
        if (!edgeStripAttached) { createAndAttachEdgeGestureStrip() }
        if (!orbAttached) { createAndAttachSideMagnifierOrb() }
        if (!outsideSentinelAttached) { createAndAttachOutsideTouchSentinel() }
        syncHandleLayoutFromPrefs()
    }

    fun getCurrentOrbMode(): OrbVisualMode = orbMode
    fun getSnapshotCanvas(): SnapshotOverlayView? = snapshotView
    // Called when translations appear or disappear, so the IDLE label can switch.
    fun notifyTranslationVisibilityChanged() {
        refreshTopCapsuleLabels()
    }

    // Acts only in stealth style. It shows the capsule, turns on outside-touch watching and
    // restarts a 4.6 s hide timer; touches on the controls push it to 4.8 s through
    // markOwnControlTouchedNow.
    fun revealStealthHelperAfterShake(durationMillis: Long = 4600L) {
        if (PrefsStore.overlayControlStyle != OverlayControlStyle.PURE_SHAKE_STEALTH) return
        mainHandler.removeCallbacks(hideStealthCapsuleRunnable); stealthCapsuleRevealedNow = true
        syncHandleLayoutFromPrefs(); setOutsideTouchWatchEnabled(true); mainHandler.postDelayed(hideStealthCapsuleRunnable, durationMillis)
    }

    // Hiding cancels the stealth reveal, the freeze state, outside watching and the snapshot
    // before the re-sync hides every handle.
    fun setBallVisible(masterVisible: Boolean) {
        this.masterVisible = masterVisible
        if (!masterVisible) {
            mainHandler.removeCallbacks(hideStealthCapsuleRunnable); stealthCapsuleRevealedNow = false; staticFreezeShowingNow = false; setOutsideTouchWatchEnabled(false); clearSnapshotAndRestoreBall()
        }
        syncHandleLayoutFromPrefs()
    }

    // Returns at once when nothing changed, avoiding a re-layout.
    fun setInActiveChatContext(isReady: Boolean) {
        if (inActiveChatContext == isReady) return
        inActiveChatContext = isReady
        refreshTopCapsuleLabels()
        syncHandleLayoutFromPrefs()
    }

    // Labels are refreshed even when the value did not change.
    fun setLiveReadingTemporarilyHidden(hidden: Boolean) {
        if (liveReadingHiddenNow != hidden) liveReadingHiddenNow = hidden
        refreshTopCapsuleLabels()
    }

    // The single mode setter updates the orb glyph, the strip glow and the capsule together. In
    // classic orb style, snapshot mode brings the orb fully on screen and opaque with its close
    // glyph; any other mode restarts the idle fade.
    fun setOrbMode(mode: OrbVisualMode) {
        orbMode = mode; orbCanvasView?.setSnapshotCloseMode(mode == OrbVisualMode.SNAPSHOT_ACTIVE); orbCanvasView?.setDraggingCrosshair(false); orbCanvasView?.invalidate()
        edgeStripView?.setGlowState(when (mode) {
            OrbVisualMode.TYPING_CHINESE -> EdgeWaterDropGestureView.EdgeGlowState.READY_CHINESE_DRAFT
            OrbVisualMode.UNDO_AVAILABLE -> EdgeWaterDropGestureView.EdgeGlowState.CAN_UNDO_DRAFT
            else -> EdgeWaterDropGestureView.EdgeGlowState.IDLE_READING
        })
        syncHandleLayoutFromPrefs()
        if (PrefsStore.overlayControlStyle == OverlayControlStyle.CLASSIC_FLOATING_ORB) {
            if (mode == OrbVisualMode.SNAPSHOT_ACTIVE) {
                restoreOrbFullEdgePosition()
                wakeUpOrbOpacity()
            } else {
                scheduleOrbIdleFade()
            }
        }
    }

    // The sentinel is visible only when watching is asked for and the overlays are visible; while
    // GONE it gets no outside events.
    fun setOutsideTouchWatchEnabled(enabled: Boolean) {
        val target = if (enabled && masterVisible && !pausedByModalDrawer) View.VISIBLE else View.GONE
        if (outsideSentinelView?.visibility == target) return;
        outsideSentinelView?.visibility = target
    }

    // Pausing hides the four main views directly and leaves masterVisible alone. Resuming re-syncs
    // the handles and shows the canvas again unless its mode is HIDDEN. The sentinel is not
    // changed here.
    fun setPausedForModalDrawer(paused: Boolean) {
        if (pausedByModalDrawer != paused) {
            pausedByModalDrawer = paused
            if (pausedByModalDrawer) { topCapsuleRoot?.visibility = View.GONE; edgeStripView?.visibility = View.GONE; orbWrap?.visibility = View.GONE; snapshotView?.visibility = View.GONE }
            else {
                syncHandleLayoutFromPrefs(); if (masterVisible && snapshotView?.getMode() != SnapshotOverlayView.RenderMode.HIDDEN) snapshotView?.visibility = View.VISIBLE
            }
        }
    }

    fun setStaticFreezeShowing(showing: Boolean) {
        if (staticFreezeShowingNow != showing) {
            staticFreezeShowingNow = showing; refreshTopCapsuleLabels()
        }
        // Outside watching stays on while a freeze is shown or while incoming auto-translate is
        // enabled.
        setOutsideTouchWatchEnabled(showing || PrefsStore.isAutoTranslateIncoming)
    }

    // The one place that positions and shows the handles, reading the prefs fresh each time. Per
    // style, only the matching handle can show: the capsule for TOP_DYNAMIC_CAPSULE or a revealed
    // stealth capsule, the strip for SIDE_NO_SWIPE_BAR, and the orb for CLASSIC_FLOATING_ORB.
    fun syncHandleLayoutFromPrefs() {
        val style = PrefsStore.overlayControlStyle; val dockRight = PrefsStore.ballDockRight; val targetOpacity = PrefsStore.overlayIdleAlpha
        val (screenW, screenH) = realScreenSize(); val visibleNow = masterVisible && !pausedByModalDrawer

        topCapsuleRoot?.let { root -> topCapsuleParams?.let { p ->
            if (topCapsuleAttached) {
                refreshTopCapsuleLabels()
                root.alpha = targetOpacity
                // 胶囊尚未测量时按折叠/展开宽度估算，避免越界
                val savedX = PrefsStore.topCapsuleCustomX
                val savedY = PrefsStore.topCapsuleCustomY
                val widthWhenExpanded = root.width.takeIf { it > 36.dp() } ?: (if (capsuleMiniFolded) 58.dp() else 242.dp())
                val maxTopX = (screenW - widthWhenExpanded - 8.dp()).coerceAtLeast(8.dp())
                // A negative saved x means none. The default is 8 dp in a chat and 88 dp
                // elsewhere, counted from the right edge.
                val restoredX = if (savedX >= 0) savedX else (if (inActiveChatContext) 8.dp() else 88.dp())
                val safeX = restoredX.coerceIn(8.dp(), maxTopX)

                // Outside a chat y is 46 dp. Inside one, a saved custom y wins, then the suggested
                // anchor, then 86 dp. The result is clamped between 38 dp and the larger of
                // screenH - 96 dp and 120 dp.
                // The anchor keeps updateTopCapsuleAnchorY's limits: 46 dp to 45% of the screen height.
                val baseTargetY = if (!inActiveChatContext) 46.dp() else (if (suggestedTopAnchorY > 0) suggestedTopAnchorY.coerceIn(46.dp(), (screenH * 0.45f).toInt()) else 86.dp())
                val restoredY = if (savedY >= 0 && inActiveChatContext) savedY else baseTargetY
                val safeY = restoredY.coerceIn(38.dp(), (screenH - 96.dp()).coerceAtLeast(120.dp()))
                // A 2 px tolerance skips window updates for rounding jitter.
                if (abs(p.x - safeX) > 2 || abs(p.y - safeY) > 2) { p.x = safeX; p.y = safeY; runCatching { windowManager.updateViewLayout(root, p) } }
                val shouldShow = visibleNow && orbMode != OrbVisualMode.SNAPSHOT_ACTIVE && (style == OverlayControlStyle.TOP_DYNAMIC_CAPSULE || (style == OverlayControlStyle.PURE_SHAKE_STEALTH && stealthCapsuleRevealedNow))
                applyVisibilityIfChanged(root, if (shouldShow) View.VISIBLE else View.GONE)
            }
        }}
        edgeStripView?.let { strip -> edgeStripParams?.let { p ->
            if (edgeStripAttached) {
                strip.alpha = targetOpacity
                val stripH = EDGE_STRIP_HEIGHT_DP.dp(); val centerFraction = PrefsStore.edgeZoneCenterYFraction
                val targetY = (screenH * centerFraction).toInt() - stripH / 2
                val safeX = if (dockRight) screenW - EDGE_STRIP_WIDTH_DP.dp() else 0; val safeY = targetY.coerceIn(72.dp(), screenH - stripH - 150.dp())
                strip.setDockRight(dockRight); strip.setSubtleGlowEnabled(PrefsStore.isEdgeSubtleGlowVisible)
                // x is compared exactly and y with a 2 px tolerance.
                if (p.x != safeX || abs(p.y - safeY) > 2) { p.x = safeX; p.y = safeY; runCatching { windowManager.updateViewLayout(strip, p) } }
                val shouldShow = visibleNow && style == OverlayControlStyle.SIDE_NO_SWIPE_BAR
                applyVisibilityIfChanged(strip, if (shouldShow) View.VISIBLE else View.GONE)
            }
        }}
        orbWrap?.let { wrap -> if (orbAttached) {
            val shouldShow = visibleNow && style == OverlayControlStyle.CLASSIC_FLOATING_ORB
            // Acts only when the orb's visibility changes. On becoming visible it moves to the
            // full docked x, takes the idle alpha and schedules the fade. An orb that stays
            // visible keeps its faded, parked position.
            if (wrap.visibility != (if (shouldShow) View.VISIBLE else View.GONE)) { wrap.visibility = if (shouldShow) View.VISIBLE else View.GONE; if (shouldShow) { restoreOrbFullEdgePosition(); wrap.alpha = targetOpacity; scheduleOrbIdleFade() } }
        }}
    }

    // The parameter is used as a language code. "VIP" is a special case, and every other code is
    // resolved through SupportedLanguages.findByCode.
    fun updateLanguageBadge(languageCode: String, isLocked: Boolean = false) {
        val code = languageCode.trim()
        val option = SupportedLanguages.findByCode(code)
        val langName = if (code == "VIP") "去激活VIP" else option.pureZhTitle
        val shortName = if (code != "VIP") option.cnShort else "VIP"
        currentLangCode = code; currentCnLangName = langName; currentShortLang = shortName; currentLangLocked = isLocked
        refreshTopCapsuleLabels()
    }

    // Ignores values of 0 or less and changes within 3 dp. The anchor is stored before the attach
    // and custom-position checks, so a later sync can still use it. The window moves only when no
    // custom y is saved, clamped between 46 dp and 45% of the screen height (1080 px on a 2400 px
    // screen).
    fun updateTopCapsuleAnchorY(bubbleTopY: Int) {
        if (bubbleTopY <= 0 || abs(suggestedTopAnchorY - bubbleTopY) <= 3.dp()) return
        suggestedTopAnchorY = bubbleTopY; val root = topCapsuleRoot ?: return; val p = topCapsuleParams ?: return
        if (!topCapsuleAttached || PrefsStore.topCapsuleCustomY >= 0) return
        val (_, screenH) = realScreenSize(); val safeLimitLineY = (screenH * 0.45f).toInt()
        val constrainedY = bubbleTopY.coerceIn(46.dp(), safeLimitLineY)
        if (abs(p.y - constrainedY) > 2.dp()) { p.y = constrainedY; runCatching { windowManager.updateViewLayout(root, p) } }
    }

    // While the stealth capsule is revealed, each touch on a control restarts its hide timer at
    // 4.8 s.
    private fun markOwnControlTouchedNow() {
        lastOwnControlTouchMs = System.currentTimeMillis()
        if (stealthCapsuleRevealedNow) { mainHandler.removeCallbacks(hideStealthCapsuleRunnable); mainHandler.postDelayed(hideStealthCapsuleRunnable, 4800L) }
    }

    // Undoes the idle shift that parks the orb partly off screen.
    private fun restoreOrbFullEdgePosition() {
        val p = orbParams ?: return; val wrap = orbWrap ?: return
        if (!orbAttached) return
        val targetX = orbDockedX(realScreenSize().first, PrefsStore.ballDockRight)
        if (p.x != targetX) { p.x = targetX; runCatching { windowManager.updateViewLayout(wrap, p) } }
    }

    // 仅在可见性变化时才设置
    private fun applyVisibilityIfChanged(view: View, newVisibility: Int) {
        if (view.visibility == newVisibility) return
        view.visibility = newVisibility
    }

    // Removes any pending fade before posting, so at most one fade is queued.
    private fun scheduleOrbIdleFade() {
        mainHandler.removeCallbacks(idleOrbFadeRunnable)
        mainHandler.postDelayed(idleOrbFadeRunnable, 3_600L)
    }

    // Cancels the queued fade and any running alpha animation, then shows the orb at full opacity
    // at once.
    private fun wakeUpOrbOpacity() {
        mainHandler.removeCallbacks(idleOrbFadeRunnable)
        orbWrap?.animate()?.cancel(); orbWrap?.alpha = 1.0f
    }

    // Animates x to the docked x and y to the given targetY over 200 ms, slowing at the end and
    // writing into the shared params on each frame. Example: from x 500 to 15, halfway gives 257.
    private fun snapOrbToEdge(wrap: View, p: WindowManager.LayoutParams, dockRight: Boolean, targetY: Int) {
        val (screenW, _) = realScreenSize(); val finalX = orbDockedX(screenW, dockRight)
        val startX = p.x; val startY = p.y
        ValueAnimator.ofFloat(0f, 1f).apply { duration = 200L; interpolator = DecelerateInterpolator(); addUpdateListener { anim ->
            val fraction = anim.animatedValue as Float
            p.x = (startX + (fraction * (finalX - startX))).toInt()
            p.y = (startY + (fraction * (targetY - startY))).toInt()
            if (orbAttached) runCatching { windowManager.updateViewLayout(wrap, p) }
        }; start() }
    }

    // Swaps the touch flags. Alpha is 1.0 when the window is trusted or touchable, otherwise 0.78
    // to match the fallback attach.
    private fun updateSnapshotTouchability(touchable: Boolean) {
        if (snapshotIsTouchableNow == touchable) return
        val view = snapshotView ?: return; val params = snapshotParams ?: return; if (!snapshotAttached) return
        snapshotIsTouchableNow = touchable; params.flags = baseSnapshotFlags(touchable)
        params.alpha = if (usingTrustedA11yOverlay || touchable) 1.0f else 0.78f
        runCatching { windowManager.updateViewLayout(view, params) }
    }

    // Does nothing when the haptic pref is off. It uses VibratorManager on Android 12 and later
    // and the older service otherwise, and any failure is swallowed.
    private fun triggerHaptic(effect: Int) {
        if (!PrefsStore.isHapticFeedbackEnabled) return
        runCatching {
            val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION") context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
            vibrator?.vibrate(VibrationEffect.createPredefined(effect))
        }
    }

    // The interactive overlay is dismissed before the action runs.
    private fun dismissOverlaysThen(action: () -> Unit) { dismissInteractiveOverlayOnly(); action() }
    fun triggerShakeConfirmHaptic() { triggerHaptic(VibrationEffect.EFFECT_CLICK) }
    fun triggerSubtleTickHaptic() { triggerHaptic(VibrationEffect.EFFECT_TICK) }

    // dp() cuts off the fraction: 5 dp at density 2.75 is 13.75, giving 13 px.
    private fun Int.dp(): Int = (this * density).toInt()
    private fun Float.dpF(): Float = (this * density)
    private fun Float.sp(): Float = (this * scaledDensity)
    // The full display size including system bars, which the screen-based overlay coordinates
    // need; Android 11 and later read maximumWindowMetrics.
    private fun realScreenSize(): Pair<Int, Int> {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            val bounds = windowManager.maximumWindowMetrics.bounds
            Pair(bounds.width(), bounds.height())
        } else {
            val metrics = android.util.DisplayMetrics()
            @Suppress("DEPRECATION") windowManager.defaultDisplay.getRealMetrics(metrics)
            Pair(metrics.widthPixels, metrics.heightPixels)
        }
    }

    // Draws a halo ring and a core disk, then one glyph: × in close mode, a small crosshair ring
    // while dragging, or a magnifier with a character. The setters do not redraw, so callers call
    // invalidate.
    inner class VectorMagnifierOrbView(context: Context) : View(context) {
        fun isDraggingCrosshair() = isDraggingCrosshair
        fun isSnapshotCloseMode() = isSnapshotCloseMode
        private var isDraggingCrosshair = false
        private var isSnapshotCloseMode = false

        private val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.parseColor("#F2FFFFFF") }
        private val haloBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1f.dpF(); color = Color.parseColor("#D1DBE6") }
        private val corePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        private val lensStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.7f.dpF(); strokeCap = Paint.Cap.ROUND; color = Color.WHITE }
        private val glyphPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); color = Color.WHITE; textAlign = Paint.Align.CENTER }

        fun setDraggingCrosshair(draggingCrosshair: Boolean) { isDraggingCrosshair = draggingCrosshair }
        fun setSnapshotCloseMode(enabled: Boolean) { isSnapshotCloseMode = enabled }

        override fun onDraw(canvas: Canvas) {
            // The halo radius is half the smaller side minus 1.5 dp, and the core is 3.2 dp
            // smaller. Example: 132 px at density 3 gives a halo of 61.5 px and a core of 51.9 px.
            super.onDraw(canvas); val cx = width / 2f; val cy = height / 2f; val totalGlyphWidth = minOf(width, height) / 2f - 1.5f.dpF(); val coreGlyphRadius = totalGlyphWidth - 3.2f.dpF()
            canvas.drawCircle(cx, cy, totalGlyphWidth, haloPaint); canvas.drawCircle(cx, cy, totalGlyphWidth, haloBorderPaint)
            // Close mode clears the shader and uses a flat color; otherwise a new gradient is
            // built on every draw.
            if (isSnapshotCloseMode) { corePaint.shader = null; corePaint.color = Color.parseColor("#0F172A")
            } else { corePaint.shader = LinearGradient(cx - coreGlyphRadius, cy - coreGlyphRadius, cx + coreGlyphRadius, cy + coreGlyphRadius, Color.parseColor("#10B981"), Color.parseColor("#059669"), Shader.TileMode.CLAMP) }
            canvas.drawCircle(cx, cy, coreGlyphRadius, corePaint)
            // A baseline of cy - (descent + ascent) / 2 centers the glyph's box on cy.
            if (isSnapshotCloseMode) { glyphPaint.textSize = 16.5f.sp(); canvas.drawText("×", cx, cy - (glyphPaint.descent() + glyphPaint.ascent()) / 2f, glyphPaint); return }
            // The crosshair's center dot uses glyphPaint, a filled white paint.
            if (isDraggingCrosshair) { lensStrokePaint.strokeWidth = 1.8f.dpF(); val innerLensRadius = 8.5f.dpF(); canvas.drawCircle(cx, cy, innerLensRadius, lensStrokePaint); canvas.drawCircle(cx, cy, 2.2f.dpF(), glyphPaint); return }
            // The lens sits 1.2 dp up and left of center, leaving room for the handle.
            val lensCenterX = cx - 1.2f.dpF(); val lensCenterY = cy - 1.2f.dpF(); val lensRadius = 9.4f.dpF(); lensStrokePaint.strokeWidth = 1.65f.dpF()
            canvas.drawCircle(lensCenterX, lensCenterY, lensRadius, lensStrokePaint)
            // The handle runs 0.4 dp to 4.6 dp beyond the lens rim at 45°, which points to the
            // lower right because y grows downward.
            val handleAngleRad = Math.toRadians(45.0); val handleStartRad = lensRadius + 0.4f.dpF(); val handleEndRad = lensRadius + 4.6f.dpF()
            val startTipX = handleStartRad * cos(handleAngleRad).toFloat() + lensCenterX; val startTipY = handleStartRad * sin(handleAngleRad).toFloat() + lensCenterY; val endTipX = handleEndRad * cos(handleAngleRad).toFloat() + lensCenterX; val endTipY = handleEndRad * sin(handleAngleRad).toFloat() + lensCenterY
            lensStrokePaint.strokeWidth = 2.3f.dpF(); canvas.drawLine(startTipX, startTipY, endTipX, endTipY, lensStrokePaint)
            glyphPaint.textSize = 10.2f.sp(); canvas.drawText("译", lensCenterX, lensCenterY - (glyphPaint.descent() + glyphPaint.ascent()) / 2f, glyphPaint)
        }
    }
}
