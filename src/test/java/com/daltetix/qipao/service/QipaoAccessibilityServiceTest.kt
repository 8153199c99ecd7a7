/*
 * Drives QipaoAccessibilityService the way the system would: one simulated chat window, an account
 * signed up on the StandIn server, commands sent through the self-test broadcast, and
 * accessibility events. chat() builds the window, event() delivers events, and adb() broadcasts a
 * command and drains the main looper. waitFor then polls until the service's background work is
 * visible. Assertions mostly read private fields of the ball controller, its snapshot canvas and
 * the AI drawer by reflection, along with the input node's text, which the set-text listener
 * updates. Config fixes a 360×800 dp mdpi screen, so node pixel bounds are also dp.
 */
package com.daltetix.qipao.service

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.app.Notification
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE
import android.view.accessibility.AccessibilityNodeInfo.ACTION_SET_TEXT
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.EditText
import android.widget.TextView
import com.daltetix.qipao.model.OutgoingTriggerMode
import com.daltetix.qipao.model.ReadingTriggerMode
import com.daltetix.qipao.network.StandIn
import com.daltetix.qipao.network.waitFor
import com.daltetix.qipao.rules.CloudRuleEngine
import com.daltetix.qipao.service.SnapshotOverlayView.RenderMode
import com.daltetix.qipao.storage.PrefsStore
import com.daltetix.qipao.storage.TranslationCacheDb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The package covered by the synced cloud rules; setup waits until a rule exists for it.
 */
const val PKG = "com.whatsapp"
/**
 * The default incoming bubble. Its server translation, "[zh-CN] " plus this text, is what the
 * snapshot and drawer assertions look for.
 */
const val INCOMING = "Where is my order? I need it today"

/**
 * Reads a private field declared on the receiver's own class (inherited fields are not found) and
 * casts it unchecked to the caller's type.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** The accessibility service as the system connects it, over a WhatsApp chat with one input box. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-mdpi")
class QipaoAccessibilityServiceTest {
    private lateinit var svc: QipaoAccessibilityService
    private lateinit var input: AccessibilityNodeInfo
    /**
     * When false, the input refuses ACTION_SET_TEXT, which makes the service fall back to the
     * clipboard.
     */
    private var inputWritable = true
    /**
     * A linear-acceleration sensor added to the sensor manager before the service connects, so the
     * shake detector can register on it.
     */
    private val linear: Sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
    private val ball get() = svc.ballController!!
    private val canvas get() = ball.getSnapshotCanvas()!!
    /**
     * The input node's current text, where every set-text action the service performs ends up.
     */
    private val draft get() = input.text?.toString().orEmpty()
    /** The stand-in marks a translation with its target language: "[en] ...". */
    private fun inputIs(lang: String, zh: String) = draft.startsWith("[$lang]") && draft.endsWith(zh)

    /**
     * Sign-up, overlay permission, ADB enabled, the DUMP grant and the sensor are all in place
     * before the service connects. Connecting triggers the rule sync, and the window-state event
     * that follows makes the service inspect the chat. Setup is done when lastActiveChatIdentity
     * reads package|title.
     */
    @Before fun connect() {
        StandIn.signUp()
        TranslationCacheDb.getInstance().clearAllTranslations() // the cache object outlives each test's app
        ShadowSettings.setCanDrawOverlays(true)
        // Self-test commands are refused unless ADB is enabled and DUMP is held, as the last
        // self-test test checks.
        Settings.Global.putInt(StandIn.ctx.contentResolver, Settings.Global.ADB_ENABLED, 1)
        shadowOf(StandIn.ctx).grantPermissions(Manifest.permission.DUMP) // held by the adb shell
        shadowOf(StandIn.ctx.getSystemService(SensorManager::class.java)).addSensor(linear)
        svc = Robolectric.setupService(QipaoAccessibilityService::class.java)
        chat("")
        // onServiceConnected is protected on AccessibilityService, so it is called by reflection.
        QipaoAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
        waitFor("initial sync brings the rules") { CloudRuleEngine.findRuleForPackage(PKG) != null }
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        waitFor("chat inspected") { svc.field<String>("lastActiveChatIdentity") == "$PKG|Maria" }
    }

    /** Header "Maria", the incoming bubbles and one outgoing bubble, the input box holding [text]. */
    private fun chat(text: String, title: String = "Maria", pkg: String = PKG, incoming: List<String> = listOf(INCOMING)) {
        // Every node reports the given package, but resource ids always use the PKG prefix.
        fun n(l: Int, t: Int, r: Int, b: Int, s: String? = null, id: String? = null) = AccessibilityNodeInfo.obtain().apply {
            setBoundsInScreen(Rect(l, t, r, b)); isVisibleToUser = true; packageName = pkg
            s?.let { this.text = it }; id?.let { viewIdResourceName = "$PKG:id/$it" }
        }
        input = n(10, 720, 300, 770, text, "entry").apply { isEditable = true; className = "android.widget.EditText" }
        // Acts as the chat app's text field. ACTION_SET_TEXT copies its argument into the node
        // only while writable, and the return value tells the service whether the action
        // succeeded.
        shadowOf(input).setOnPerformActionListener { action, args ->
            if (action == ACTION_SET_TEXT && inputWritable) input.text = args.getCharSequence(ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
            inputWritable
        }
        val root = n(0, 0, 360, 800)
        // Children in order: the title at the top, incoming bubbles on the left spaced 50 px
        // apart, one outgoing Chinese bubble on the right, and the input at the bottom.
        listOf(n(60, 30, 200, 70, title), *incoming.mapIndexed { i, s -> n(10, 200 + 50 * i, 190, 240 + 50 * i, s, "message_text") }.toTypedArray(),
            n(200, 300, 350, 340, "您好，已经发货了", "message_text"), input).forEach { shadowOf(root).addChild(it) }
        val win = AccessibilityWindowInfo.obtain()
        // The service sees a single active application window with this root.
        shadowOf(win).apply { setType(AccessibilityWindowInfo.TYPE_APPLICATION); setActive(true); setRoot(root) }
        shadowOf(svc).setWindows(listOf(win))
    }

    /**
     * Builds the event with the given package and class. By default it comes from a conversation
     * activity of PKG.
     */
    private fun event(type: Int, pkg: String = PKG, cls: String = "com.whatsapp.Conversation") =
        svc.onAccessibilityEvent(AccessibilityEvent.obtain(type).apply { packageName = pkg; className = cls })

    /**
     * Sends a self-test command with its token, then drains the main looper so the receiver and
     * any UI work it posted have run before the next assertion.
     */
    private fun adb(cmd: String, token: String = "mz_qipao_qa_v1") {
        svc.sendBroadcast(Intent("com.daltetix.qipao.ACTION_ADB_SELFTEST").putExtra("token", token).putExtra("cmd", cmd))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The canvas keeps its own toast text, separate from system toasts, which are read through
     * ShadowToast.
     */
    private fun toast(): String = canvas.field("toastText")
    private fun lastStarted(): Intent? = shadowOf(StandIn.ctx).nextStartedActivity
    /**
     * Every view the service has added through the window manager, as Robolectric records them.
     */
    private fun views(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(svc.getSystemService(Context.WINDOW_SERVICE)).views
    /**
     * Collects the text of the shown TextViews in a view tree, depth first.
     */
    private fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.takeIf { it.isShown }?.text?.toString())

    /** A Spanish customer under a name, not a number: the relay's detected language decides. */
    @Test fun liveModeShowsHandleLanguageAndTranslationsOverIncomingBubbles() {
        val incoming = listOf("Hola, ¿cuánto cuesta el envío a Madrid?", "Necesito veinte cajas antes del viernes")
        // The title is a name rather than a number, so the language detected from the two Spanish
        // bubbles decides the capsule label and the target of the draft translation.
        chat("麻烦发一下地址", title = "Lucía Gómez", incoming = incoming)
        PrefsStore.readingTriggerMode = ReadingTriggerMode.AUTO_AFTER_SETTLE
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        // AUTO_AFTER_SETTLE brings up the live translation layer without any command.
        waitFor("live layer") { canvas.mode == RenderMode.PASSTHROUGH_AUTO_LIVE }
        val live: List<SnapshotTranslatedItem> = canvas.field("liveItems")
        assertEquals(incoming.map { "[zh-CN] $it" }, live.map { it.translatedText })
        // The language capsule is the added view whose text ends with ▾.
        val capsule = views().first { v -> texts(v).any { it.endsWith("▾") } }
        assertEquals(View.VISIBLE, capsule.visibility)
        assertTrue(texts(capsule).toString(), texts(capsule).contains("西语 ▾"))
        adb("short_swipe")
        waitFor("draft translated") { inputIs("es", "麻烦发一下地址") }
    }

    @Test fun snapshotAndStaticFreezeOpenAndClose() {
        adb("snapshot")
        waitFor("snapshot translated") {
            canvas.mode == RenderMode.FULL_SNAPSHOT &&
                canvas.field<List<SnapshotTranslatedItem>>("snapshotItems").any { it.translatedText == "[zh-CN] $INCOMING" }
        }
        // A short swipe while a snapshot is showing closes it.
        adb("short_swipe")
        assertEquals(RenderMode.HIDDEN, canvas.mode)

        // Default reading mode: the short swipe toggles the freeze.
        adb("short_swipe")
        assertEquals(RenderMode.STATIC_FREEZE, canvas.mode)
        assertTrue(toast().startsWith("已定格全屏中文"))
        waitFor("freeze filled") { canvas.field<List<SnapshotTranslatedItem>>("freezeItems").any { it.translatedText == "[zh-CN] $INCOMING" } }
        adb("short_swipe")
        assertEquals(RenderMode.HIDDEN, canvas.mode)
        assertEquals("已关闭译文看原句", toast())

        // The system interrupts the service over a snapshot: the capsule hidden under it returns.
        adb("snapshot")
        val capsule = ball.field<View>("topCapsuleRoot")
        assertEquals(View.GONE, capsule.visibility)
        svc.onInterrupt()
        assertEquals(View.VISIBLE, capsule.visibility)
    }

    @Test fun chineseDraftIsTranslatedIntoTheInputAndUndoRestoresIt() {
        // Typing makes the service pre-translate in the background, keyed by the Chinese draft.
        // The assertion after it shows that this does not use the AI reply quota.
        chat("您好，这款今天可以发货")
        event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
        waitFor("pretranslated") { svc.pretranslatedZhKey == "您好，这款今天可以发货" }
        assertEquals("typing spends no AI quota", 0, PrefsStore.getVipEntitlement().quotas.aiReplyUsed)
        adb("short_swipe")
        waitFor("draft translated") { inputIs("en", "您好，这款今天可以发货") }
        // After the write the orb offers undo. A second short swipe restores the Chinese draft and
        // returns the orb to TYPING_CHINESE.
        assertEquals(FloatingBallOverlayController.OrbVisualMode.UNDO_AVAILABLE, ball.getCurrentOrbMode())
        adb("short_swipe")
        assertEquals("您好，这款今天可以发货", draft)
        assertEquals(FloatingBallOverlayController.OrbVisualMode.TYPING_CHINESE, ball.getCurrentOrbMode())

        // Double period at the end: translated at once by the inspection, without the two periods.
        chat("明天到货。。")
        event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
        // Matching " 明天到货" at the end ties the text to the space after the tag, so neither
        // trailing period may remain.
        waitFor("double period") { inputIs("en", " 明天到货") }

        // AUTO_PAUSE: a pause of the set length writes the translation once the draft still reads the same.
        chat("样品下周寄出")
        event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
        waitFor("pretranslated") { svc.pretranslatedZhKey == "样品下周寄出" }
        PrefsStore.outgoingTriggerMode = OutgoingTriggerMode.AUTO_PAUSE
        PrefsStore.autoPauseDelayMs = 2500
        event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
        // 2400 ms is 100 ms short of the 2500 ms delay, so the draft must still be unchanged.
        // waitFor then moves the looper past the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
        assertEquals("样品下周寄出", draft)
        waitFor("typing pause") { inputIs("en", "样品下周寄出") }
    }

    @Test fun withoutAWritableInputTheTranslationGoesToTheClipboard() {
        inputWritable = false
        chat("请确认收货地址")
        adb("short_swipe")
        // When set-text fails, the translation is copied to the clipboard and a system toast tells
        // the user.
        waitFor("clipboard") { ShadowToast.getTextOfLatestToast() == "已复制译文，长按粘贴即可" }
        val clip = (svc.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The clip holds the en-tagged translation of the draft.
        assertTrue(clip.getItemAt(0).text.matches(Regex("\\[en] .*请确认收货地址")))
    }

    @Test fun aiPolishSingleRefineBatchRefineAndMagnifier() {
        chat("这个价格可以再优惠一点")
        adb("ai_refine_action")
        // ai_refine_action polishes the Chinese draft and writes the en-tagged result into the
        // input.
        waitFor("polished") { inputIs("en", "这个价格可以再优惠一点") }

        adb("single_ai_refine")
        // The pinned card counts as refined once customerIntent is filled in, while its
        // translatedText stays the plain server translation.
        waitFor("AI card") { canvas.mode == RenderMode.SINGLE_PINNED && canvas.field<SnapshotTranslatedItem>("pinnedItem").customerIntent != null }
        assertEquals("[zh-CN] $INCOMING", canvas.field<SnapshotTranslatedItem>("pinnedItem").translatedText)

        adb("dismiss_all")
        adb("snapshot")
        waitFor("snapshot") { canvas.mode == RenderMode.FULL_SNAPSHOT }
        // The canvas's batch-refine callback is called directly, the same way its button would
        // call it, and every snapshot item must then be premium-refined.
        canvas.field<() -> Unit>("onBatchRefine")()
        waitFor("batch refined") { canvas.field<List<SnapshotTranslatedItem>>("snapshotItems").all { it.isPremiumRefined } }

        adb("dismiss_all")
        // preview_magnifier puts the canvas straight into dragging mode with a lens item.
        adb("preview_magnifier")
        assertEquals(RenderMode.MAGNIFIER_DRAGGING, canvas.mode)
        assertNotNull(canvas.field<SnapshotTranslatedItem?>("lensItem"))
    }

    @Test fun aiDrawerShowsBubblesRepliesFillsAndLocksTheLanguage() {
        adb("open_ai_drawer")
        val drawer = svc.aiDrawerController!!
        waitFor("drawer open") { drawer.isShowing() }
        // The drawer lists the translated incoming bubble and the unchanged outgoing bubble, in
        // screen order.
        assertEquals(listOf("[zh-CN] $INCOMING", "您好，已经发货了"), drawer.activeItems.map { it.translatedText })
        // Clicks the first view under the drawer's backdrop whose text is exactly the label.
        fun click(label: String) = find(drawer.field("rootBackdrop"), label)!!.performClick()
        // A draft typed in the stream tab's composer outlasts the replies arriving.
        click("中文对话流")
        drawer.field<EditText>("draftEditRef").setText("有现货吗")
        waitFor("AI replies") { drawer.field<List<*>>("aiOptions").isNotEmpty() }
        assertEquals("有现货吗", drawer.field<EditText>("draftEditRef").text.toString())
        // A lock inside the open drawer keeps the handles paused under it.
        click("英语 ▾"); click("德语")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("de", PrefsStore.getCustomerLockedLang("Maria"))
        assertTrue(drawer.isShowing() && ball.field<Boolean>("pausedByModalDrawer"))
        // The stream shows again, each translation as wide as it needs (up to 82 % of the screen).
        val zh = find(drawer.field("rootBackdrop"), "[zh-CN] $INCOMING") as TextView
        assertTrue(zh.width >= zh.paint.measureText(zh.text.toString()))
        // "✦ 精翻" keeps its result in the drawer's items, so a redraw shows it again.
        click("✦ 精翻")
        waitFor("refined kept") { drawer.activeItems[0].isPremiumRefined }
        // Filling in an AI reply writes en-tagged text into the input and closes the drawer.
        click("AI 销冠回复")
        click("填入输入框")
        waitFor("reply filled") { draft.startsWith("[en]") }
        assertFalse(drawer.isShowing())

        // The language picker stores a lock for the current title, and the next short swipe
        // translates into that language.
        adb("open_lang_picker")
        click("日语")
        assertEquals("ja", PrefsStore.getCustomerLockedLang("Maria"))
        chat("请问还需要别的吗")
        adb("short_swipe")
        waitFor("next translation in the locked language") { inputIs("ja", "请问还需要别的吗") }
    }

    private fun find(v: View, label: String): View? = if (v is TextView && v.text.toString() == label) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), label) } }

    @Test fun untitledChatLockIsAppliedToTheBadge() {
        // With an empty title, a lock chosen in the picker must still reach the handle badge,
        // which then shows the locked prefix and the language.
        chat("", title = "")
        adb("open_lang_picker")
        find(svc.aiDrawerController!!.field("rootBackdrop"), "日语")!!.performClick()
        event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        waitFor("locked badge") { views().any { v -> texts(v).contains("锁·日语 ▾") } }
    }

    @Test fun actionsAreRefusedWithoutLoginOrAfterTheTrial() {
        // Without a session, snapshot is refused with the log-in toast and the app opens on tab 0.
        // After the trial expires and a fresh sync runs, shake is refused with the trial-ended
        // toast, tab 3 opens and no overlay is shown.
        PrefsStore.clearSession()
        adb("snapshot")
        assertEquals("请先登录星帆账号（登录即激活 30 天免费试用）", ShadowToast.getTextOfLatestToast())
        assertEquals(0, lastStarted()!!.getIntExtra("open_tab", -1))

        val email = StandIn.signUp()
        StandIn.server.expireTrial(email)
        // The sync runs to completion here, so the service already holds the guest entitlement
        // when the command arrives.
        kotlinx.coroutines.runBlocking { VipSyncEngine.runInitialSync() }
        adb("shake")
        assertEquals("30 天免费试用已结束，请开通正式 VIP 继续使用", ShadowToast.getTextOfLatestToast())
        assertEquals(3, lastStarted()!!.getIntExtra("open_tab", -1))
        assertEquals(RenderMode.HIDDEN, canvas.mode)
    }

    /**
     * Sends one linear-acceleration reading on the x axis and drains the main looper.
     */
    private fun peak(x: Float) {
        Thread.sleep(100) // the detector reads the wall clock
        shadowOf(svc.getSystemService(SensorManager::class.java))
            .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(linear).setValues(floatArrayOf(x, 0f, 0f)).build())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * One 18 peak alone does nothing. After its window closes, two opposite peaks close together
     * count as a shake and open the static freeze.
     */
    @Test fun shakePatternTriggersTheContextActionAndOnePeakDoesNot() {
        val detector = svc.shakeDetector!!
        assertTrue(detector.listeningActive)
        peak(18f)
        assertEquals(RenderMode.HIDDEN, canvas.mode)
        Thread.sleep(700) // the window of the first peak closes
        peak(18f); peak(-18f)
        assertEquals(RenderMode.STATIC_FREEZE, canvas.mode)
        assertTrue(toast().startsWith("摇一摇：已定格全屏中文"))

        // Turning the setting off must unregister the listener, which shows as listeningActive
        // becoming false.
        PrefsStore.isShakeToTranslateEnabled = false
        waitFor("shake off") { !detector.listeningActive }
    }

    @Test fun guardPostsItsOngoingNotificationWithTheAccountStatus() {
        // Connecting started the foreground guard service. Each call to title() builds a fresh
        // instance from that intent and reads its last foreground notification, which must be on
        // the guard channel and ongoing.
        val started = shadowOf(StandIn.ctx).nextStartedService
        assertEquals(QipaoForegroundService::class.java.name, started.component!!.className)
        fun title() = shadowOf(Robolectric.buildService(QipaoForegroundService::class.java, started).create().get())
            .lastForegroundNotification.also {
                assertEquals("mz_qipao_guard_v1", it.channelId)
                assertTrue(it.flags and Notification.FLAG_ONGOING_EVENT != 0)
            }.extras.getString(Notification.EXTRA_TITLE)!!
        // With an active trial the title shows the days remaining, and after logout it asks the
        // user to log in.
        assertTrue(title(), title().contains("30天免费试用中（剩 "))
        PrefsStore.clearSession()
        assertTrue(title().endsWith("请先登录激活 30 天免费试用"))

        // No guard before privacy consent.
        PrefsStore.setPrivacyConsent(false)
        // Connecting again without consent must not start the guard.
        QipaoAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
        assertEquals(null, shadowOf(StandIn.ctx).nextStartedService)
    }

    @Test fun selfTestDraftCapsuleAndWaterDropCommandsNeedAdbAndTheToken() {
        // set_test_draft and clear_draft change the input through ACTION_SET_TEXT.
        adb("set_test_draft")
        assertEquals("您好，这款草本精华纯植物提取，温和无副作用", draft)
        adb("clear_draft")
        assertEquals("", draft)
        PrefsStore.setTopCapsuleCustomPos(40, 300)
        adb("reset_capsule_pos")
        // reset_capsule_pos clears the saved position, which then reads back as Y -1.
        assertEquals(-1, PrefsStore.topCapsuleCustomY)
        adb("preview_waterdrop")
        // preview_waterdrop sets the canvas's wave hint.
        assertEquals("定格译本屏", canvas.field<String>("waveHint"))

        // Three snapshots are refused, each failing on one condition: a wrong token, DUMP denied,
        // and ADB switched off with DUMP granted again. None of them may leave the canvas showing.
        adb("snapshot", token = "wrong")
        shadowOf(StandIn.ctx).denyPermissions(Manifest.permission.DUMP) // sent by an app, not the adb shell
        adb("snapshot")
        shadowOf(StandIn.ctx).grantPermissions(Manifest.permission.DUMP)
        Settings.Global.putInt(StandIn.ctx.contentResolver, Settings.Global.ADB_ENABLED, 0)
        adb("snapshot")
        assertEquals(RenderMode.HIDDEN, canvas.mode)
    }

    @Test fun handlesHideOnScreenOffOwnAppAndLauncher() {
        // The handle hides when the screen turns off, over this app's own activity and over the
        // launcher package, and it shows again on each window-state event from the chat.
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        waitFor("handle shown") { ball.field<Boolean>("masterVisible") }
        svc.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)); shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ball.field<Boolean>("masterVisible"))

        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        waitFor("shown again") { ball.field<Boolean>("masterVisible") }
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, svc.packageName, "com.daltetix.qipao.ui.MainActivity")
        assertFalse(ball.field<Boolean>("masterVisible"))

        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        waitFor("shown again") { ball.field<Boolean>("masterVisible") }
        // The window now belongs to com.miui.home, and the event from that package must hide the
        // handle.
        chat("", pkg = "com.miui.home")
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.miui.home")
        waitFor("hidden over the launcher") { !ball.field<Boolean>("masterVisible") }
    }
}
