/*
 * The onboarding wizard MainActivity shows until privacy consent, login and the wizard itself are
 * done, or while it is forced. The privacy gate comes first, then the account form, then the seven
 * steps of QuantumWizardStepMeta, each with its demo clip and voice-over (muted through PrefsStore):
 * account, overlay, accessibility service, background keep-alive and notifications, control style,
 * shake test and the start. Permission states are read again on every ON_RESUME of the screen. The
 * last step records completion in PrefsStore and hands back the chat app to open, or null.
 */
package com.daltetix.qipao.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Build
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.daltetix.qipao.R
import com.daltetix.qipao.model.OverlayControlStyle
import com.daltetix.qipao.rom.RomPermissionHelper
import com.daltetix.qipao.service.ShakeTranslateDetector
import com.daltetix.qipao.storage.PrefsStore
import com.daltetix.qipao.ui.theme.EmeraldPrimary
import com.daltetix.qipao.ui.theme.SlateMuted
import kotlin.jvm.internal.Ref

/**
 * The cast is unchecked and erased, so the caller must pass a value of the state's real type. A
 * mismatch is not caught here; it surfaces only when a reader casts the value back.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> MutableState<*>.put(value: T) { (this as MutableState<T>).value = value }
/**
 * These helpers work over raw state holders. Each getter casts value back to a fixed type, so a
 * holder passed to one must only ever hold that type, or null for the MediaPlayer pair.
 */
internal fun getWizardAuthMode(state: MutableIntState): Int = state.intValue
internal fun setOtpCountdown(state: MutableIntState, value: Int) { state.intValue = value }
internal fun getOtpCodeInput(state: MutableState<*>): String = state.value as String
internal fun getConfirmPasswordInput(state: MutableState<*>): String = state.value as String
internal fun setBusy(state: MutableState<*>, value: Boolean) = state.put(value)
internal fun setForceSwitchAccount(state: MutableState<*>, value: Boolean) = state.put(value)
internal fun setErrorBanner(state: MutableState<*>, value: String?) = state.put(value)
internal fun setInfoBanner(state: MutableState<*>, value: String?) = state.put(value)
internal fun setSendingOtp(state: MutableState<*>, value: Boolean) = state.put(value)
internal fun setVoicePlaying(state: MutableState<*>, value: Boolean) = state.put(value)
internal fun getStepVideoPlayer(state: MutableState<*>): MediaPlayer? = state.value as MediaPlayer?
internal fun setStepVideoPlayer(state: MutableState<*>, value: MediaPlayer?) = state.put(value)

/**
 * Both colors are fully opaque. CardFill is also the idle fill of tabs, cards, chips and the back
 * button. WizardButton picks its text color by comparing its fill with EmeraldPrimary.
 */
private val WizardBackground = Color(0xFF04070E)
private val CardFill = Color(0xFF0E1624)

/**
 * Each entry's first argument must equal its list position. WizardSteps looks steps up by list
 * position but highlights a tab by comparing s.index with step. Its content switch hard-codes
 * indices 0 to 5 and treats any other index as the final chat-app step, so reordering entries
 * changes what each tab shows.
 */
private val quantumWizardSteps = listOf(
    QuantumWizardStepMeta(0, "Q-01", "账号", "账号已锚定", "30 天全功能试用已绑定本机", "账号已登录，接下来一分钟完成设置。", R.raw.onboard_voice_1, R.raw.onboard_demo_1),
    QuantumWizardStepMeta(1, "Q-02", "悬浮窗", "开启悬浮窗权限", "译文气泡与控制按钮要显示在聊天界面之上", "请允许显示在其他应用上层。", R.raw.onboard_voice_2, R.raw.onboard_demo_2),
    QuantumWizardStepMeta(2, "Q-03", "无障碍", "开启无障碍服务", "识别聊天文字与输入框草稿，原地秒译", "请在无障碍设置中开启本应用的服务。", R.raw.onboard_voice_3, R.raw.onboard_demo_3),
    QuantumWizardStepMeta(3, "Q-04", "保活", "后台常驻", "关闭电池优化、允许自启动与常驻通知，防止服务被系统清理", "请关闭电池优化并允许自启动。", R.raw.onboard_voice_4, R.raw.onboard_demo_4),
    QuantumWizardStepMeta(4, "Q-05", "样式", "选择控制样式", "四种控制方式，之后可在首页随时更换", "选一种顺手的控制样式。", R.raw.onboard_voice_5, R.raw.onboard_demo_5),
    QuantumWizardStepMeta(5, "Q-06", "摇一摇", "摇一摇测试", "手腕轻摇即可秒译，先试一下灵敏度", "拿起手机轻轻摇一摇。", R.raw.onboard_voice_6, R.raw.onboard_demo_6),
    QuantumWizardStepMeta(6, "Q-07", "出发", "一切就绪", "打开聊天应用，开始跨境实时同传", "设置完成，打开聊天应用试试吧。", R.raw.onboard_voice_7, R.raw.onboard_demo_7),
)

/** The tactile clip and its voice for a control style, shown once a style is picked. */
private fun tactileMedia(style: OverlayControlStyle): Pair<Int, Int> = when (style) {
    // The when has no else branch, so it must cover every OverlayControlStyle. A new style fails
    // to compile here until it gets a pair. The first element is the clip and the second is the
    // voice, matching the destructuring in WizardSteps.
    OverlayControlStyle.TOP_DYNAMIC_CAPSULE -> R.raw.onboard_tactile_capsule to R.raw.onboard_tactile_voice_capsule
    OverlayControlStyle.SIDE_NO_SWIPE_BAR -> R.raw.onboard_tactile_sidebar to R.raw.onboard_tactile_voice_sidebar
    OverlayControlStyle.CLASSIC_FLOATING_ORB -> R.raw.onboard_tactile_orb to R.raw.onboard_tactile_voice_orb
    OverlayControlStyle.PURE_SHAKE_STEALTH -> R.raw.onboard_tactile_shake to R.raw.onboard_tactile_voice_shake
}

/** Overlay, accessibility service, battery exemption and notifications, in that order. */
private fun readPermissionStates(context: Context): List<Boolean> = listOf(
    RomPermissionHelper.hasOverlayPermission(context),
    RomPermissionHelper.isAccessibilityServiceEnabled(context),
    RomPermissionHelper.INSTANCE.isIgnoringBatteryOptimizations(context),
    Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED,
)

/**
 * Each pair is a display name and a package name. The package name is what onFinish receives when
 * the user opens that app from the last step.
 */
private val chatApps = listOf("WhatsApp" to "com.whatsapp", "Telegram" to "org.telegram.messenger")

/**
 * Picks one of three screens from PrefsStore state: the privacy gate, the account form, or the
 * wizard steps.
 */
@Composable
fun FuturisticOnboardingWizardScreen(
    forced: Boolean,
    requestedStep: Int,
    onPermissionStateChanged: () -> Unit,
    onFinish: (targetPackage: String?) -> Unit,
    onExit: () -> Unit,
) {
    // The tick is used only as a remember key. Whenever it changes, consent and login are read
    // again from PrefsStore; without the key, the first values read would be kept for the life of
    // the composition.
    val tick by PrefsStore.stateTick.collectAsState()
    val hasConsent = remember(tick) { PrefsStore.hasPrivacyConsent() }
    val loggedIn = remember(tick) { PrefsStore.isLoggedIn() }
    // This flag lives above WizardSteps so that the account step's switch chip can bring back the
    // form while loggedIn is still true. It stays set until AuthWelcomeScreen reports success.
    val forceSwitchAccount = remember { mutableStateOf(false) }
    // The gates are checked in a fixed order: consent before anything else, then the account, then
    // the steps.
    if (!hasConsent) {
        // Consent is stored before the caller is told, so a caller that reads PrefsStore in its
        // callback already sees it granted.
        PrivacyConsentGateScreen(
            onAgree = {
                PrefsStore.setPrivacyConsent(true)
                onPermissionStateChanged()
            },
            onExit = onExit,
        )
    } else if (!loggedIn || forceSwitchAccount.value) {
        // Success only clears the switch flag. Moving on to the steps also needs loggedIn to read
        // true after the next tick.
        AuthWelcomeScreen(onAuthenticated = { setForceSwitchAccount(forceSwitchAccount, false) })
    } else {
        WizardSteps(forced, requestedStep, forceSwitchAccount, onPermissionStateChanged, onFinish)
    }
}

@Composable
private fun WizardSteps(
    forced: Boolean,
    requestedStep: Int,
    forceSwitchAccount: MutableState<Boolean>,
    onPermissionStateChanged: () -> Unit,
    onFinish: (String?) -> Unit,
) {
    val context = LocalContext.current
    val lastStep = quantumWizardSteps.lastIndex
    // The step is keyed on requestedStep, so a new request from the caller resets the wizard to
    // it. coerceIn keeps the lookup below in range: a request of 9 becomes 6, and -1 becomes 0.
    var step by remember(requestedStep) { mutableIntStateOf(requestedStep.coerceIn(0, lastStep)) }
    val meta = quantumWizardSteps[step]
    // Mute and style are read from PrefsStore once, then kept in step with the writes made on this
    // screen.
    var muted by remember { mutableStateOf(PrefsStore.isOnboardingVoiceMuted) }
    var style by remember { mutableStateOf(PrefsStore.overlayControlStyle) }
    // This stays false until a style card is tapped. Until then, step 4 plays its generic clip;
    // after a tap it plays the tactile clip for the chosen style.
    var stylePicked by remember { mutableStateOf(false) }

    // Each return to the screen (from a settings page, say) reads the permissions again and
    // reports a change to the caller.
    var permissions by remember { mutableStateOf(readPermissionStates(context)) }
    // The whole four-element list is compared, so the caller is told only when some state really
    // changed. For example, [false, true, true, true] becoming [true, true, true, true] triggers
    // one callback.
    val recheck = {
        val now = readPermissionStates(context)
        if (now != permissions) {
            permissions = now
            onPermissionStateChanged()
        }
    }
    // ON_RESUME fires on return from a system settings page opened by one of the permission rows.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { recheck() }
    // The result of the runtime notification dialog comes back through this callback and is
    // checked the same way.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { recheck() }

    // Example: on step 4, after picking CLASSIC_FLOATING_ORB, the screen plays onboard_tactile_orb
    // with its voice. On any other step, or on step 4 before a pick, it uses the step's own pair.
    val (videoRes, voiceRes) = if (step == 4 && stylePicked) tactileMedia(style) else meta.videoResId to meta.voiceResId

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WizardBackground)
            .padding(18.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(meta.codeTag, color = EmeraldPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // The mute choice is saved at once. Because StepVoice's effect is keyed on muted,
            // toggling it reruns that effect.
            WizardChip(if (muted) "语音讲解：关" else "语音讲解：开") {
                muted = !muted
                PrefsStore.isOnboardingVoiceMuted = muted
            }
            // Only a forced run shows this way home. Finishing here with null does not record
            // completion.
            if (forced) {
                Spacer(Modifier.width(8.dp))
                WizardChip("返回首页") { onFinish(null) }
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Any tab can be tapped, so steps need not be done in order, and the last step can be
            // reached without granting anything.
            quantumWizardSteps.forEach { s ->
                Text(
                    s.shortTab,
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (s.index == step) EmeraldPrimary else CardFill)
                        .clickable { step = s.index }
                        .padding(vertical = 5.dp),
                    color = if (s.index == step) Color.Black else SlateMuted,
                    fontSize = 10.5.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // Both media composables are keyed by resource id, so a change of step or style replaces
        // the clip and the voice.
        StepVideo(videoRes)
        StepVoice(voiceRes, muted)
        Spacer(Modifier.height(12.dp))

        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(meta.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(meta.subtitle, color = SlateMuted, fontSize = 12.5.sp)
            Text("🔊 ${meta.voiceScript}", color = Color(0xFF6EE7B7), fontSize = 11.5.sp)
            when (step) {
                // The profile and entitlement are read straight from PrefsStore on each
                // recomposition. A null profile shows empty name and email on either side of the
                // dot.
                0 -> {
                    val user = PrefsStore.userProfile
                    val vip = PrefsStore.getVipEntitlement()
                    WizardCard("${user?.displayName.orEmpty()} · ${user?.email.orEmpty()}", "${vip.planLabel} · 剩余 ${vip.daysRemaining} 天")
                    WizardChip("切换账号") { setForceSwitchAccount(forceSwitchAccount, true) }
                }
                // Indices follow readPermissionStates: 0 is overlay, 1 is the accessibility
                // service, 2 is battery exemption and 3 is notifications.
                1 -> PermissionRow("悬浮窗权限", permissions[0]) { RomPermissionHelper.INSTANCE.openOverlayPermissionSettings(context) }
                2 -> {
                    PermissionRow("无障碍服务", permissions[1]) { RomPermissionHelper.INSTANCE.openAccessibilitySettings(context) }
                    Text(RomPermissionHelper.INSTANCE.romAccessibilityGuideHint, color = SlateMuted, fontSize = 12.sp)
                }
                3 -> {
                    PermissionRow("忽略电池优化", permissions[2]) { RomPermissionHelper.INSTANCE.requestIgnoreBatteryOptimizations(context) }
                    // Auto-start has no readable state, so null is passed. The row then always
                    // offers "去设置" and never shows "已开启".
                    PermissionRow("自启动", null) { RomPermissionHelper.INSTANCE.openRomAutoStartSettings(context) }
                    // Below API 33, permissions[3] is always true, so this row shows "已开启". The
                    // SDK check inside the handler keeps the launch off older versions in any
                    // case.
                    PermissionRow("常驻通知", permissions[3]) {
                        if (Build.VERSION.SDK_INT >= 33) notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
                4 -> {
                    // Tapping a card writes the style to PrefsStore right away, so the choice
                    // holds even if the wizard is never finished.
                    OverlayControlStyle.values().forEach { s ->
                        WizardCard(s.title, s.desc, selected = s == style) {
                            PrefsStore.overlayControlStyle = s
                            style = s
                            stylePicked = true
                        }
                    }
                    // The teaching view gets the chosen style together with the dock side and idle
                    // alpha currently in PrefsStore.
                    InteractiveTactileTeachingTheater(style, PrefsStore.ballDockRight, PrefsStore.overlayIdleAlpha)
                }
                5 -> ShakeTest(context)
                // Only chat apps installed on the phone are offered.
                else -> chatApps.filter { context.packageManager.getLaunchIntentForPackage(it.second) != null }.forEach { (name, pkg) ->
                    WizardChip("打开 $name 开始使用") {
                        // Opening a chat app also marks the wizard complete before the package is
                        // handed back. If neither app is installed, no chip appears and the bottom
                        // button is the only way out.
                        PrefsStore.setCompletedFullQuantumWizardV1(true)
                        onFinish(pkg)
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The back button is hidden on step 0. On the last step, the forward button becomes
            // the finish button.
            if (step > 0) {
                WizardButton("上一步", Modifier.weight(1f), CardFill) { step -= 1 }
            }
            WizardButton(if (step < lastStep) "下一步" else "完成，进入首页", Modifier.weight(1.6f), EmeraldPrimary) {
                if (step < lastStep) {
                    step += 1
                } else {
                    // Completion is recorded before onFinish, so the caller sees the wizard as
                    // done when it handles the finish.
                    PrefsStore.setCompletedFullQuantumWizardV1(true)
                    onFinish(null)
                }
            }
        }
    }
}

/** The step's muted, looping demo clip on a TextureView; the player is released when the clip changes or leaves. */
@Composable
private fun StepVideo(videoRes: Int) {
    val context = LocalContext.current
    // The holder is remembered outside key(videoRes), so the same one is handed to each new
    // surface listener and effect when the clip changes.
    val playerRef = remember { mutableStateOf<MediaPlayer?>(null) }
    // An AndroidView runs its factory only once. Keying on the resource id discards the old
    // TextureView and builds a new one with a listener for the new clip.
    key(videoRes) {
        AndroidView(
            factory = { TextureView(it).apply { surfaceTextureListener = StepVideoSurfaceListener(context, videoRes, it, playerRef) } },
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .clip(RoundedCornerShape(14.dp)),
        )
        DisposableEffect(videoRes) { StepVideoDisposableEffect(this, playerRef) }
    }
}

/** Plays the step's voice-over once unless muted; it pauses when the screen pauses. */
@Composable
private fun StepVoice(voiceRes: Int, muted: Boolean) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val voicePlaying = remember { mutableStateOf(false) }
    // The effect reruns whenever the voice resource or the mute flag changes.
    DisposableEffect(voiceRes, muted) {
        // The mutable box lets the observer, the create block and the dispose helper share one
        // player, even though the player is assigned after the observer is built.
        val player = Ref.ObjectRef<MediaPlayer?>()
        // This observer only pauses. Nothing here resumes the voice on ON_RESUME.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                runCatching { player.element?.pause() }
                setVoicePlaying(voicePlaying, false)
            }
        }
        // The observer is registered before the player is created, so a pause arriving during
        // setup is still seen.
        lifecycleOwner.lifecycle.addObserver(observer)
        if (!muted) {
            // MediaPlayer.create returns null when it cannot build a player, and ?.apply then
            // skips the rest. runCatching absorbs anything create or start throws, so a bad clip
            // leaves the step silent instead of failing composition.
            runCatching {
                player.element = MediaPlayer.create(context, voiceRes)?.apply {
                    setOnCompletionListener { setVoicePlaying(voicePlaying, false) }
                    start()
                    setVoicePlaying(voicePlaying, true)
                }
            }
        }
        VoicePlaybackDisposableEffect(lifecycleOwner, observer, this, player, voicePlaying)
    }
}

/** Counts shakes with the detector the accessibility service uses, at the saved sensitivity. */
@Composable
private fun ShakeTest(context: Context) {
    var shakes by remember { mutableIntStateOf(0) }
    // The detector is built once per composition of this test. Sensitivity is handed over as a
    // function rather than a value, and each callback bumps the counter that drives the card text.
    val detector = remember { ShakeTranslateDetector(context, { PrefsStore.shakeSensitivity }, { shakes += 1 }) }
    // Keyed on the remembered detector, listening is switched on once when the test appears.
    DisposableEffect(detector) {
        detector.setListeningActive(true)
        ShakeListeningDisposableEffect(detector)
    }
    // Example: after three callbacks the card reads "已感应到 3 次摇一摇".
    WizardCard(
        if (shakes > 0) "已感应到 $shakes 次摇一摇" else "请拿起手机，手腕轻轻一摇",
        "当前灵敏度：${PrefsStore.shakeSensitivity.label}",
    )
}

/**
 * granted is three-valued. true shows "已开启"; false offers "去开启"; null, meaning the state can't be
 * read, offers "去设置".
 */
@Composable
private fun PermissionRow(title: String, granted: Boolean?, onOpen: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(CardFill)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        if (granted == true) {
            Text("已开启", color = EmeraldPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        } else {
            WizardChip(if (granted == null) "去设置" else "去开启", onOpen)
        }
    }
}

/**
 * The card is clickable only when onClick is given. An unselected card gets a transparent border,
 * so selecting it changes color without changing size.
 */
@Composable
private fun WizardCard(title: String, text: String, selected: Boolean = false, onClick: (() -> Unit)? = null) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(CardFill)
            .border(1.dp, if (selected) EmeraldPrimary else Color.Transparent, RoundedCornerShape(12.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(12.dp)
    ) {
        Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(text, color = SlateMuted, fontSize = 12.sp)
    }
}

@Composable
private fun WizardChip(text: String, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(CardFill)
            .border(0.8.dp, EmeraldPrimary, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = EmeraldPrimary,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Text is black on EmeraldPrimary and white on any other fill, which is decided by color equality
 * with that constant.
 */
@Composable
private fun WizardButton(text: String, modifier: Modifier, fill: Color, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .height(48.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(fill)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (fill == EmeraldPrimary) Color.Black else Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
