/*
 * Shows a bottom sheet over other apps, added directly to the WindowManager, with three panes: a
 * translated conversation stream with a draft composer, AI-generated reply suggestions, and a
 * searchable language picker that locks a target language per chat. Callers open it with show or
 * showQuickLanguageSwitcher. Each copies the chat name, target language and messages into fields,
 * builds or reuses the window through ensureViewCreated, and draws the pane chosen by currentTab.
 * Every state change writes a field and calls renderActiveTab, which rebuilds the header and the
 * whole body from those fields. Network work runs as coroutines in the supplied scope and
 * re-renders when done, while dismiss removes the window, drops view references and fires
 * onDrawerDismissed.
 */
package com.daltetix.qipao.service

import android.accessibilityservice.AccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.InputType
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.daltetix.qipao.model.AiReplyOption
import com.daltetix.qipao.model.ChatContextTurn
import com.daltetix.qipao.model.DetectedBubble
import com.daltetix.qipao.model.ForeignTradeIntents
import com.daltetix.qipao.model.LanguageOption
import com.daltetix.qipao.model.SupportedLanguages
import com.daltetix.qipao.network.QipaoApiClient
import com.daltetix.qipao.rules.AccessibilityNodeScanner
import com.daltetix.qipao.storage.PrefsStore
import com.daltetix.qipao.ui.MainActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * 底部半屏抽屉面板，通过 WindowManager 悬浮窗显示（在无障碍服务中优先使用 TYPE_ACCESSIBILITY_OVERLAY）。
 *
 * 1. 中文对话流：按收发方向展示气泡译文，可精翻、复制，并提供中文草稿润色与译为外语填入。
 * 2. AI 销冠回复：按意图与语气生成回复建议，可复制或直接填入聊天输入框。
 * 3. 语言面板：支持中文名、拼音首字母、英文名搜索，每行 3 列展示，点击即为当前客户锁定语种。
 */
class HalfScreenAiDrawerController(
    private val context: Context,
    private val windowManager: WindowManager,
    private val scope: CoroutineScope,
    internal val onFillForeignIntoChat: (String, String) -> Unit,
    private val onLanguageLockedChanged: (chatName: String, forcedCode: String?) -> Unit,
    private val onDrawerDismissed: () -> Unit = {}
) {

    // Pixel density, cached once at construction. dp and dpF multiply by it, so dp(16) at density
    // 2.75 yields 44 px.
    private val density = context.resources.displayMetrics.density

    // Root window view. It is set only after WindowManager.addView succeeds and is cleared by
    // dismiss, so a non-null value means the drawer window is on screen.
    private var rootBackdrop: FrameLayout? = null
    // Kept so ensureViewCreated can update the sheet's height in place when the screen height
    // changes while the window is attached.
    private var sheetContainer: LinearLayout? = null
    // Header and tab views are restyled by refreshHeader on every render. They stay null until the
    // first ensureViewCreated.
    private var headerTitleView: TextView? = null
    private var headerSubView: TextView? = null
    private var headerLangBtn: TextView? = null

    private var tabRowContainer: LinearLayout? = null
    private var tab0Btn: TextView? = null
    private var tab1Btn: TextView? = null
    // Only this container is cleared and refilled on each render. The header, the tabs and the
    // window itself stay in place.
    private var bodyContainer: FrameLayout? = null

    // Latest composer EditText, kept only so dismiss can hide the keyboard attached to it.
    private var draftEditRef: EditText? = null
    // Prevents the window from being added twice, and decides whether dismiss removes it and calls
    // onDrawerDismissed.
    private var isAttached = false

    // 0 is the conversation stream, 1 the AI replies and 2 the language picker. renderActiveTab
    // switches on this value, and the header language button toggles between 0 and 2.
    private var currentTab = 0
    private var activeChatTitle = ""
    // Never blank or "auto" once an entry point has run: both fall back to "en", and lockLanguage
    // overwrites it with a catalogue code.
    internal var activeTargetLang = "en"
    internal var activeItems: List<SnapshotTranslatedItem> = emptyList()
    // Conversation turns, passed unchanged to the AI reply request as context.
    internal var activeTurns: List<ChatContextTurn> = emptyList()
    // True only when the drawer was opened through showQuickLanguageSwitcher. It hides the tabs
    // and the language button, and makes a language tap close the drawer instead of returning to
    // the stream.
    private var standaloneLanguageMode = false
    // Survives body rebuilds, so the search box and the list are restored with the same filter.
    // Both entry points reset it to empty.
    internal var langSearchQuery = ""

    // AI request parameters. show does not reset intent or tone, so the last choice carries into
    // the next opening.
    private var selectedIntentId = "smart_context"
    private var selectedTone = "friendly"
    // AI pane state, read by buildAiCopilotView in priority order: loading text first, then
    // aiError, then the option cards. aiJob holds the running request so a newer request or
    // dismiss can cancel it.
    private var aiOptions: List<AiReplyOption> = emptyList()
    private var aiLoading = false
    private var aiError: String? = null
    private var aiJob: Job? = null
    // Extra instruction sent with each AI request. It is taken from the edit box only when the
    // generate button is tapped, so intent or tone taps reuse the last committed value. show
    // prefills it from a draft.
    private var customHintInputText = ""

    // Converts dp to whole pixels by truncation, so 7 dp at density 2.75 (19.25) becomes 19 px.
    private fun dp(value: Int): Int = (value * density).toInt()
    private fun dpF(value: Float): Float = value * density

    // Returns the full physical display height, including system bars. It uses
    // maximumWindowMetrics on Android 11 and later and getRealMetrics below that. The sheet height
    // is taken as a fraction of this value.
    private fun realScreenHeightPx(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            windowManager.maximumWindowMetrics.bounds.height()
        } else {
            val dm = DisplayMetrics()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealMetrics(dm)
            dm.heightPixels
        }
    }

    // Builds a rounded rectangle from "#RRGGBB" colour strings, with an optional border. The
    // border is drawn only when a stroke colour and a positive width are both given, and it is at
    // least 1 px wide, so 0.8 dp at density 1 still draws a 1 px line.
    private fun roundBg(colorHex: String, radiusDp: Float, strokeHex: String? = null, strokeDp: Float = 0f): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.parseColor(colorHex))
            cornerRadius = dpF(radiusDp)
            if (strokeHex != null && strokeDp > 0f) {
                setStroke(max(1, (strokeDp * density).toInt()), Color.parseColor(strokeHex))
            }
        }
    }

    // Creates a tab label with the shared text style. Selection colours and backgrounds are
    // applied later by refreshHeader, not here.
    private fun buildTabButton(label: String, onClick: () -> Unit): TextView {
        return TextView(context).apply {
            text = label
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            setOnClickListener { onClick() }
        }
    }

    // The sheet height is 64% of the real screen height, so a 2400 px tall display gives a 1536 px
    // sheet.
    private fun ensureViewCreated() {
        val screenH = realScreenHeightPx()
        val sheetH = (screenH * 0.64f).toInt()

        // When the window is already on screen, only the sheet is resized, and only if the height
        // changed. The existing views and their listeners are kept.
        if (isAttached && rootBackdrop != null) {
            val lp = sheetContainer?.layoutParams as? FrameLayout.LayoutParams
            if (lp != null && lp.height != sheetH) {
                lp.height = sheetH
                sheetContainer?.layoutParams = lp
            }
            return
        }

        // Full-screen backdrop that catches Back when the key is released and closes the drawer.
        // It returns true so the key is not passed further; all other keys go through the normal
        // dispatch.
        val backdrop = object : FrameLayout(context) {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    dismiss()
                    return true
                }
                return super.dispatchKeyEvent(event)
            }
        }.apply {
            setBackgroundColor(Color.argb(110, 9, 13, 22))
            // Tapping the dimmed area outside the sheet closes the drawer.
            setOnClickListener { dismiss() }
        }

        val sheet = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // A clickable sheet consumes taps, so touches inside it never reach the backdrop's
            // dismiss listener. Being focusable lets show give the window a focused view.
            isClickable = true
            isFocusable = true
            isFocusableInTouchMode = true
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.WHITE)
                // Eight radii, given as corner pairs. Top-left and top-right are rounded; the
                // bottom corners stay square against the screen edge.
                cornerRadii = floatArrayOf(dpF(24f), dpF(24f), dpF(24f), dpF(24f), 0f, 0f, 0f, 0f)
            }
            setPadding(dp(16), dp(10), dp(16), dp(14))
        }

        // Small grab handle, centred above the header.
        sheet.addView(View(context).apply { background = roundBg("#E2E8F0", 99f) }, LinearLayout.LayoutParams(dp(36), dp(4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(10)
        })

        val headerRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }

        val titleLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        headerTitleView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f)
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            setTextColor(Color.parseColor("#0A0E17"))
            maxLines = 1
        }.also { titleLayout.addView(it) }

        headerSubView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            setTextColor(Color.parseColor("#64748B"))
            maxLines = 1
        }.also { titleLayout.addView(it) }

        headerRow.addView(titleLayout, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        headerLangBtn = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.8f)
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            setTextColor(Color.parseColor("#0A0E17"))
            background = roundBg("#F3F4F6", 99f, "#E5E7EB", 1f)
            setPadding(dp(11), dp(6), dp(11), dp(6))
            // 在语言面板与对话流之间来回切换
            setOnClickListener {
                // Toggles between the language picker and the stream. From the AI tab, a tap goes
                // to the picker.
                currentTab = if (currentTab == 2) 0 else 2
                renderActiveTab()
            }
        }
        headerRow.addView(headerLangBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(8) })

        headerRow.addView(TextView(context).apply {
            text = "×"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            setTextColor(Color.parseColor("#64748B"))
            background = roundBg("#F3F4F6", 99f)
            gravity = Gravity.CENTER
            setOnClickListener { dismiss() }
        }, LinearLayout.LayoutParams(dp(30), dp(30)))

        sheet.addView(headerRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        tabRowContainer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            background = roundBg("#F3F4F6", 12f)
            setPadding(dp(3), dp(3), dp(3), dp(3))
        }

        tab0Btn = buildTabButton("中文对话流") {
            currentTab = 0
            renderActiveTab()
        }
        // Opening the AI tab requests suggestions only when none are cached and none are loading,
        // so switching tabs back and forth does not resend requests.
        tab1Btn = buildTabButton("AI 销冠回复") {
            currentTab = 1
            renderActiveTab()
            if (aiOptions.isEmpty() && !aiLoading) {
                triggerAiGeneration()
            }
        }

        tabRowContainer?.addView(tab0Btn, LinearLayout.LayoutParams(0, dp(34), 1f))
        tabRowContainer?.addView(tab1Btn, LinearLayout.LayoutParams(0, dp(34), 1f))
        sheet.addView(tabRowContainer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(10)
            bottomMargin = dp(10)
        })

        bodyContainer = FrameLayout(context)
        // Zero height with weight 1 lets the body take all the height left in the sheet below the
        // header and tabs.
        sheet.addView(bodyContainer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val sheetLp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sheetH).apply { gravity = Gravity.BOTTOM }
        backdrop.addView(sheet, sheetLp)

        // An accessibility service can use the accessibility overlay window type. Any other
        // context uses the application overlay type.
        val isAccessibility = context is AccessibilityService
        val windowType = if (isAccessibility) WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

        // 无障碍悬浮层添加失败时退回普通应用悬浮窗
        var added = runCatching { windowManager.addView(backdrop, buildDrawerParams(windowType)) }.isSuccess
        // A second attempt with the ordinary overlay type is made only for accessibility contexts,
        // because for other contexts the first attempt already used that type.
        if (!added && isAccessibility) {
            added = runCatching { windowManager.addView(backdrop, buildDrawerParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)) }.isSuccess
        }

        // State is committed only on success. If both attempts fail, isAttached stays false and
        // the next call rebuilds the view tree from scratch.
        if (added) {
            sheetContainer = sheet
            rootBackdrop = backdrop
            isAttached = true
        }
    }

    // The window fills the whole screen, dims what lies behind it and may extend into the cutout
    // area. Adjust-resize lets the keyboard shrink the window, so the composer and search box stay
    // visible above it.
    private fun buildDrawerParams(windowType: Int): WindowManager.LayoutParams {
        return WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, windowType,
            WindowManager.LayoutParams.FLAG_DIM_BEHIND or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        ).apply {
            dimAmount = 0.16f
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }

    // The chat counts as locked when a per-chat lock exists. The language name shown comes from
    // activeTargetLang in both cases.
    private fun refreshHeader() {
        val langName = SupportedLanguages.findByCode(activeTargetLang)
        val customLock = PrefsStore.getCustomerLockedLang(activeChatTitle)
        val isLocked = customLock != null

        // Quick switcher mode shows only a title and the lock status, and hides the tab row and
        // the language toggle.
        if (standaloneLanguageMode) {
            headerTitleView?.text = "切换翻译目标语言"
            headerSubView?.text = if (isLocked) "客户：$activeChatTitle · 已锁定为${langName.pureZhTitle}" else "客户：$activeChatTitle · 自动识别为${langName.pureZhTitle}"
            headerLangBtn?.visibility = View.GONE
            tabRowContainer?.visibility = View.GONE
        } else {
            headerLangBtn?.visibility = View.VISIBLE
            tabRowContainer?.visibility = View.VISIBLE

            val vipInfo = PrefsStore.getVipEntitlement()
            // Three cases: an active trial, an active paid plan with its label, or neither. The
            // remaining days come from the same entitlement.
            val statusStr = if (vipInfo.isTrial && vipInfo.isVipActive) "30天免费试用中 · 剩余 ${vipInfo.daysRemaining} 天"
                            else if (vipInfo.isVipActive) "${vipInfo.planLabel} · 剩余 ${vipInfo.daysRemaining} 天"
                            else "试用期已满"

            headerTitleView?.text = activeChatTitle
            headerSubView?.text = statusStr
            headerLangBtn?.text = if (isLocked) "已锁定 · ${langName.pureZhTitle} ▾" else "${langName.pureZhTitle} ▾"

            // The selected tab gets a white pill and dark text, and the other is transparent with
            // grey text. Neither is highlighted while the picker (tab 2) is shown.
            val is0 = currentTab == 0
            val is1 = currentTab == 1
            tab0Btn?.apply {
                background = if (is0) roundBg("#FFFFFF", 9f) else null
                setTextColor(Color.parseColor(if (is0) "#0A0E17" else "#64748B"))
            }
            tab1Btn?.apply {
                background = if (is1) roundBg("#FFFFFF", 9f) else null
                setTextColor(Color.parseColor(if (is1) "#0A0E17" else "#64748B"))
            }
        }
    }

    // Every render discards the body views and builds them again from fields. Anything typed that
    // is not stored in a field, such as the composer draft, starts empty after the next render.
    private fun renderActiveTab() {
        refreshHeader()
        val body = bodyContainer ?: return
        body.removeAllViews()
        when (currentTab) {
            0 -> body.addView(buildBilingualStreamAndComposerView())
            1 -> body.addView(buildAiCopilotView())
            2 -> body.addView(buildLanguagePickerView())
        }
    }

    private fun buildBilingualStreamAndComposerView(): View {
        val shell = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        val scroll = ScrollView(context).apply { isFillViewport = true }
        val streamWrap = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(2), dp(2), dp(2), dp(10))
        }

        // With no translated items, the stream shows a hint text instead of bubbles. The composer
        // below is still built.
        if (activeItems.isEmpty()) {
            streamWrap.addView(TextView(context).apply {
                text = "当前屏幕未检出外语对话\n您可直接在原装输入框输入中文，停顿即自动译为目标外语"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                setTextColor(Color.parseColor("#64748B"))
                gravity = Gravity.CENTER
                setPadding(dp(16), dp(30), dp(16), dp(30))
            })
        } else {
            // Bubble text is capped at 82% of the screen width, for example 885 px on a 1080 px
            // wide screen.
            val maxBubbleW = (context.resources.displayMetrics.widthPixels * 0.82f).toInt()
            activeItems.forEach { item ->
                val isOut = item.bubble.isOutgoing

                val row = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = if (isOut) Gravity.END else Gravity.START
                }

                val bubble = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    // Outgoing and incoming bubbles differ only in alignment and background
                    // colour.
                    background = if (isOut) roundBg("#D9FDD3", 16f) else roundBg("#F1F5F9", 16f)
                    setPadding(dp(13), dp(9), dp(13), dp(8))
                }

                val zhText = TextView(context).apply {
                    // The leading "✦ " marker is stripped for display. Whether the marker appears
                    // anywhere in translatedText decides the refine button's label below.
                    text = item.translatedText.removePrefix("✦ ").trim()
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.3f)
                    setTextColor(Color.parseColor("#111B21"))
                    setLineSpacing(0f, 1.18f)
                    maxWidth = maxBubbleW
                }
                bubble.addView(zhText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

                // Hidden until it is used. refineSmall receives this view together with the button
                // and the main text view.
                val insightText = TextView(context).apply {
                    visibility = View.GONE
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.8f)
                    setTextColor(Color.parseColor("#334155"))
                    background = roundBg("#FFFFFF", 10f)
                    setPadding(dp(10), dp(6), dp(10), dp(6))
                    maxWidth = maxBubbleW
                }
                bubble.addView(insightText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(6)
                })

                val footer = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL or Gravity.END
                }

                // Blank timestamps become an empty string, so a value of "  " adds no time label.
                val timeStr = item.bubble.timestampText.ifBlank { null }.orEmpty()
                if (timeStr.isNotEmpty()) {
                    footer.addView(TextView(context).apply {
                        text = timeStr
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.4f)
                        setTextColor(Color.parseColor("#667781"))
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(8) })
                }

                // Refinement is offered only for incoming messages whose original text is not
                // mostly Chinese.
                if (!isOut && !AccessibilityNodeScanner.isMostlyChinese(item.bubble.text)) {
                    val isRefined = item.translatedText.contains("✦")
                    val refineBtn = TextView(context).apply {
                        text = if (isRefined) "✦ 已精翻" else "✦ 精翻"
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.6f)
                        setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                        setTextColor(Color.parseColor("#059669"))
                        setPadding(dp(4), dp(1), dp(4), dp(1))
                        // The button shows a busy label and is disabled before the coroutine
                        // starts, which blocks a second tap while refineSmall runs.
                        setOnClickListener {
                            text = "精翻中..."
                            isEnabled = false
                            scope.launch { refineSmall(this@apply, item, zhText, insightText) }
                        }
                    }
                    footer.addView(refineBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(4) })
                }

                // Tapping a bubble copies whatever the main text view shows at that moment,
                // including text that refineSmall may have put there.
                bubble.setOnClickListener {
                    copyText(zhText.text.toString())
                    Toast.makeText(context, "已复制中文译文", Toast.LENGTH_SHORT).show()
                }

                // The footer is attached only when it holds a time or a refine button, so no empty
                // margin is added.
                if (footer.childCount > 0) {
                    bubble.addView(footer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        gravity = Gravity.END
                        topMargin = dp(3)
                    })
                }

                row.addView(bubble, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                streamWrap.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(7) })
            }
        }

        scroll.addView(streamWrap)
        // Posted so the scroll runs after layout, leaving the newest message in view.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
        shell.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val composerCard = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = roundBg("#F8FAFC", 16f, "#E2E8F0", 1f)
            setPadding(dp(12), dp(9), dp(12), dp(9))
        }

        // Takes the part after the last space in the language's Chinese name for the hint. A name
        // without spaces is used whole.
        val targetNativeName = SupportedLanguages.findByCode(activeTargetLang).zhName.substringAfterLast(" ")
        val draftEdit = EditText(context).apply {
            hint = "输入中文草稿，润色或秒译为$targetNativeName..."
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTextColor(Color.parseColor("#0A0E17"))
            setHintTextColor(Color.parseColor("#94A3B8"))
            background = null
            minLines = 1
            maxLines = 3
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        draftEditRef = draftEdit
        composerCard.addView(draftEdit, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val actionsRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
        }

        val polishBtn = TextView(context).apply {
            text = "AI 商务润色"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            setTextColor(Color.parseColor("#6D28D9"))
            background = roundBg("#F3E8FF", 10f)
            setPadding(dp(12), dp(7), dp(12), dp(7))
            // The draft is trimmed, and an empty draft only shows a toast. Otherwise the button is
            // disabled and relabelled before polishDraft runs with it.
            setOnClickListener {
                val draft = draftEdit.text?.toString()?.trim().orEmpty()
                if (draft.isEmpty()) { Toast.makeText(context, "请先输入中文草稿", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                text = "润色中..."; isEnabled = false
                scope.launch { polishDraft(this@apply, draft) }
            }
        }
        actionsRow.addView(polishBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(8) })

        val fillBtn = TextView(context).apply {
            text = "译为外语填入"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.2f)
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            setTextColor(Color.WHITE)
            background = roundBg("#0B0F19", 10f)
            setPadding(dp(13), dp(7), dp(13), dp(7))
            // Uses the same empty-draft guard as polishing. fastTranslate gets the trimmed draft
            // and this button.
            setOnClickListener {
                val draft = draftEdit.text?.toString()?.trim().orEmpty()
                if (draft.isEmpty()) { Toast.makeText(context, "请先输入中文内容", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                text = "翻译中..."; isEnabled = false
                scope.launch { fastTranslate(draft, this@apply) }
            }
        }
        actionsRow.addView(fillBtn)

        composerCard.addView(actionsRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
        shell.addView(composerCard, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })

        return shell
    }

    private fun buildAiCopilotView(): View {
        val shell = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        val scroll = HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false }
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }

        // One chip per intent, in a horizontal scroller. Tapping a chip sets the intent and starts
        // a fresh request, which re-renders this pane with the new selection highlighted.
        ForeignTradeIntents.ALL.forEach { intent ->
            val isSel = selectedIntentId == intent.id
            val btn = TextView(context).apply {
                text = intent.shortLabel
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.2f)
                setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                setTextColor(if (isSel) Color.WHITE else Color.parseColor("#475569"))
                background = roundBg(if (isSel) "#0B0F19" else "#F3F4F6", 99f)
                setPadding(dp(13), dp(6), dp(13), dp(6))
                setOnClickListener {
                    selectedIntentId = intent.id
                    triggerAiGeneration()
                }
            }
            row.addView(btn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(6) })
        }
        scroll.addView(row)
        shell.addView(scroll)

        val ctrlRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }

        // The tone keys on the left are what the request sends; the labels on the right are only
        // displayed.
        val toneList = listOf("friendly" to "亲切", "professional" to "商务", "concise" to "干练")
        toneList.forEach { (tk, tl) ->
            val isSel = selectedTone == tk
            val tBtn = TextView(context).apply {
                text = tl
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
                setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                setTextColor(Color.parseColor(if (isSel) "#059669" else "#64748B"))
                background = roundBg(if (isSel) "#ECFDF5" else "#F8FAFC", 8f, if (isSel) "#10B981" else "#E5E7EB", 1f)
                setPadding(dp(8), dp(5), dp(8), dp(5))
                setOnClickListener {
                    selectedTone = tk
                    triggerAiGeneration()
                }
            }
            ctrlRow.addView(tBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(5) })
        }

        // Restored from the committed hint, so a re-render keeps the last applied instruction
        // visible.
        val customHintEdit = EditText(context).apply {
            setText(customHintInputText)
            hint = "补充指令(如:支持货到付款)"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.8f)
            setTextColor(Color.parseColor("#0A0E17"))
            setHintTextColor(Color.parseColor("#94A3B8"))
            background = roundBg("#F8FAFC", 9f, "#E2E8F0", 1f)
            setPadding(dp(9), dp(5), dp(9), dp(5))
            isSingleLine = true
        }
        ctrlRow.addView(customHintEdit, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(6) })

        val applyBtn = TextView(context).apply {
            text = "生成"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            setTextColor(Color.WHITE)
            background = roundBg("#10B981", 9f)
            setPadding(dp(12), dp(6), dp(12), dp(6))
            // Commits the typed hint, hides the keyboard, then generates. This is the only place
            // where the edit box value reaches the request.
            setOnClickListener {
                customHintInputText = customHintEdit.text?.toString()?.trim().orEmpty()
                hideIme(customHintEdit)
                triggerAiGeneration()
            }
        }
        ctrlRow.addView(applyBtn)

        shell.addView(ctrlRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(8)
            bottomMargin = dp(8)
        })

        val bodyScroll = ScrollView(context).apply { isFillViewport = true }
        val cardsWrap = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

        // The loading text names the current target language, using the same last-word rule as the
        // composer hint.
        if (aiLoading) {
            cardsWrap.addView(TextView(context).apply {
                text = "正在结合对话语境生成 3 条${SupportedLanguages.findByCode(activeTargetLang).zhName.substringAfterLast(" ")}建议..."
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.2f)
                setTextColor(Color.parseColor("#64748B"))
                gravity = Gravity.CENTER
                setPadding(dp(16), dp(36), dp(16), dp(36))
            })
        } else if (aiError != null) {
            val errBox = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), dp(16), dp(12), dp(16))
            }
            errBox.addView(TextView(context).apply {
                text = aiError
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                setTextColor(Color.parseColor("#DC2626"))
            })
            // The login entry appears under the error only when the user is not logged in.
            if (!PrefsStore.isLoggedIn()) {
                errBox.addView(TextView(context).apply {
                    text = "登录激活 30 天免费试用"
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                    setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                    setTextColor(Color.WHITE)
                    background = roundBg("#0B0F19", 10f)
                    setPadding(dp(14), dp(8), dp(14), dp(8))
                    // The drawer is removed first, then MainActivity is started. NEW_TASK is
                    // needed because the context may be a service rather than an activity, and
                    // CLEAR_TOP reuses an existing instance by clearing what sits above it. The
                    // extra asks it to open tab 0.
                    setOnClickListener {
                        dismiss()
                        val openIntent = Intent(context, MainActivity::class.java)
                        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        openIntent.putExtra("open_tab", 0)
                        context.startActivity(openIntent)
                    }
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
            }
            cardsWrap.addView(errBox)
        } else {
            // An empty option list, with no loading and no error, leaves the card area blank.
            aiOptions.forEach { opt ->
                val card = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    background = roundBg("#F8FAFC", 15f, "#E2E8F0", 1f)
                    setPadding(dp(13), dp(11), dp(13), dp(11))
                }

                val head = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }
                head.addView(LinearLayout(context).apply {
                    addView(TextView(context).apply {
                        text = opt.tag
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.2f)
                        setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                        setTextColor(Color.parseColor("#059669"))
                        background = roundBg("#ECFDF5", 99f)
                        setPadding(dp(9), dp(2), dp(9), dp(2))
                    })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

                head.addView(TextView(context).apply {
                    text = "复制"
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.2f)
                    setTextColor(Color.parseColor("#475569"))
                    background = roundBg("#FFFFFF", 8f, "#E2E8F0", 1f)
                    setPadding(dp(10), dp(4), dp(10), dp(4))
                    setOnClickListener { copyText(opt.foreignText); Toast.makeText(context, "已复制外语回复话术", Toast.LENGTH_SHORT).show() }
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(6) })

                head.addView(TextView(context).apply {
                    text = "填入输入框"
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.8f)
                    setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                    setTextColor(Color.WHITE)
                    background = roundBg("#0B0F19", 8f)
                    setPadding(dp(12), dp(5), dp(12), dp(5))
                    // The drawer closes before the callback, so the callback runs with the overlay
                    // gone. It receives the foreign text and its Chinese meaning.
                    setOnClickListener { dismiss(); onFillForeignIntoChat(opt.foreignText, opt.chineseMeaning) }
                })
                card.addView(head)

                card.addView(TextView(context).apply {
                    // Falls back to the Chinese meaning when the foreign text is blank.
                    text = opt.foreignText.ifBlank { opt.chineseMeaning }
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.6f)
                    setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                    setTextColor(Color.parseColor("#0F172A"))
                    setLineSpacing(0f, 1.16f)
                    setPadding(0, dp(8), 0, dp(4))
                })

                // The meaning line is shown only when it is non-blank and differs from the main
                // text.
                if (opt.chineseMeaning.isNotBlank() && opt.chineseMeaning != opt.foreignText) {
                    card.addView(TextView(context).apply {
                        text = "中文释义：${opt.chineseMeaning}"
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                        setTextColor(Color.parseColor("#475569"))
                        background = roundBg("#FFFFFF", 9f, "#E2E8F0", 0.8f)
                        setLineSpacing(0f, 1.15f)
                        setPadding(dp(9), dp(6), dp(9), dp(6))
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }
                cardsWrap.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })
            }
        }

        bodyScroll.addView(cardsWrap)
        shell.addView(bodyScroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return shell
    }

    private fun buildLanguagePickerView(): View {
        val shell = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setPadding(dp(2), dp(8), dp(2), dp(4))
        }

        // Shown in both the search hint and the full-catalogue section title.
        val totalCount = SupportedLanguages.TOTAL_CATALOG_COUNT

        val inputRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = roundBg("#F3F4F6", 12f, "#E5E7EB", 1f)
            setPadding(dp(12), dp(2), dp(8), dp(2))
        }

        val searchEdit = EditText(context).apply {
            setText(langSearchQuery)
            hint = "搜索全部 $totalCount 种语言（中文 / 拼音首字母如 alm / 英文）"
            setHintTextColor(Color.parseColor("#94A3B8"))
            setTextColor(Color.parseColor("#0A0E17"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.8f)
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT
            background = null
            setPadding(0, dp(8), dp(6), dp(8))
        }
        inputRow.addView(searchEdit, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val clearSearchBtn = TextView(context).apply {
            text = "清空"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            setTextColor(Color.parseColor("#64748B"))
            background = roundBg("#E5E7EB", 8f)
            setPadding(dp(8), dp(4), dp(8), dp(4))
            // Initial visibility follows the restored query, and refresh updates it on every
            // change.
            visibility = if (langSearchQuery.isNotBlank()) View.VISIBLE else View.GONE
            // Setting empty text fires the watcher below, which stores the empty query and redraws
            // the full list.
            setOnClickListener { searchEdit.setText("") }
        }
        inputRow.addView(clearSearchBtn)
        shell.addView(inputRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(9)
        })

        val listScroll = ScrollView(context).apply { isFillViewport = true }
        val listWrap = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, dp(18))
        }
        listScroll.addView(listWrap)
        shell.addView(listScroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // The first fill runs before the watcher is attached, so the earlier setText call does not
        // trigger a second refresh.
        rebuildLanguageList(listWrap, clearSearchBtn, this, searchEdit, totalCount, langSearchQuery)

        // Stores the raw text so a later re-render restores it, then redraws the list, which trims
        // the text itself.
        searchEdit.addTextChangedListener(LanguageSearchWatcher(this, listWrap, clearSearchBtn, searchEdit, totalCount))

        return shell
    }

    // Rebuilds the list for one query. An empty query shows the auto card, the frequent
    // languages, the core set and the rest of the catalogue. A non-empty query shows only the
    // search matches. Lock state is read again on every call, so the highlights follow the
    // stored lock.
    private fun refreshLanguageList(listWrap: LinearLayout, clearSearchBtn: TextView, searchEdit: EditText, totalCount: Int, q: String) {
        listWrap.removeAllViews()
        val query = q.trim()
        clearSearchBtn.visibility = if (query.isNotEmpty()) View.VISIBLE else View.GONE
        val customerLocked = PrefsStore.getCustomerLockedLang(activeChatTitle)
        val isAutoMode = customerLocked.isNullOrBlank()
        val currentTargetName = SupportedLanguages.findByCode(activeTargetLang).pureZhTitle

        if (query.isEmpty()) {
            // Auto-follow card, green when this chat has no lock and amber when it has one.
            // Tapping it clears the lock through lockLanguage("auto").
            listWrap.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                background = roundBg(if (isAutoMode) "#ECFDF5" else "#FFFBEB", 13f, if (isAutoMode) "#10B981" else "#F59E0B", 1.3f)
                setPadding(dp(13), dp(10), dp(13), dp(10))

                setOnClickListener { lockLanguage("auto", searchEdit) }
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(TextView(context).apply {
                        text = if (isAutoMode) "自动跟随对话切换语言（已开启）" else "当前客户已手动锁定：$currentTargetName"
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.4f)
                        setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                        setTextColor(Color.parseColor(if (isAutoMode) "#065F46" else "#92400E"))
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(TextView(context).apply {
                        text = if (isAutoMode) "当前：$currentTargetName" else "点击解锁恢复自动"
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.2f)
                        setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                        setTextColor(Color.parseColor(if (isAutoMode) "#059669" else "#B45309"))
                    })
                })
                addView(TextView(context).apply {
                    text = if (isAutoMode) "切换不同客户对话时自动识别对方语言与区号；点击下方任意语言可为该客户单独锁定"
                    else "仅对当前客户锁定生效，切换到其他客户时仍会自动识别对应语种"
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.3f)
                    setTextColor(Color.parseColor("#64748B"))
                    setPadding(0, dp(3), 0, 0)
                })
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(10) })

            // 当前语言与最近使用语言（最多 3 个，不含中文），末尾固定追加中文
            val recentCodes = (listOf(activeTargetLang) + PrefsStore.getRecentOutgoingLangs())
                .filterNot { it.equals("zh-CN", true) }.distinct().take(3) + listOf("zh-CN")
            // Example: with active "en" and recent ["zh-CN","ja","en","de"], removing zh-CN,
            // deduplicating and keeping three gives ["en","ja","de"]. "zh-CN" is then
            // appended, for four chips.
            if (recentCodes.isNotEmpty()) {
                listWrap.addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(TextView(context).apply {
                        text = "常用："
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
                        setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                        setTextColor(Color.parseColor("#64748B"))
                    })
                    recentCodes.forEach { code ->
                        val lang = SupportedLanguages.findByCode(code)
                        // A case-insensitive match against the active language decides which
                        // chip gets the dark highlight.
                        val isActive = lang.code.equals(activeTargetLang, true)
                        addView(TextView(context).apply {
                            text = lang.pureZhTitle
                            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
                            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                            setTextColor(Color.parseColor(if (isActive) "#FFFFFF" else "#0F172A"))
                            background = roundBg(if (isActive) "#0A0E17" else "#F1F5F9", 99f)
                            setPadding(dp(10), dp(4), dp(10), dp(4))
                            setOnClickListener { lockLanguage(lang.code, searchEdit) }
                        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(5) })
                    }
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(10) })
            }

            listWrap.addView(TextView(context).apply {
                text = "外贸高频常用语种（点击即为当前客户锁定）"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.6f)
                setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                setTextColor(Color.parseColor("#64748B"))
                setPadding(dp(2), 0, dp(2), dp(7))
            })
            // Core languages are listed first. Their set is used to leave them out of the full
            // list below, so no language appears twice.
            val coreCodes = SupportedLanguages.CORE_18_CODES
            val coreCodeSet = coreCodes.toSet()
            val coreLangs = coreCodes.map { c -> SupportedLanguages.findByCode(c) }
            appendThreeColumnGrid(listWrap, searchEdit, coreLangs, customerLocked)

            listWrap.addView(TextView(context).apply {
                text = "全部全球语种库（共 $totalCount 种 · 支持上方拼音/中文秒搜）"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.6f)
                setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                setTextColor(Color.parseColor("#64748B"))
                setPadding(dp(2), dp(6), dp(2), dp(7))
            })
            // The remaining outgoing targets, in catalogue order, minus the core codes.
            val restLangs = SupportedLanguages.OUTGOING_TARGETS.filterNot { coreCodeSet.contains(it.code) }
            appendThreeColumnGrid(listWrap, searchEdit, restLangs, customerLocked)
        } else {
            // Matching and ranking are done by filterAndRank. This branch only renders the
            // result, or an empty-result message that echoes the query.
            val matches = SupportedLanguages.filterAndRank(query)
            if (matches.isEmpty()) {
                listWrap.addView(TextView(context).apply {
                    text = "未找到「$query」相关语种\n支持输入中文名（如：奥罗莫）、拼音首字母（如：alm）或英文名"
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.6f)
                    setTextColor(Color.parseColor("#94A3B8"))
                    gravity = Gravity.CENTER
                    setPadding(dp(12), dp(26), dp(12), dp(26))
                })
            } else {
                listWrap.addView(TextView(context).apply {
                    text = "筛选到 ${matches.size} 种匹配语言（点击即为当前客户锁定）："
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.6f)
                    setTextColor(Color.parseColor("#64748B"))
                    setPadding(dp(2), 0, dp(2), dp(7))
                })
                appendThreeColumnGrid(listWrap, searchEdit, matches, customerLocked)
            }
        }
    }

    // Lays languages out three per row with equal weights. A new row starts at every index
    // divisible by 3.
    private fun appendThreeColumnGrid(container: LinearLayout, searchEdit: EditText, list: List<LanguageOption>, customerLocked: String?) {
        var curRow: LinearLayout? = null
        list.forEachIndexed { idx, item ->
            val col = idx % 3
            if (col == 0) {
                curRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
                container.addView(curRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })
            }

            // A lock takes precedence: the checked style applies when this item is the locked
            // code, and the plain active style only when no lock exists. Both comparisons ignore
            // case.
            val isChecked = !customerLocked.isNullOrBlank() && customerLocked.equals(item.code, true)
            val isActiveNoLock = customerLocked.isNullOrBlank() && activeTargetLang.equals(item.code, true)

            val cBtn = TextView(context).apply {
                text = item.pureZhTitle
                gravity = Gravity.CENTER
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.6f)
                setTypeface(Typeface.SANS_SERIF, if (isChecked || isActiveNoLock) Typeface.BOLD else Typeface.NORMAL)

                setTextColor(Color.parseColor(if (isChecked) "#065F46" else if (isActiveNoLock) "#0A0E17" else "#334155"))
                background = if (isChecked) roundBg("#ECFDF5", 10f, "#10B981", 1.4f) else if (isActiveNoLock) roundBg("#FFFFFF", 10f, "#0A0E17", 1.1f) else roundBg("#F8FAFC", 10f, "#E5E7EB", 0.9f)
                setPadding(dp(5), dp(10), dp(5), dp(10))
                setOnClickListener { lockLanguage(item.code, searchEdit) }
            }
            // Columns 0 and 1 get a right margin and column 2 none, so the three cells share the
            // row width evenly.
            curRow?.addView(cBtn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { if (col != 2) rightMargin = dp(7) })
        }
        // 末行不足 3 列时用空白占位，保持列宽一致
        if (list.size % 3 != 0) {
            // Example with 4 items: the last row holds one cell, so two spacers are added. The
            // first (1+0) keeps a margin and the second (1+1=2) does not, matching real cells in
            // columns 1 and 2.
            val emptySpots = 3 - (list.size % 3)
            for (e in 0 until emptySpots) {
                curRow?.addView(View(context), LinearLayout.LayoutParams(0, 1, 1f).apply { if (list.size % 3 + e != 2) rightMargin = dp(7) })
            }
        }
    }

    // Hides the keyboard from the search box first, then applies the choice. Afterwards it either
    // closes the drawer (quick switcher) or returns to the stream.
    private fun lockLanguage(targetCode: String, focusEdit: EditText) {
        hideIme(focusEdit)
        // "auto" removes the lock and notifies the listener with null. activeTargetLang keeps its
        // current value.
        if (targetCode == "auto") {
            PrefsStore.setCustomerLockedLang(activeChatTitle, null)
            onLanguageLockedChanged(activeChatTitle, null)
            Toast.makeText(context, "已恢复切换对话自动识别语种", Toast.LENGTH_SHORT).show()
        } else {
            // The code goes through findByCode, and the catalogue's own code is what gets stored,
            // recorded as recent and sent to the callback.
            val lang = SupportedLanguages.findByCode(targetCode)
            activeTargetLang = lang.code
            PrefsStore.recordRecentOutgoingLang(lang.code)
            PrefsStore.setCustomerLockedLang(activeChatTitle, lang.code)
            onLanguageLockedChanged(activeChatTitle, lang.code)
            Toast.makeText(context, "已为该客户锁定：${lang.pureZhTitle}", Toast.LENGTH_SHORT).show()
        }
        if (standaloneLanguageMode) dismiss() else { currentTab = 0; renderActiveTab() }
    }

    // Does nothing if the clipboard service is unavailable. Otherwise it replaces the primary clip
    // with plain text under a fixed label.
    private fun copyText(value: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        cm.setPrimaryClip(ClipData.newPlainText("示例翻译", value))
    }

    // Does nothing if the input method service is unavailable. Otherwise it closes the keyboard
    // using the view's window token.
    private fun hideIme(target: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(target.windowToken, 0)
    }

    // Cancels any running request first, so the result of an earlier request cannot replace that
    // of the newer one. It then shows the loading state at once.
    private fun triggerAiGeneration() {
        aiJob?.cancel()
        aiLoading = true
        aiError = null
        renderActiveTab()
        aiJob = scope.launch {
            // The request uses the field values at launch time: language, intent, tone, committed
            // hint and turns.
            val result = QipaoApiClient.generateAiSalesReplies(context, activeTargetLang, selectedIntentId, selectedTone, customHintInputText, activeTurns)
            result.fold(
                onSuccess = { aiOptions = it; aiLoading = false },
                onFailure = { aiError = it.message ?: "生成失败，请重试"; aiLoading = false }
            )
            // Redraws only the AI tab, so a draft typed in the stream tab's composer is kept. If
            // the user has left the AI tab, the stored options are shown on return.
            if (currentTab == 1) renderActiveTab()
        }
    }

    // Main entry point. It resets the per-opening state, builds or reuses the window, renders, and
    // starts AI generation when opened directly on the AI tab.
    fun show(chatName: String, targetLang: String, items: List<SnapshotTranslatedItem>, turns: List<ChatContextTurn>, initialTab: Int = 0, prefillDraft: String? = null) {
        activeChatTitle = chatName.trim().ifBlank { "当前会话" }
        activeTargetLang = if (targetLang.isBlank() || targetLang == "auto") "en" else targetLang
        activeItems = items
        activeTurns = turns
        // Replies generated for an earlier opening are dropped, so the AI tab asks again.
        aiOptions = emptyList()
        // A non-blank draft becomes an instruction to answer it, cut to its first 65 characters.
        customHintInputText = if (prefillDraft.isNullOrBlank()) "" else "回应这句：${prefillDraft.take(65)}"
        standaloneLanguageMode = false
        langSearchQuery = ""
        // Out-of-range tab values are clamped, so 5 opens the picker and -1 the stream.
        currentTab = initialTab.coerceIn(0, 2)
        ensureViewCreated()
        // The caller paused the handles for the drawer; without a window they are resumed at once.
        if (!isAttached) { onDrawerDismissed(); return }
        refreshHeader()
        renderActiveTab()

        rootBackdrop?.visibility = View.VISIBLE
        // Focuses the sheet so the window has a focused view and key events, including Back, pass
        // through the backdrop.
        sheetContainer?.requestFocus()

        if (currentTab == 1) triggerAiGeneration()
    }

    // Opens straight into the picker in quick mode. Items and turns from an earlier show are left
    // as they were.
    fun showQuickLanguageSwitcher(chatName: String, targetLang: String) {
        activeChatTitle = chatName.trim().ifBlank { "当前会话" }
        activeTargetLang = if (targetLang.isBlank() || targetLang == "auto") "en" else targetLang
        standaloneLanguageMode = true
        langSearchQuery = ""
        currentTab = 2
        ensureViewCreated()
        if (!isAttached) { onDrawerDismissed(); return }
        refreshHeader()
        renderActiveTab()

        rootBackdrop?.visibility = View.VISIBLE
        sheetContainer?.requestFocus()
    }

    // A second call finds isAttached false, so it only cancels the job and skips removal and the
    // callback.
    fun dismiss() {
        aiJob?.cancel()
        aiLoading = false
        draftEditRef?.let { hideIme(it) }
        val wasAttached = isAttached
        if (wasAttached) {
            // Removal errors are swallowed, so the references are cleared either way.
            runCatching { windowManager.removeViewImmediate(rootBackdrop) }
            isAttached = false; rootBackdrop = null; sheetContainer = null; bodyContainer = null; draftEditRef = null
        }
        // The callback fires only when a window was actually attached at the start of this call.
        if (wasAttached) onDrawerDismissed()
    }

    // True while the window is attached and its root is visible.
    fun isShowing(): Boolean = isAttached && rootBackdrop?.visibility == View.VISIBLE

    // Opens the drawer for the chat on screen: the bubbles are translated first (OpenHalfScreenAiDrawerTask),
    // then shown. The drawer is created only by QipaoAccessibilityService, which is its context.
    suspend fun openDrawer(
        chatHeaderTitle: String,
        outgoingLang: String,
        readingLang: String,
        visibleBubbles: List<DetectedBubble>,
        recentVisibleContext: List<ChatContextTurn>,
        initialTab: Int,
        initialDraftText: String?
    ) {
        OpenHalfScreenAiDrawerTask(
            visibleBubbles, readingLang, context as QipaoAccessibilityService, chatHeaderTitle,
            outgoingLang, recentVisibleContext, initialTab, initialDraftText.orEmpty()
        ).run()
    }

    private suspend fun refineSmall(button: View, item: SnapshotTranslatedItem, zhTv: TextView, insightTv: TextView) =
        refineSmallAndFill(button, item, this, zhTv, insightTv)

    private suspend fun polishDraft(button: View, draft: String) = polishDraftAndFill(button, draft, this)

    private suspend fun fastTranslate(draft: String, button: View) = fastTranslateAndFill(this, draft, button)

    companion object {
        // The language list for one query, as the picker's search box and LanguageSearchWatcher redraw it.
        fun rebuildLanguageList(grid: LinearLayout, clearBtn: TextView, controller: HalfScreenAiDrawerController, searchBox: EditText, totalLangCount: Int, query: String) =
            controller.refreshLanguageList(grid, clearBtn, searchBox, totalLangCount, query)
    }
}
