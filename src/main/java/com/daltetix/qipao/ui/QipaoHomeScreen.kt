/*
 * The signed-in home screen, light on CanvasLight, with four tabs: the dashboard (master switch,
 * overlay and accessibility state, the way back into the wizard), settings (the PrefsStore values
 * the service reads, languages and protected terms), help (tutorial video, feedback, support and
 * community QR) and the account (entitlement card, activation code, seat moves, e-mail binding and
 * password reset, update check, logout and account cancellation). Every server action is one of
 * the ui/ action functions, run in this screen's coroutine scope.
 */
package com.daltetix.qipao.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.view.TextureView
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.daltetix.qipao.model.AppUpdateManifest
import com.daltetix.qipao.model.BubbleDisplayMode
import com.daltetix.qipao.model.BubbleFontSize
import com.daltetix.qipao.model.OutgoingTriggerMode
import com.daltetix.qipao.model.OverlayControlStyle
import com.daltetix.qipao.model.ProtectedTermItem
import com.daltetix.qipao.model.ReadingTriggerMode
import com.daltetix.qipao.model.ShakeSensitivity
import com.daltetix.qipao.model.SupportConstants
import com.daltetix.qipao.model.SupportedLanguages
import com.daltetix.qipao.model.TranslateEngineType
import com.daltetix.qipao.model.VipEntitlement
import com.daltetix.qipao.network.AppUpdateManager
import com.daltetix.qipao.network.QipaoApiClient
import com.daltetix.qipao.network.fetchCommunityGroupQrBitmap
import com.daltetix.qipao.rom.RomPermissionHelper
import com.daltetix.qipao.service.QipaoForegroundService
import com.daltetix.qipao.storage.PrefsStore
import com.daltetix.qipao.storage.TranslationCacheDb
import com.daltetix.qipao.ui.theme.CanvasLight
import com.daltetix.qipao.ui.theme.CarbonInk
import com.daltetix.qipao.ui.theme.EmeraldPrimary
import com.daltetix.qipao.ui.theme.HairlineBorder
import com.daltetix.qipao.ui.theme.SlateMuted
import com.daltetix.qipao.ui.theme.SlateSecondary
import com.daltetix.qipao.ui.theme.SubtleFill
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The tab order here sets the indices 0 to 3 that the tab state, the when in QipaoHomeScreen and
 * the initial tab index all use. Reordering this list without changing the when would pair labels
 * with the wrong content.
 */
private val HomeTabs = listOf("工作台" to Icons.Filled.Home, "翻译设置" to Icons.Filled.Settings, "帮助" to Icons.Filled.Info, "会员与账号" to Icons.Filled.Person)

/**
 * 首页：工作台 / 翻译设置 / 帮助 / 会员与账号。A new intent re-selects the requested tab and help
 * section; each change of permissionRefreshTick (resume and new intents) re-reads the permission
 * state; a requested help section opens the help tab.
 */
@Composable
fun QipaoHomeScreen(
    permissionRefreshTick: Long,
    initialTabIndex: Int,
    initialHelpSection: Int,
    onOpenQuantumWizard: () -> Unit
) {
    val context = LocalContext.current
    // This scope belongs to the home screen's composition, so launched jobs such as the
    // cancellation request outlive the closed dialog but are cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Keyed on the activity's intent: a new intent re-selects the tab, a plain resume keeps it.
    val intent = (context as? android.app.Activity)?.intent
    // A requested help section (any value of 0 or more) forces the help tab. Otherwise the index
    // is clamped: 7 becomes 3 and -1 becomes 0. When any of the three keys changes, the
    // initializer runs again and the tab the user picked is thrown away.
    var tab by remember(initialTabIndex, initialHelpSection, intent) {
        mutableIntStateOf(if (initialHelpSection >= 0) 2 else initialTabIndex.coerceIn(0, 3))
    }
    // While this is non-null, UpdateDialog is shown. Both the automatic check and the manual
    // button in the account tab fill it, and closing the dialog clears it.
    var updateManifest by remember { mutableStateOf<AppUpdateManifest?>(null) }
    // One flag is shared by the automatic check and the account tab's button, so the button shows
    // as checking and stays disabled while the automatic check runs.
    val checkingUpdate = remember { mutableStateOf(false) }
    // Dialogs live here, not in a tab, so the e-mail dialog survives a tab change and a trip
    // to the mail app for the code.
    var emailDialogBindMode by remember { mutableStateOf<Boolean?>(null) }
    var showDeleteDialog by remember { mutableStateOf(false) }

    // 自动检查更新：开关打开且距上次检查满 24 小时；已忽略的版本不再弹窗
    LaunchedEffect(Unit) {
        // 86_400_000 ms is 24 hours. For example, if the last check was 23 hours ago this block is
        // skipped, and if it was 25 hours ago it runs. It runs once each time the home screen
        // enters composition.
        if (PrefsStore.isAutoUpdateCheckEnabled && System.currentTimeMillis() - PrefsStore.lastUpdateCheckAtMs > 86_400_000L) {
            // The timestamp is written before the check starts, so a check that fails still
            // counts, and the next automatic attempt waits another full day.
            PrefsStore.lastUpdateCheckAtMs = System.currentTimeMillis()
            // The flag is set here before it is handed to the action, the same way the manual
            // button sets it.
            checkingUpdate.value = true
            // Only here is the manifest dropped when its version code equals the ignored one. The
            // manual check passes its result straight through, so it still shows an ignored
            // version.
            checkLatestVersionAction(context, { m -> if (m.latestVersionCode != PrefsStore.ignoredUpdateVersionCode) updateManifest = m }, checkingUpdate)
        }
    }

    // The content column takes weight 1, meaning all the height left after the bottom tab bar, so
    // the bar stays pinned at the bottom.
    Column(modifier = Modifier.fillMaxSize().background(CanvasLight)) {
        // verticalScroll comes before padding, so the 16 dp padding scrolls with the content. The
        // tab composables emit straight into this column, so the 14 dp spacing applies between
        // their top-level cards.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The else branch handles index 3 and any other value, but the clamping above keeps
            // the tab inside 0 to 3.
            when (tab) {
                0 -> DashboardTab(permissionRefreshTick, onOpenQuantumWizard)
                1 -> SettingsTab()
                // This state is remembered inside the when branch. Leaving the help tab discards
                // it, and coming back starts again from initialHelpSection, which is -1 when no
                // section was requested, so all sections start closed.
                2 -> HelpTab(remember(initialHelpSection, intent) { mutableIntStateOf(initialHelpSection) })
                else -> AccountTab(checkingUpdate, { updateManifest = it }, { emailDialogBindMode = it }, { showDeleteDialog = true })
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White).border(0.6.dp, HairlineBorder).padding(vertical = 6.dp)
        ) {
            // Each item's position in HomeTabs is the tab index it selects, and the weight splits
            // the bar into four equal widths.
            HomeTabs.forEachIndexed { i, (label, icon) ->
                TabItem(label, icon, tab == i, Modifier.weight(1f)) { tab = i }
            }
        }
    }

    // The dialogs are declared after the layout, outside any tab. An AlertDialog opens in its own
    // window, so it shows whichever tab is selected.
    updateManifest?.let { m -> UpdateDialog(m, onClose = { updateManifest = null }) }
    // true opens the bind flow and false opens the password reset. The profile e-mail is read at
    // composition and becomes the prefilled address in reset mode.
    emailDialogBindMode?.let { bind -> AccountEmailDialog(bind, PrefsStore.userProfile?.email.orEmpty()) { emailDialogBindMode = null } }
    if (showDeleteDialog) {
        // The confirm button closes the dialog first and then launches the request in the screen's
        // scope, so the request keeps running after the dialog is gone.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("确认申请注销账号？", color = CarbonInk, fontWeight = FontWeight.Bold) },
            text = { Text("确认后将立即清除本设备登录凭证及移动端绑定记录。", color = SlateSecondary) },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    scope.launch { requestAccountCancellationAction(context) }
                }) { Text("确认注销", color = Color(0xFFDC2626), fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { Text("取消", color = SlateSecondary) }
            }
        )
    }
}

/**
 * A tab cell in the bottom bar. The caller passes the weight modifier, and the whole column (icon
 * and label) is the tap target.
 */
@Composable
private fun TabItem(label: String, icon: ImageVector, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier = modifier.clickable(onClick = onClick).padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon has no description because the label text under it already names the tab.
        Icon(icon, contentDescription = null, tint = if (selected) EmeraldPrimary else SlateMuted, modifier = Modifier.size(22.dp))
        Text(label, color = if (selected) CarbonInk else SlateSecondary, fontSize = 11.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
    }
}

// ---------------------------------------------------------------- 工作台

@Composable
private fun DashboardTab(permissionRefreshTick: Long, onOpenQuantumWizard: () -> Unit) {
    // The dashboard uses two separate refresh signals. permissionRefreshTick re-reads the system
    // permission state, and PrefsStore.stateTick re-reads the stored values.
    val context = LocalContext.current
    val tick by PrefsStore.stateTick.collectAsState()
    // The overlay and accessibility checks run again only when permissionRefreshTick changes. A
    // permission granted in system settings therefore shows here only after that tick moves, for
    // example on resume.
    val hasOverlay = remember(permissionRefreshTick) { RomPermissionHelper.hasOverlayPermission(context) }
    val accessibilityReady = remember(permissionRefreshTick) { RomPermissionHelper.isAccessibilityServiceEnabled(context) }
    // The switch shows the value cached for the current stateTick, so a new value written by the
    // switch appears only once stateTick changes.
    val masterOn = remember(tick) { PrefsStore.isBubbleMasterEnabled }
    val user = remember(tick) { PrefsStore.userProfile }

    // With no stored profile or display name, the greeting falls back to a generic form of
    // address.
    Text("你好，${user?.displayName ?: "外贸伙伴"}", color = CarbonInk, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    HomeCard("实时翻译") {
        // The switch writes the stored flag first, then starts or stops the foreground guard to
        // match.
        SwitchRow("翻译悬浮总开关", if (masterOn) "已开启：聊天界面自动显示翻译控件" else "已关闭：不显示任何悬浮控件", masterOn) { on ->
            PrefsStore.isBubbleMasterEnabled = on
            // As MainActivity does: the guard runs only with overlay, accessibility and the switch on.
            if (on && hasOverlay && accessibilityReady) QipaoForegroundService.startGuard(context)
            // Turning the switch off always stops the guard, whatever the permission state.
            if (!on) QipaoForegroundService.stopGuard(context)
        }
    }
    HomeCard("权限状态") {
        // Each row opens the matching system settings page when tapped, even if the permission is
        // already granted.
        PermissionRow("悬浮窗权限", hasOverlay) { RomPermissionHelper.INSTANCE.openOverlayPermissionSettings(context) }
        PermissionRow("无障碍服务", accessibilityReady) { RomPermissionHelper.INSTANCE.openAccessibilitySettings(context) }
        // The ROM-specific guide hint appears only while the accessibility service is not enabled.
        if (!accessibilityReady) Hint(RomPermissionHelper.INSTANCE.getRomAccessibilityGuideHint())
    }
    HomeCard("新手向导") {
        Hint("重新观看功能演示、选择控件样式并逐项检查权限")
        // The wizard callback comes from the caller, so this tab does not decide how the wizard is
        // shown.
        DarkButton("重新打开新手向导", onClick = onOpenQuantumWizard)
    }
}

/**
 * Shows a permission row whose whole width is the tap target. The status text is green when the
 * permission is granted and red with an arrow when it is not.
 */
@Composable
private fun PermissionRow(title: String, granted: Boolean, onOpen: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onOpen).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, modifier = Modifier.weight(1f), color = CarbonInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(if (granted) "已开启" else "去开启 ›", color = if (granted) EmeraldPrimary else Color(0xFFDC2626), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

// ---------------------------------------------------------------- 翻译设置

@Composable
private fun SettingsTab() {
    // Every setting below is cached per stateTick, and each control writes straight to PrefsStore.
    // What is shown therefore updates only after PrefsStore bumps stateTick.
    val tick by PrefsStore.stateTick.collectAsState()
    val reading = remember(tick) { PrefsStore.readingTriggerMode }
    val outgoing = remember(tick) { PrefsStore.outgoingTriggerMode }
    val display = remember(tick) { PrefsStore.bubbleDisplayMode }
    val fontSize = remember(tick) { PrefsStore.bubbleFontSize }
    val style = remember(tick) { PrefsStore.overlayControlStyle }
    val shakeOn = remember(tick) { PrefsStore.isShakeToTranslateEnabled }
    val sensitivity = remember(tick) { PrefsStore.shakeSensitivity }
    val engine = remember(tick) { PrefsStore.translateEngine }
    val readingLang = remember(tick) { PrefsStore.readingLang }
    val outgoingLang = remember(tick) { PrefsStore.defaultOutgoingLang }
    val outgoingBubbles = remember(tick) { PrefsStore.isTranslateOutgoingBubbles }
    val pauseMs = remember(tick) { PrefsStore.autoPauseDelayMs }
    val doublePeriod = remember(tick) { PrefsStore.isDoublePeriodQuickTranslateEnabled }
    val onlyChatApps = remember(tick) { PrefsStore.isOnlyShowBallInChatApps }
    val haptic = remember(tick) { PrefsStore.isHapticFeedbackEnabled }
    val glow = remember(tick) { PrefsStore.isEdgeSubtleGlowVisible }
    val autoMatch = remember(tick) { PrefsStore.isAutoMatchCustomerLanguage }
    val chineseProtect = remember(tick) { PrefsStore.isChineseContactAutoProtect }
    // Unlike the values above, these two texts are local state not tied to stateTick. Typing shows
    // at once and is saved to PrefsStore on every keystroke, and a change made elsewhere is picked
    // up only when this tab is composed again.
    var pitch by remember { mutableStateOf(PrefsStore.salesPitchKnowledge) }
    var styleHint by remember { mutableStateOf(PrefsStore.personalStyleHint) }

    HomeCard("看信翻译") {
        // The order of the enum values sets the order of the rows, and the row whose value equals
        // the stored mode is highlighted.
        ReadingTriggerMode.values().forEach { m -> ChoiceRow(m.title, m.desc, m == reading) { PrefsStore.readingTriggerMode = m } }
        SwitchRow("翻译我发出的消息", "我方外语气泡也显示中文译文", outgoingBubbles) { PrefsStore.isTranslateOutgoingBubbles = it }
    }
    HomeCard("回信翻译") {
        OutgoingTriggerMode.values().forEach { m -> ChoiceRow(m.title, m.desc, m == outgoing) { PrefsStore.outgoingTriggerMode = m } }
        // The pause-delay chips appear only while the outgoing mode is AUTO_PAUSE.
        if (outgoing == OutgoingTriggerMode.AUTO_PAUSE) {
            val pauses = listOf(1000L, 1800L, 2500L, 3500L)
            // 1800 ms becomes 1800 / 1000f = 1.8, so the label reads "1.8 秒". If the stored delay
            // is not one of the four values, indexOf returns -1 and no chip is highlighted.
            ChipRow(pauses.map { "%.1f 秒".format(it / 1000f) }, pauses.indexOf(pauseMs)) { PrefsStore.autoPauseDelayMs = pauses[it] }
        }
        SwitchRow("双句号秒译", "中文草稿末尾连打「。。」立即翻译", doublePeriod) { PrefsStore.isDoublePeriodQuickTranslateEnabled = it }
    }
    HomeCard("译文样式") {
        BubbleDisplayMode.values().forEach { m -> ChoiceRow(m.title, m.subtitle, m == display) { PrefsStore.bubbleDisplayMode = m } }
        // The chip index and the enum index are the same because both come from
        // BubbleFontSize.values(), so tapping chip i stores values()[i].
        ChipRow(BubbleFontSize.values().map { it.label }, BubbleFontSize.values().indexOf(fontSize)) { PrefsStore.bubbleFontSize = BubbleFontSize.values()[it] }
    }
    HomeCard("悬浮控件样式") {
        OverlayControlStyle.values().forEach { m -> ChoiceRow(m.title, m.desc, m == style) { PrefsStore.overlayControlStyle = m } }
        // The cheat sheet follows the style stored for the current tick, not a style the user has
        // only tapped and not yet saved.
        ControlStyleCheatSheetRows(getControlStyleGuideSpec(style))
        SwitchRow("仅在聊天应用显示", "其他应用中隐藏悬浮控件", onlyChatApps) { PrefsStore.isOnlyShowBallInChatApps = it }
        SwitchRow("触感反馈", "操作控件时轻微振动", haptic) { PrefsStore.isHapticFeedbackEnabled = it }
        SwitchRow("边缘微光", "侧边手势条显示淡淡光晕", glow) { PrefsStore.isEdgeSubtleGlowVisible = it }
    }
    HomeCard("摇一摇翻译") {
        SwitchRow("摇一摇秒译", "看信时定格全屏中文，打字时秒译草稿", shakeOn) { PrefsStore.isShakeToTranslateEnabled = it }
        // The sensitivity chips appear only while shake-to-translate is on. The stored sensitivity
        // is kept when the switch is off.
        if (shakeOn) {
            ChipRow(ShakeSensitivity.values().map { it.label }, ShakeSensitivity.values().indexOf(sensitivity)) { PrefsStore.shakeSensitivity = ShakeSensitivity.values()[it] }
        }
    }
    HomeCard("翻译引擎") {
        TranslateEngineType.values().forEach { m -> ChoiceRow(m.label, m.badge, m == engine) { PrefsStore.translateEngine = m } }
    }
    HomeCard("默认语种") {
        // The reading language has no "auto" entry. Only the outgoing default offers automatic
        // matching.
        LanguagePicker("译文显示语种", readingLang, allowAuto = false) { PrefsStore.readingLang = it }
        LanguagePicker("回信默认外语", outgoingLang, allowAuto = true) { PrefsStore.defaultOutgoingLang = it }
        SwitchRow("按客户消息识别语种", "自动匹配每个会话的回信外语，关闭后用默认外语", autoMatch) { PrefsStore.isAutoMatchCustomerLanguage = it }
        SwitchRow("中文联系人自动保护", "客户发中文或 +86 号码时直接回中文", chineseProtect) { PrefsStore.isChineseContactAutoProtect = it }
    }
    HomeCard("AI 销冠回复") {
        // Each keystroke updates the local text and also writes it to PrefsStore, so nothing needs
        // an explicit save.
        AuthBareInput(value = pitch, onValueChange = { pitch = it; PrefsStore.salesPitchKnowledge = it }, placeholder = "产品卖点、报价底牌（AI 回复时参考）", modifier = Modifier.fillMaxWidth())
        AuthBareInput(value = styleHint, onValueChange = { styleHint = it; PrefsStore.personalStyleHint = it }, placeholder = "我的说话风格", modifier = Modifier.fillMaxWidth())
    }
    // The protected-terms card uses its own scope and reloads its list from the local database.
    ProtectedTermsCard()
}

/** Current language with a search (SupportedLanguages.filterAndRank) that picks another. */
@Composable
private fun LanguagePicker(title: String, code: String, allowAuto: Boolean, onPick: (String) -> Unit) {
    // open and query are local to each picker, so the two pickers on this card open and search on
    // their own.
    var open by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // The special code "auto" gets a fixed label. Any other code is looked up with
    // SupportedLanguages.findByCode.
    val current = if (code == "auto") "自动匹配客户语种" else SupportedLanguages.findByCode(code).pureZhTitle
    // The summary row is highlighted while the list is open, and tapping it opens or closes the
    // list.
    ChoiceRow(title, current, selected = open) { open = !open }
    if (open) {
        AuthBareInput(value = query, onValueChange = { query = it }, placeholder = "搜索语种（中文 / 英文 / 拼音）", modifier = Modifier.fillMaxWidth())
        // The "auto" entry is offered only when allowed and the search box is empty. After it come
        // at most 8 ranked matches, so at most 9 rows appear.
        val options = (if (allowAuto && query.isBlank()) listOf("auto" to "自动匹配客户语种") else emptyList()) +
            SupportedLanguages.filterAndRank(query).take(8).map { it.code to it.pureZhTitle }
        // Tapping an option reports its code, closes the list and clears the search, so the next
        // time it opens it starts fresh.
        options.forEach { (c, name) ->
            Text(
                name,
                modifier = Modifier.fillMaxWidth().clickable { onPick(c); open = false; query = "" }.padding(vertical = 7.dp, horizontal = 4.dp),
                color = if (c == code) EmeraldPrimary else CarbonInk,
                fontSize = 13.5.sp
            )
        }
    }
}

@Composable
private fun ProtectedTermsCard() {
    val scope = rememberCoroutineScope()
    val tick by PrefsStore.stateTick.collectAsState()
    // The list is loaded from the database again on each stateTick change. Because it is held in a
    // MutableState, an add or delete can also replace it directly without waiting for a tick.
    val terms = remember(tick) { mutableStateOf(TranslationCacheDb.getInstance().getProtectedTerms()) }
    val newTerm = remember { mutableStateOf("") }
    HomeCard("保护词（品牌 / 型号不翻译）") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AuthBareInput(value = newTerm.value, onValueChange = { newTerm.value = it }, placeholder = "输入不翻译的词", modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            // The add button is enabled only for non-blank input. Each add gets a fresh random
            // UUID as its id and the trimmed text as its term.
            SmallButton("添加", enabled = newTerm.value.isNotBlank()) {
                val item = ProtectedTermItem(UUID.randomUUID().toString(), newTerm.value.trim())
                // The list and the input state are passed along so that pushProtectedTerm can
                // update them after the push.
                scope.launch { pushProtectedTerm(item, terms, newTerm) }
            }
        }
        // A deleted term is sent disabled, so the next cloud sync does not bring it back.
        terms.value.filter { it.enabled }.forEach { t ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(t.term, modifier = Modifier.weight(1f), color = CarbonInk, fontSize = 14.sp)
                // The cloud push, the local delete and the list reload run in that order in one
                // coroutine, so the local row is removed only after the cloud call returns.
                Text("删除", modifier = Modifier.clickable {
                    scope.launch {
                        QipaoApiClient.pushProtectedTermToCloud(t.copy(enabled = false))
                        TranslationCacheDb.getInstance().deleteProtectedTerm(t.id)
                        // The list is read again from the database rather than having the one row
                        // filtered out, so it shows what was actually stored.
                        terms.value = TranslationCacheDb.getInstance().getProtectedTerms()
                    }
                }.padding(6.dp), color = Color(0xFFDC2626), fontSize = 13.sp)
            }
        }
    }
}

// ---------------------------------------------------------------- 帮助

@Composable
private fun HelpTab(section: MutableIntState) {
    // Holds three collapsible sections numbered 0 to 2. The shared section value says which one is
    // open, and -1 means all are closed.
    val context = LocalContext.current
    HelpSection(0, "视频教程", section) { TutorialVideoPlayer() }
    HelpSection(1, "问题反馈", section) {
        // This state is remembered inside the section content, so closing the section discards any
        // draft feedback and the submitting flag.
        val scope = rememberCoroutineScope()
        val feedbackText = remember { mutableStateOf("") }
        val submittingFb = remember { mutableStateOf(false) }
        // The decoration box draws the placeholder only while the text is empty. It always calls
        // inner(), so the cursor and the typed text still appear.
        BasicTextField(
            value = feedbackText.value,
            onValueChange = { feedbackText.value = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp).clip(RoundedCornerShape(12.dp)).background(SubtleFill).padding(12.dp),
            textStyle = TextStyle(color = CarbonInk, fontSize = 14.sp),
            cursorBrush = SolidColor(CarbonInk),
            decorationBox = { inner ->
                if (feedbackText.value.isEmpty()) Text("描述遇到的问题或改进建议", color = SlateMuted, fontSize = 13.3.sp)
                inner()
            }
        )
        // The button is enabled only for non-blank text while no submission is running.
        DarkButton(if (submittingFb.value) "提交中..." else "提交反馈", enabled = feedbackText.value.isNotBlank() && !submittingFb.value) {
            // The flag is set before the launch, so the button is disabled on the next
            // recomposition while the request is in flight.
            submittingFb.value = true
            // The trimmed text is sent, and the text and flag states are passed along so the
            // action can clear or reset them.
            scope.launch { submitFeedbackAction(context, feedbackText.value.trim(), feedbackText, submittingFb) }
        }
    }
    HelpSection(2, "客服与交流群", section) {
        // A null value means the QR code is still loading, so nothing is drawn for it until a
        // Result arrives.
        var qr by remember { mutableStateOf<Result<Bitmap>?>(null) }
        // The bitmap is fetched on the IO dispatcher once each time this section is composed, so
        // closing and reopening the section fetches it again.
        LaunchedEffect(Unit) { qr = withContext(Dispatchers.IO) { fetchCommunityGroupQrBitmap() } }
        DarkButton("联系在线客服") { openUrl(context, SupportConstants.CUSTOMER_SERVICE_URL) }
        Hint("微信扫码加入用户交流群")
        // onSuccess returns the same Result, which lets onFailure be chained on it. A failure
        // shows its message, or a fallback text when the message is null.
        qr?.onSuccess { Image(it.asImageBitmap(), contentDescription = "交流群二维码", modifier = Modifier.size(180.dp).align(Alignment.CenterHorizontally)) }
            ?.onFailure { Hint(it.message ?: "二维码加载失败") }
    }
}

/**
 * Makes a card behave as an accordion row. Tapping the open section's title sets the value to -1,
 * and tapping another title sets it to that index, which closes the previous one because only one
 * index is stored.
 */
@Composable
private fun HelpSection(index: Int, title: String, section: MutableIntState, content: @Composable ColumnScope.() -> Unit) {
    val open = section.intValue == index
    HomeCard(title + if (open) "  ▾" else "  ›", onTitleClick = { section.intValue = if (open) -1 else index }) {
        // The content is composed only while the section is open, so its remembered state and
        // effects (the video player among them) are disposed when it closes.
        if (open) content()
    }
}

/** 教程视频：TextureView + MediaPlayer；出错时点击重建画面重试。 */
@Composable
private fun TutorialVideoPlayer() {
    val context = LocalContext.current
    // The player reference is shared by the surface listener and the disposable effect, so both
    // work on the same MediaPlayer instance.
    val mediaPlayerRef = remember { mutableStateOf<MediaPlayer?>(null) }
    val isPrepared = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val totalDurMs = remember { mutableIntStateOf(0) }
    val isMuted = remember { mutableStateOf(false) }
    val isPlaying = remember { mutableStateOf(false) }
    val currentPosMs = remember { mutableIntStateOf(0) }
    // Each retry increments attempt. It keys the view below, so the TextureView is rebuilt on
    // every retry.
    var attempt by remember { mutableIntStateOf(0) }
    // With the key Unit the effect is set up once. Its cleanup is whatever
    // VoiceoverPlayerDisposable builds from the shared player reference.
    DisposableEffect(Unit) { VoiceoverPlayerDisposable(this, mediaPlayerRef) }
    // The effect restarts whenever isPlaying changes. While playing it reads the position every
    // 500 ms, and when playback stops the effect is cancelled and the loop ends.
    LaunchedEffect(isPlaying.value) {
        while (isPlaying.value) {
            // runCatching covers MediaPlayer throwing IllegalStateException in a state where the
            // position is not available. A null or failed read keeps the last value shown.
            currentPosMs.intValue = runCatching { mediaPlayerRef.value?.currentPosition }.getOrNull() ?: currentPosMs.intValue
            delay(500)
        }
    }
    // The black box has a fixed 16:9 aspect ratio, so its height follows the card width. The
    // overlay text is centered over the video.
    Box(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)).background(Color.Black), contentAlignment = Alignment.Center) {
        // A new attempt value throws away the old AndroidView and builds a new TextureView. That
        // gives the retry a new surface and a new listener.
        key(attempt) {
            AndroidView(factory = { ctx ->
                TextureView(ctx).apply {
                    // The listener gets every state holder. It uses the composition's context
                    // rather than the view's ctx.
                    surfaceTextureListener = VoiceoverSurfaceTextureListener(context, mediaPlayerRef, isPrepared, isBuffering, loadError, totalDurMs, isMuted, isPlaying, currentPosMs)
                }
            }, modifier = Modifier.fillMaxSize())
        }
        val err = loadError.value
        if (err != null) {
            // A tap on the error text clears it, sets buffering and not prepared, and then
            // increments attempt. This order means the new view starts from a loading state.
            Text(err, color = Color.White, fontSize = 13.sp, modifier = Modifier.clickable {
                loadError.value = null
                isBuffering.value = true
                isPrepared.value = false
                attempt++
            }.padding(12.dp))
        } else if (isBuffering.value) {
            Text("视频加载中...", color = Color.White, fontSize = 13.sp)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The play button is enabled only once the listener has marked the player prepared. Each
        // tap flips isPlaying, which also starts or stops the position polling.
        SmallButton(if (isPlaying.value) "暂停" else "播放", enabled = isPrepared.value) {
            mediaPlayerRef.value?.let { p -> if (isPlaying.value) p.pause() else p.start() }
            isPlaying.value = !isPlaying.value
        }
        Spacer(Modifier.width(8.dp))
        // Mute can be toggled at any time. The volume is pushed to the player only when it is
        // prepared, and the mute flag is also held by the surface listener.
        SmallButton(if (isMuted.value) "取消静音" else "静音", enabled = true) {
            isMuted.value = !isMuted.value
            val v = if (isMuted.value) 0f else 1f
            if (isPrepared.value) mediaPlayerRef.value?.setVolume(v, v)
        }
        Spacer(Modifier.weight(1f))
        // Both times are shown as m:ss through formatMs.
        Text("${formatMs(currentPosMs.intValue)} / ${formatMs(totalDurMs.intValue)}", color = SlateSecondary, fontSize = 12.sp)
    }
}

/**
 * Integer division builds m:ss. For example, 125000 ms gives 125000 / 60000 = 2 minutes and 125000
 * / 1000 % 60 = 5 seconds, so "2:05". Minutes are not wrapped into hours.
 */
private fun formatMs(ms: Int): String = "%d:%02d".format(ms / 60000, ms / 1000 % 60)

// ---------------------------------------------------------------- 会员与账号

@Composable
private fun AccountTab(
    checkingUpdate: MutableState<Boolean>,
    onUpdateFound: (AppUpdateManifest) -> Unit,
    onEmailDialog: (isBindMode: Boolean) -> Unit,
    onRequestDeletion: () -> Unit
) {
    // Shows the account tab: membership, redemption, profile actions, update check and session
    // exit. Server work runs through the action functions in this composable's scope, and the
    // dialogs it opens are passed up through callbacks to the home screen.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tick by PrefsStore.stateTick.collectAsState()
    val user = remember(tick) { PrefsStore.userProfile }
    // The entitlement starts as null, so the membership card stays hidden until the first load. It
    // is loaded again each time stateTick changes.
    val vip = remember { mutableStateOf<VipEntitlement?>(null) }
    LaunchedEffect(tick) { vip.value = PrefsStore.getVipEntitlement() }
    // One busy flag covers both redeeming a code and replacing a bound device, so only one of
    // those can run at a time. Whole-seat migration has its own flag.
    val busy = remember { mutableStateOf(false) }
    val migratingSeat = remember { mutableStateOf(false) }
    val activationCode = remember { mutableStateOf("") }

    vip.value?.let { e -> EntitlementCard(e, busy, migratingSeat, vip) }
    HomeCard("激活码兑换") {
        // The input is trimmed on every keystroke, so spaces never stay in the code field.
        AuthBareInput(value = activationCode.value, onValueChange = { activationCode.value = it.trim() }, placeholder = "输入激活码", modifier = Modifier.fillMaxWidth())
        DarkButton(if (busy.value) "处理中..." else "立即激活", enabled = activationCode.value.isNotBlank() && !busy.value) {
            busy.value = true
            // The entitlement state is passed along so the action can replace it once the code is
            // redeemed.
            scope.launch { redeemActivationCodeAction(context, activationCode, vip, busy) }
        }
    }
    HomeCard("账号") {
        Text(user?.displayName ?: "", color = CarbonInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // A blank e-mail counts as unbound, the same as a missing one.
        Hint(user?.email?.ifBlank { null } ?: "尚未绑定邮箱")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The boolean picks the dialog mode: true binds an e-mail and sets a password, and
            // false resets the password.
            SmallButton("绑定邮箱", enabled = true) { onEmailDialog(true) }
            SmallButton("重置密码", enabled = true) { onEmailDialog(false) }
        }
    }
    HomeCard("版本与更新") {
        // The version text is a fixed literal here.
        Hint("当前版本 V1.0 (Build 332)")
        SwitchRow("自动检查更新", "每天打开时检查一次新版本", remember(tick) { PrefsStore.isAutoUpdateCheckEnabled }) { PrefsStore.isAutoUpdateCheckEnabled = it }
        // This manual check sends its manifest straight to the dialog, so a version the user chose
        // to ignore still shows here.
        DarkButton(if (checkingUpdate.value) "检查中..." else "检查更新", enabled = !checkingUpdate.value) {
            checkingUpdate.value = true
            scope.launch { checkLatestVersionAction(context, onUpdateFound, checkingUpdate) }
        }
    }
    // Clearing the session is all this tab does on logout. Everything after that follows from
    // whatever observes PrefsStore.
    DarkButton("退出登录") { PrefsStore.clearSession() }
    // This link only opens the confirmation dialog kept at the screen level, and the request is
    // sent from there.
    Text(
        "申请注销账号",
        modifier = Modifier.fillMaxWidth().clickable(onClick = onRequestDeletion).padding(10.dp),
        color = SlateSecondary,
        fontSize = 13.sp
    )
}

/**
 * Shows the plan, the days remaining, seat and migration counts, and one row per bound device. It
 * changes the shared entitlement state through the seat actions.
 */
@Composable
private fun EntitlementCard(
    e: VipEntitlement,
    busy: MutableState<Boolean>,
    migratingSeat: MutableState<Boolean>,
    vip: MutableState<VipEntitlement?>
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    HomeCard("会员权益") {
        // The plan label is green when the membership is active and red when it is not.
        Text(e.planLabel, color = if (e.isVipActive) EmeraldPrimary else Color(0xFFDC2626), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // take(10) keeps at most the first ten characters of expireAt, and a shorter string passes
        // unchanged. The expiry part is left out when expireAt is blank.
        Hint(if (e.isVipActive) "剩余 ${e.daysRemaining} 天" + (if (e.expireAt.isNotBlank()) " · 到期 ${e.expireAt.take(10)}" else "") else "权益未生效")
        Hint("设备席位 ${e.seatsUsed}/${e.seatLimit} · 本月换机 ${e.monthlyMigrationsUsed}/${e.monthlyMigrationsLimit}")
        // Each bound device gets a row. The current device is only labelled, and each other device
        // offers to hand its seat to this phone.
        e.boundDevices.forEach { dev ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${dev.brand} ${dev.model} · ${dev.deviceHashMasked}", modifier = Modifier.weight(1f), color = CarbonInk, fontSize = 13.sp)
                if (dev.isCurrentDevice) {
                    Text("本机", color = EmeraldPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                } else {
                    // The replace buttons share the tab's busy flag with activation, so they are
                    // all disabled while any one request runs.
                    SmallButton("替换为本机", enabled = !busy.value) {
                        busy.value = true
                        scope.launch { migrateDeviceSeatAction(context, dev, vip, busy) }
                    }
                }
            }
        }
        // The migration block appears when the entitlement reports a seat conflict or this device
        // is not bound.
        if (e.seatConflict || !e.isCurrentDeviceBound) {
            Hint("当前账号已达 ${e.seatLimit} 台设备上限，可将授权迁移至本机")
            DarkButton(if (migratingSeat.value) "迁移中..." else "迁移授权至本机", enabled = !migratingSeat.value) {
                migratingSeat.value = true
                scope.launch { migrateDeviceSeat(context, vip, migratingSeat) }
            }
        }
    }
}

/** 绑定邮箱（isBindMode）或重置密码：邮箱验证码 + 新密码。 */
@Composable
private fun AccountEmailDialog(isBindMode: Boolean, profileEmail: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bind mode starts with an empty address, and reset mode starts with the profile e-mail.
    var email by remember { mutableStateOf(if (isBindMode) "" else profileEmail) }
    val otpInput = remember { mutableStateOf("") }
    val newPwdInput = remember { mutableStateOf("") }
    val confirmPwdInput = remember { mutableStateOf("") }
    val countdown = remember { mutableIntStateOf(0) }
    val okText = remember { mutableStateOf("") }
    val errText = remember { mutableStateOf("") }
    val sendingCode = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    // Each decrement changes the key, which relaunches the effect. A value of 60 therefore counts
    // down to 0 about one second per step and then stops. The send action gets the countdown so it
    // can start it.
    LaunchedEffect(countdown.intValue) {
        if (countdown.intValue > 0) {
            delay(1000L)
            countdown.intValue -= 1
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (isBindMode) "绑定邮箱并设置密码" else "重置登录密码", color = CarbonInk, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Editing any field clears the current error message.
                AuthBareInput(value = email, onValueChange = { email = it; errText.value = "" }, placeholder = "邮箱地址", modifier = Modifier.fillMaxWidth())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AuthBareInput(value = otpInput.value, onValueChange = { otpInput.value = it; errText.value = "" }, placeholder = "邮箱验证码", modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(8.dp))
                    // The label shows sending first, then the remaining seconds, then the idle
                    // text. The button is enabled only when nothing is sending, the countdown is 0
                    // and the address contains "@".
                    SmallButton(
                        if (sendingCode.value) "发送中..." else if (countdown.intValue > 0) "${countdown.intValue}s" else "获取验证码",
                        enabled = !sendingCode.value && countdown.intValue == 0 && email.contains("@")
                    ) {
                        sendingCode.value = true
                        okText.value = ""
                        errText.value = ""
                        // Both messages are cleared before the request, so only the new result
                        // will show.
                        scope.launch { sendAccountOtpCode(isBindMode, email.trim(), countdown, okText, errText, sendingCode) }
                    }
                }
                // Both password fields are masked, and they are passed to the submit action
                // unchecked here.
                AuthBareInput(value = newPwdInput.value, onValueChange = { newPwdInput.value = it; errText.value = "" }, placeholder = "新密码（至少 6 位）", modifier = Modifier.fillMaxWidth(), isPassword = true)
                AuthBareInput(value = confirmPwdInput.value, onValueChange = { confirmPwdInput.value = it; errText.value = "" }, placeholder = "再次输入新密码", modifier = Modifier.fillMaxWidth(), isPassword = true)
                // An error takes precedence over a success message; both are never shown together.
                if (errText.value.isNotEmpty()) Text(errText.value, color = Color(0xFFDC2626), fontSize = 12.5.sp)
                else if (okText.value.isNotEmpty()) Text(okText.value, color = EmeraldPrimary, fontSize = 12.5.sp)
            }
        },
        confirmButton = {
            TextButton(enabled = !submitting.value, onClick = {
                submitting.value = true
                errText.value = ""
                scope.launch {
                    // The action gets the dismiss callback, so it can close the dialog on success
                    // and report errors through errText otherwise.
                    submitAccountPasswordReset(isBindMode, context, email.trim(), otpInput, newPwdInput, confirmPwdInput, submitting, onDismiss, errText)
                }
            }) { Text(if (submitting.value) "提交中..." else "确认提交", color = CarbonInk, fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = SlateSecondary) } }
    )
}

/** 新版本弹窗：下载并校验安装包（downloadInAppUpdate），完成后安装；非强制更新可忽略此版本。 */
@Composable
private fun UpdateDialog(m: AppUpdateManifest, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val progressPct = remember { mutableIntStateOf(0) }
    val downloadedApk = remember { mutableStateOf<File?>(null) }
    val isDownloading = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }
    // Tapping outside or pressing back closes the dialog only when the update is not forced and no
    // download is running.
    AlertDialog(
        onDismissRequest = { if (!m.forceUpdate && !isDownloading.value) onClose() },
        title = { Text("发现新版本 V${m.latestVersionName}", color = CarbonInk, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each release note becomes its own bullet line.
                m.releaseNotes.forEach { Text("· $it", color = CarbonInk, fontSize = 13.5.sp) }
                Hint("安装包 ${m.fileSizeMB} MB")
                if (isDownloading.value) Text("正在下载 ${progressPct.intValue}%", color = EmeraldPrimary, fontSize = 13.sp)
                // The completion message shows only once a file is held and the download has
                // ended.
                if (downloadedApk.value != null && !isDownloading.value) Text("下载完成，已通过安全校验", color = EmeraldPrimary, fontSize = 13.sp)
                if (errorMsg.value.isNotEmpty()) {
                    Text(errorMsg.value, color = Color(0xFFDC2626), fontSize = 13.sp)
                    // The browser fallback appears only after an error, and it opens the
                    // manifest's APK address.
                    Text("通过浏览器下载 ›", modifier = Modifier.clickable { openUrl(context, m.apkUrl) }, color = CarbonInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        },
        confirmButton = {
            val apk = downloadedApk.value
            TextButton(enabled = !isDownloading.value, onClick = {
                if (apk != null) {
                    // Once a file is held, the same button installs it or, if installing packages
                    // is not allowed yet, opens that settings page. The file stays in state, so
                    // after granting the permission one more tap installs it.
                    if (AppUpdateManager.canInstallPackages(context)) AppUpdateManager.launchApkInstaller(context, apk)
                    else AppUpdateManager.openInstallUnknownAppsSettings(context)
                } else {
                    // The flags are set before the download is launched, so both buttons are
                    // disabled and the dialog cannot be dismissed while it runs.
                    isDownloading.value = true
                    errorMsg.value = ""
                    scope.launch { downloadInAppUpdate(context, m, progressPct, downloadedApk, isDownloading, errorMsg) }
                }
            }) { Text(if (apk != null) "立即安装" else "立即更新", color = EmeraldPrimary, fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            if (!m.forceUpdate) {
                // Storing the version code makes the automatic check skip this version later. A
                // forced update has no ignore button at all.
                TextButton(enabled = !isDownloading.value, onClick = {
                    PrefsStore.ignoredUpdateVersionCode = m.latestVersionCode
                    onClose()
                }) { Text("忽略此版本", color = SlateSecondary) }
            }
        }
    )
}

// ---------------------------------------------------------------- shared pieces

private fun openUrl(context: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets this start from any context. If no app can open the link, a
    // toast says so instead of doing nothing.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Throwable) {
        Toast.makeText(context, "未找到可打开链接的浏览器", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Renders the white card used by every section. The title is clickable only when a callback is
 * given, and the content runs in a ColumnScope so callers can use align.
 */
@Composable
private fun HomeCard(title: String, onTitleClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(0.8.dp, HairlineBorder, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            title,
            modifier = if (onTitleClick != null) Modifier.fillMaxWidth().clickable(onClick = onTitleClick) else Modifier,
            color = CarbonInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        // The content items get the column's 8 dp spacing, and so does the title above them.
        content()
    }
}

@Composable
private fun Hint(text: String) {
    // Shows secondary text at a smaller size, with an 18 sp line height so wrapped hints read
    // evenly.
    Text(text, color = SlateSecondary, fontSize = 12.5.sp, lineHeight = 18.sp)
}

@Composable
private fun ChoiceRow(title: String, desc: String, selected: Boolean, onClick: () -> Unit) {
    // Selection changes the fill and adds a 1 dp border. When not selected, the border is 0 dp and
    // transparent, so the row keeps the same size. The description line is skipped when it is
    // blank.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) Color(0xFFECFDF5) else SubtleFill)
            .border(if (selected) 1.dp else 0.dp, if (selected) EmeraldPrimary else Color.Transparent, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp)
    ) {
        Text(title, color = CarbonInk, fontSize = 13.5.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold)
        if (desc.isNotBlank()) Text(desc, color = SlateSecondary, fontSize = 11.5.sp, lineHeight = 16.sp)
    }
}

@Composable
private fun ChipRow(labels: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        labels.forEachIndexed { i, label ->
            Text(
                label,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (i == selectedIndex) CarbonInk else SubtleFill)
                    .clickable { onSelect(i) }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                color = if (i == selectedIndex) Color.White else SlateSecondary,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
private fun SwitchRow(title: String, desc: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row is the one toggle target. The Switch gets a null onCheckedChange, so a tap is
    // handled only once, by the row.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = CarbonInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(desc, color = SlateSecondary, fontSize = 12.sp)
        }
        Switch(checked = checked, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = EmeraldPrimary))
    }
}

@Composable
private fun DarkButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The disabled state changes both the background color and clickable, so a disabled button
    // ignores taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(if (enabled) CarbonInk else Color(0xFF374151))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun SmallButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // Disabled buttons use the border color as fill and muted text, and their clicks are turned
    // off.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (enabled) SubtleFill else HairlineBorder)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = if (enabled) CarbonInk else SlateMuted,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.SemiBold
    )
}
