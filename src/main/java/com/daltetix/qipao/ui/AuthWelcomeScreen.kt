/*
 * Shows one Compose welcome page that signs a user in, registers a new account or resets a
 * password, choosing among the three forms through a single mode state. AuthWelcomeScreen keeps
 * all form state in remembered variables and draws a dark header, a floating card whose fields
 * change with the mode, a row of feature chips and a footer. Each labelled field is drawn by
 * AuthFieldBlock, which passes its input on to AuthBareInput. Sending an email code and submitting
 * the form both call AuthRepository from coroutines. Flags block repeat taps while a call runs,
 * and the outcome is written into the error or success prompt. A successful submit hands control
 * back through onAuthenticated.
 */
package com.daltetix.qipao.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltetix.qipao.ui.theme.CanvasLight
import com.daltetix.qipao.ui.theme.CarbonInk
import com.daltetix.qipao.ui.theme.EmeraldPrimary
import com.daltetix.qipao.ui.theme.HairlineBorder
import com.daltetix.qipao.ui.theme.SlateMuted
import com.daltetix.qipao.ui.theme.SlateSecondary
import com.daltetix.qipao.ui.theme.SubtleFill
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 欢迎页：登录 / 注册 / 重置密码三种表单
 */
@Composable
fun AuthWelcomeScreen(
    onAuthenticated: () -> Unit
) {
    // The context is read during composition because click lambdas cannot read composition locals;
    // it is passed to every AuthRepository submit call and used to start the view intents below.
    val context = LocalContext.current
    // This scope belongs to the composable, so coroutines launched from it are cancelled when the
    // screen leaves composition, and a pending send or submit then stops writing to this state.
    val coroutineScope = rememberCoroutineScope()

    // 面板交互状态
    var currentMode by remember { mutableStateOf(WelcomeAuthMode.LOGIN) }
    // Every use of this value trims it first. Login accepts any non-empty text, while sending a
    // code requires both "@" and "." somewhere in the trimmed text.
    var email by remember { mutableStateOf("") } // 可以是账号或是邮箱
    var password by remember { mutableStateOf("") }
    // Only the register and reset checks compare this value with password; login never reads it.
    var confirmPassword by remember { mutableStateOf("") }
    // Holds digits only and at most six of them, because the field's change callback filters and
    // truncates whatever is typed or pasted.
    var otpInput by remember { mutableStateOf("") }
    // Each password field has its own visibility flag, so revealing one field does not reveal the
    // other.
    var passwordVisible by remember { mutableStateOf(false) }
    var confirmPasswordVisible by remember { mutableStateOf(false) }
    // While true, the submit button is disabled and canSendCode is false, so neither request can
    // be started a second time until the current call returns.
    var isSubmitting by remember { mutableStateOf(false) }
    // Set just before a code request is launched and cleared after it completes, whatever the
    // outcome; the code button shows "发送中..." while it is true.
    var isSendingCode by remember { mutableStateOf(false) }

    // 内部状态校验提示
    var localErrorPrompt by remember { mutableStateOf<String?>(null) }
    // The two prompts are independent, and both may be null. Mode switches and new requests clear
    // both, while typing in a field clears only the error, so a "code sent" notice stays visible
    // while the user enters the code.
    var localSuccessPrompt by remember { mutableStateOf<String?>(null) }

    // 验证码重发倒计时（秒）
    var otpCountdown by remember { mutableIntStateOf(0) }

    // 倒计时处理：每秒递减一次
    LaunchedEffect(otpCountdown) {
        // The effect is keyed on the countdown, so each decrement restarts it and schedules the
        // next tick. Setting 60 produces sixty one-second steps down to 0, and at 0 the effect
        // does nothing, which ends the chain.
        if (otpCountdown > 0) {
            delay(1000L)
            otpCountdown -= 1
        }
    }

    // The whole page scrolls, so the card and the footer stay reachable when the content is taller
    // than the window.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CanvasLight)
            .verticalScroll(rememberScrollState())
    ) {
        // 1. 深色品牌头部
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF090C12))
                .padding(start = 22.dp, top = 36.dp, end = 22.dp, bottom = 56.dp)
        ) {
            // 右上角的绿色辉光
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The glow centre sits at 85% of the width and 15% of the height, with a radius of
                // 65% of the width. On a 400 px wide header that gives centre x 340 and radius
                // 260, so most of the glow spills past the top-right edge.
                val glowCenter = Offset(size.width * 0.85f, size.height * 0.15f)
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(Color(0x2E10B981), Color.Transparent),
                        center = glowCenter,
                        radius = size.width * 0.65f
                    ),
                    radius = size.width * 0.65f,
                    center = glowCenter
                )
            }

            Column(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The square logo tile uses the same rounded shape for clip and border, so the
                    // outline follows the clipped corners.
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(RoundedCornerShape(13.dp))
                            .background(Color(0xFF141A26))
                            .border(1.dp, Color(0x3810B981), RoundedCornerShape(13.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Translate,
                            contentDescription = null,
                            tint = EmeraldPrimary,
                            modifier = Modifier.size(22.dp)
                        )
                    }

                    Spacer(modifier = Modifier.width(12.dp))

                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "云帆气泡译",
                                color = Color.White,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = (-0.3).sp
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            // The version badge is fixed text; nothing in the page updates it.
                            Text(
                                text = "1.0",
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(Color(0x1F10B981))
                                    .border(0.6.dp, Color(0x4010B981), RoundedCornerShape(6.dp))
                                    .padding(horizontal = 7.dp, vertical = 2.dp),
                                color = Color(0xFF6EE7B7),
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Text(
                            text = "新一代跨境原装无感实时同传引擎",
                            color = Color(0xFF94A3B8),
                            fontSize = 12.2.sp
                        )
                    }
                }

                // This gap separates the brand row from the trial banner that follows.
                Spacer(modifier = Modifier.height(20.dp))

                // 试用权益横幅
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(13.dp))
                        .background(Color(0xFF121824))
                        .border(0.8.dp, Color(0x3310B981), RoundedCornerShape(13.dp))
                        .padding(horizontal = 13.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = null,
                        tint = EmeraldPrimary,
                        modifier = Modifier.size(17.dp)
                    )
                    Spacer(modifier = Modifier.width(9.dp))
                    Column {
                        // Both banner lines are limited to one line with an ellipsis, so long text
                        // on narrow screens shortens instead of pushing the banner taller.
                        Text(
                            text = "登录即激活 30 天全功能免费试用",
                            color = Color.White,
                            fontSize = 12.8.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = "与桌面端 WhatsApp 智能翻译插件同号互通",
                            color = Color(0xFF94A3B8),
                            fontSize = 11.3.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }

        // 2. 上浮的白色表单卡片
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .offset(y = (-28).dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Color.White)
                .border(0.8.dp, HairlineBorder, RoundedCornerShape(22.dp))
                .padding(20.dp)
        ) {
            // Reset mode has no tab. It is reached only through the "忘记密码？" action in login mode,
            // and this banner with its back link replaces the tab row.
            if (currentMode == WelcomeAuthMode.RESET) {
                // 重置密码模式：提示条 + 返回登录
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFFF0FDF4))
                        .border(0.8.dp, Color(0xFFBBF7D0), RoundedCornerShape(12.dp))
                        .padding(horizontal = 13.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "找回并重置密码",
                            color = CarbonInk,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "通过注册邮箱收验证码重置，桌面插件端同步生效",
                            color = SlateSecondary,
                            fontSize = 11.2.sp
                        )
                    }
                    Text(
                        text = "← 返回登录",
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.White)
                            .border(0.6.dp, Color(0xFFA7F3D0), RoundedCornerShape(8.dp))
                            .clickable {
                                // Going back to login clears only the prompts. The email and code
                                // stay as they are, and the password was already cleared when
                                // reset mode began.
                                currentMode = WelcomeAuthMode.LOGIN
                                localErrorPrompt = null
                                localSuccessPrompt = null
                            }
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        color = Color(0xFF059669),
                        fontSize = 12.2.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            } else {
                // 登录 / 注册切换标签
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(SubtleFill)
                        .padding(3.dp)
                ) {
                    // Only login and register get tabs. Each pair maps a mode to its tab title,
                    // and the loop builds one equally weighted tab per pair.
                    for ((mode, title) in listOf(
                        WelcomeAuthMode.LOGIN to "账号登录",
                        WelcomeAuthMode.REGISTER to "注册领 30 天试用"
                    )) {
                        // The selected tab gets a white background, a border, bold text and a
                        // darker colour; the other tab stays transparent.
                        val selected = currentMode == mode
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(9.5.dp))
                                .background(if (selected) Color.White else Color.Transparent)
                                .then(
                                    if (selected) Modifier.border(0.6.dp, HairlineBorder, RoundedCornerShape(9.5.dp))
                                    else Modifier
                                )
                                .clickable {
                                    // A tab switch keeps the email, password, confirmation and
                                    // code entered so far and clears only the prompts, unlike the
                                    // register link at the bottom, which also clears the password
                                    // fields and code.
                                    currentMode = mode
                                    localErrorPrompt = null
                                    localSuccessPrompt = null
                                }
                                .padding(vertical = 9.5.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = title,
                                color = if (selected) CarbonInk else SlateSecondary,
                                fontSize = 13.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                                maxLines = 1
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(18.dp))

            // 错误提示
            if (localErrorPrompt != null) {
                // The banner is shown only when an error prompt exists. The "?: \"\"" below is
                // needed because a delegated state property cannot be smart-cast after the null
                // check.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(11.dp))
                        .background(Color(0xFFFEF2F2))
                        .border(0.8.dp, Color(0xFFFECACA), RoundedCornerShape(11.dp))
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.ErrorOutline,
                        contentDescription = null,
                        tint = Color(0xFFDC2626),
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = localErrorPrompt ?: "",
                        color = Color(0xFFDC2626),
                        fontSize = 12.3.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                Spacer(modifier = Modifier.height(14.dp))
            }

            // 成功提示
            if (localSuccessPrompt != null) {
                // The success banner is built the same way as the error banner, and the two can
                // appear together, with the error on top.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(11.dp))
                        .background(Color(0xFFECFDF5))
                        .border(0.8.dp, Color(0xFFA7F3D0), RoundedCornerShape(11.dp))
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = null,
                        tint = Color(0xFF059669),
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = localSuccessPrompt ?: "",
                        color = Color(0xFF065F46),
                        fontSize = 12.2.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                Spacer(modifier = Modifier.height(14.dp))
            }

            // --- A. 账号 / 邮箱 ---
            AuthFieldBlock(
                label = when (currentMode) {
                    // The label and placeholder follow the mode, while the value and its change
                    // callback stay the same, so the email text carries over between modes.
                    WelcomeAuthMode.LOGIN -> "账号 / 邮箱"
                    WelcomeAuthMode.REGISTER -> "注册邮箱"
                    WelcomeAuthMode.RESET -> "注册时的绑定邮箱"
                },
                value = email,
                onValueChange = { email = it; localErrorPrompt = null },
                placeholder = when (currentMode) {
                    WelcomeAuthMode.LOGIN -> "输入云帆插件账号或常用邮箱"
                    WelcomeAuthMode.REGISTER -> "请输入常用邮箱地址（如 name@qq.com）"
                    WelcomeAuthMode.RESET -> "请输入注册或绑定的邮箱地址"
                },
                keyboardType = KeyboardType.Email
            )

            // --- B. 注册与重置：邮箱验证码 ---
            if (currentMode == WelcomeAuthMode.REGISTER || currentMode == WelcomeAuthMode.RESET) {
                // The code row appears only in register and reset modes, the two modes whose
                // submit checks require a six-digit code.
                Spacer(modifier = Modifier.height(14.dp))
                Text(
                    text = "邮箱验证码",
                    color = CarbonInk,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Input is filtered to digits and cut to six characters, so pasting "12
                    // 34-5678" stores "123456".
                    AuthBareInput(
                        value = otpInput,
                        onValueChange = { value ->
                            otpInput = value.filter { it.isDigit() }.take(6)
                            localErrorPrompt = null
                        },
                        placeholder = "请输入 6 位邮箱验证码",
                        modifier = Modifier.weight(1f),
                        keyboardType = KeyboardType.Number
                    )
                    Spacer(modifier = Modifier.width(8.dp))

                    // The code button is disabled while the countdown runs, while a submit is in
                    // progress, or while a send is already pending.
                    val canSendCode = otpCountdown == 0 && !isSubmitting && !isSendingCode
                    // The purpose string tells sendEmailCode whether the code is for a password
                    // reset or a new registration.
                    val codePurpose = if (currentMode == WelcomeAuthMode.RESET) "reset" else "register"
                    Box(
                        modifier = Modifier
                            .height(46.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (canSendCode) SubtleFill else Color(0xFFF9FAFB))
                            .border(0.8.dp, HairlineBorder, RoundedCornerShape(12.dp))
                            .clickable(enabled = canSendCode) {
                                val address = email.trim()
                                if (address.contains("@") && address.contains(".")) {
                                    // The flag is set before the coroutine starts, so canSendCode
                                    // turns false on the next recomposition and the button stays
                                    // disabled until the call finishes.
                                    isSendingCode = true
                                    localErrorPrompt = null
                                    localSuccessPrompt = null
                                    coroutineScope.launch {
                                        AuthRepository.sendEmailCode(address, codePurpose)
                                            .onSuccess {
                                                // The countdown starts only after a successful send.
                                                // Setting it to 60 restarts the LaunchedEffect
                                                // above, and the button shows the remaining seconds
                                                // until it reaches 0.
                                                otpCountdown = 60
                                                localSuccessPrompt = "验证码已发送，请查收邮箱"
                                            }
                                            .onFailure {
                                                // A failure shows the exception message when it has
                                                // one, and otherwise a fixed fallback text.
                                                localErrorPrompt = it.message ?: "验证码发送失败，请稍后重试"
                                            }
                                        // This line runs after either outcome, so a failed send
                                        // lets the user try again at once because no countdown was
                                        // started.
                                        isSendingCode = false
                                    }
                                } else {
                                    localErrorPrompt = "请先输入格式正确的邮箱地址"
                                }
                            }
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The label checks sending first, then the countdown: with a countdown of
                        // 42 and no pending send it reads "42s", and at 0 it goes back to "获取验证码".
                        Text(
                            text = if (isSendingCode) "发送中..."
                            else if (otpCountdown > 0) "${otpCountdown}s"
                            else "获取验证码",
                            color = if (canSendCode) CarbonInk else SlateMuted,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }

            // This gap always sits above the password field, whether or not the code row is
            // present.
            Spacer(modifier = Modifier.height(14.dp))

            // --- C. 密码 ---
            AuthFieldBlock(
                label = when (currentMode) {
                    // The password field is the same in every mode; only its label and placeholder
                    // change, and only login mode adds the forgot-password link.
                    WelcomeAuthMode.LOGIN -> "登录密码"
                    WelcomeAuthMode.REGISTER -> "设置密码"
                    WelcomeAuthMode.RESET -> "设置新密码"
                },
                value = password,
                onValueChange = { password = it; localErrorPrompt = null },
                placeholder = when (currentMode) {
                    WelcomeAuthMode.LOGIN -> "输入登录密码"
                    WelcomeAuthMode.REGISTER -> "请设置登录密码（至少 6 位）"
                    WelcomeAuthMode.RESET -> "请设置新密码（至少 6 位）"
                },
                isPassword = true,
                passwordVisible = passwordVisible,
                onTogglePasswordVisible = { passwordVisible = !passwordVisible },
                actionText = if (currentMode == WelcomeAuthMode.LOGIN) "忘记密码？" else null,
                onActionClick = if (currentMode == WelcomeAuthMode.LOGIN) {
                    {
                        // 只保留邮箱形式的账号，其余输入清空后进入重置模式
                        if (!email.contains("@")) {
                            email = ""
                        }
                        password = ""
                        confirmPassword = ""
                        otpInput = ""
                        localErrorPrompt = null
                        localSuccessPrompt = null
                        currentMode = WelcomeAuthMode.RESET
                    }
                } else {
                    // Without both a text and a callback, AuthFieldBlock draws no link, so
                    // register and reset modes show a plain label.
                    null
                }
            )

            // --- D. 注册与重置：再次输入确认 ---
            if (currentMode == WelcomeAuthMode.REGISTER || currentMode == WelcomeAuthMode.RESET) {
                // The confirmation field appears only in register and reset modes, where the
                // submit check compares it with password.
                Spacer(modifier = Modifier.height(14.dp))
                AuthFieldBlock(
                    label = if (currentMode == WelcomeAuthMode.REGISTER) "确认密码" else "确认新密码",
                    value = confirmPassword,
                    onValueChange = { confirmPassword = it; localErrorPrompt = null },
                    placeholder = if (currentMode == WelcomeAuthMode.REGISTER) "请再次输入登录密码确认" else "请再次输入新密码确认",
                    isPassword = true,
                    passwordVisible = confirmPasswordVisible,
                    onTogglePasswordVisible = { confirmPasswordVisible = !confirmPasswordVisible }
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            // 提交按钮
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(49.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(if (isSubmitting) Color(0xFF374151) else CarbonInk)
                    .clickable(enabled = !isSubmitting) {
                        // Checks run in order and only the first failure is reported. In register
                        // mode with code "12345" and password "abc", the user sees the code error,
                        // not the length error; login checks only that both fields are non-empty.
                        val account = email.trim()
                        // The password is used exactly as typed, while the account and code are
                        // trimmed.
                        val pwd = password
                        val needsEmailCode = currentMode == WelcomeAuthMode.REGISTER || currentMode == WelcomeAuthMode.RESET
                        if (account.isEmpty() || pwd.isEmpty()) {
                            localErrorPrompt = "请填写完整的邮箱/账号与密码"
                        } else if (needsEmailCode && otpInput.trim().length != 6) {
                            // Because otpInput holds digits only, a length of six means six digits
                            // were entered.
                            localErrorPrompt = "请输入 6 位数字邮箱验证码"
                        } else if (needsEmailCode && pwd.length < 6) {
                            // The minimum length of six applies only to register and reset; login
                            // sends shorter passwords to the repository as they are.
                            localErrorPrompt = "密码长度至少需要 6 位"
                        } else if (needsEmailCode && pwd != confirmPassword) {
                            localErrorPrompt = "两次输入的密码不一致，请核对"
                        } else {
                            // The flag is set before launching, which disables this button and the
                            // code button until the request returns.
                            isSubmitting = true
                            localErrorPrompt = null
                            localSuccessPrompt = null
                            coroutineScope.launch {
                                // The code is read inside the coroutine and passed only to the
                                // register and reset calls; login does not use it.
                                val code = otpInput.trim()
                                // Each branch yields a result with onSuccess and onFailure, so one
                                // handler chain below serves all three modes.
                                val result = when (currentMode) {
                                    WelcomeAuthMode.LOGIN -> AuthRepository.login(context, account, pwd)
                                    WelcomeAuthMode.REGISTER -> AuthRepository.register(context, account, code, pwd)
                                    WelcomeAuthMode.RESET -> AuthRepository.resetPassword(context, account, code, pwd)
                                }
                                // The flag is cleared before the result is handled, so after a
                                // failure the button is enabled again when the error message
                                // appears.
                                isSubmitting = false
                                result
                                    .onSuccess { onAuthenticated() }
                                    .onFailure { localErrorPrompt = it.message ?: "操作失败，请稍后重试" }
                            }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // During a submit the button shows a spinner and progress text in place of its
                // label.
                if (isSubmitting) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(17.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        // Login and register share the same progress text; only reset has its own.
                        Text(
                            text = if (currentMode == WelcomeAuthMode.RESET) "正在重置密码并自动登录..."
                            else "正在同步 30 天试用权益...",
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                } else {
                    // When idle, the button label names the action for the current mode.
                    Text(
                        text = when (currentMode) {
                            WelcomeAuthMode.LOGIN -> "登录并开启 30 天免费试用"
                            WelcomeAuthMode.REGISTER -> "注册并开启 30 天免费试用"
                            WelcomeAuthMode.RESET -> "重置密码并自动登录"
                        },
                        color = Color.White,
                        fontSize = 14.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // 登录模式下的注册入口
            if (currentMode == WelcomeAuthMode.LOGIN) {
                // The register link appears only in login mode, below the submit button.
                Spacer(modifier = Modifier.height(11.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Unlike the register tab, this link also clears the password,
                            // confirmation and code. The email stays, and the countdown keeps
                            // running.
                            currentMode = WelcomeAuthMode.REGISTER
                            password = ""
                            confirmPassword = ""
                            otpInput = ""
                            localErrorPrompt = null
                            localSuccessPrompt = null
                        }
                        .padding(vertical = 3.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "还没有云帆账号？",
                        color = SlateSecondary,
                        fontSize = 12.2.sp
                    )
                    Text(
                        text = "点此邮箱免费注册（送 30 天试用）→",
                        color = Color(0xFF059669),
                        fontSize = 12.2.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // 人工客服入口
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Opens the support link with a view intent. Any Throwable, such as no app
                        // being able to handle the link, is caught and ignored, so the tap then
                        // does nothing.
                        try {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://work.weixin.qq.com/kfid/YOUR_KF_ID")))
                        } catch (e: Throwable) {}
                    }
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The support entry is shown in all three modes.
                Icon(
                    imageVector = Icons.Default.SupportAgent,
                    contentDescription = null,
                    tint = EmeraldPrimary,
                    modifier = Modifier.size(15.dp)
                )
                Spacer(modifier = Modifier.width(5.dp))
                Text(
                    text = "收不到验证码或登录遇到问题？联系 1对1 人工客服",
                    color = SlateSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // 3. 特性标签
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = (-12).dp)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)
        ) {
            // Each pair gives a chip its icon and label; the chips are centred with 8 dp spacing
            // and are display-only.
            for ((icon, text) in listOf(
                Icons.Default.Bolt to "原地无感秒译",
                Icons.Default.Psychology to "语境精翻",
                Icons.Default.Shield to "原装零风控"
            )) {
                // Each chip is clipped to a pill shape and bordered with the same shape.
                Row(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Color.White)
                        .border(0.7.dp, HairlineBorder, CircleShape)
                        .padding(horizontal = 10.dp, vertical = 5.5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        tint = CarbonInk,
                        modifier = Modifier.size(13.dp)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = text,
                        color = SlateSecondary,
                        fontSize = 11.2.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // 4. 底部协议与备案信息
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Each link starts a view intent for its page from the composable's context; a start that
            // fails (no browser) is ignored, as for the support link.
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterHorizontally)) {
                Text(
                    text = "隐私政策",
                    modifier = Modifier.clickable {
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.yunfan.example/qipao/privacy"))) }
                    },
                    color = SlateSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = "用户服务协议",
                    modifier = Modifier.clickable {
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.yunfan.example/qipao/terms"))) }
                    },
                    color = SlateSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            Spacer(modifier = Modifier.height(6.dp))

            // This footer line is static text; no state or callback reads it.
            Text(
                text = "山东云帆网络有限公司 · 鲁ICP备0000000000号-1 · V1.0.0",
                color = SlateMuted,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * 表单字段块：标签行（可带右侧操作文字）+ 输入框
 */
@Composable
private fun AuthFieldBlock(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    passwordVisible: Boolean = false,
    onTogglePasswordVisible: (() -> Unit)? = null,
    actionText: String? = null,
    onActionClick: (() -> Unit)? = null
) {
    // Draws a label row and an input below it. The action link on the right appears only when
    // actionText is not null or blank and onActionClick is not null, and every other argument is
    // passed unchanged to AuthBareInput, which fills the width.
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = CarbonInk,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Both conditions are needed, so a caller that gives text without a callback, or a
            // callback without text, gets no link.
            if (!actionText.isNullOrBlank() && onActionClick != null) {
                Text(
                    text = actionText,
                    modifier = Modifier.clickable { onActionClick() },
                    color = Color(0xFF059669),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        // AuthBareInput shows the visibility toggle only when a toggle callback is given, so
        // password fields must pass one to get the eye icon.
        AuthBareInput(
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
            modifier = Modifier.fillMaxWidth(),
            keyboardType = keyboardType,
            isPassword = isPassword,
            passwordVisible = passwordVisible,
            onTogglePasswordVisible = onTogglePasswordVisible
        )
    }
}

/**
 * 单行输入框：聚焦时切换白底描边，密码模式下可切换明文显示
 */
@Composable
fun AuthBareInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    passwordVisible: Boolean = false,
    onTogglePasswordVisible: (() -> Unit)? = null
) {
    // The focus flag belongs to each input and only changes how the field looks: white background
    // and dark border when focused, grey fill and transparent border otherwise.
    var isFocused by remember { mutableStateOf(false) }

    // The field is single-line and keeps no text of its own: every edit goes to onValueChange, and
    // the caller decides what to store. Password mode masks the text unless passwordVisible is
    // true.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.onFocusChanged { isFocused = it.isFocused },
        textStyle = TextStyle(
            color = CarbonInk,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        ),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        visualTransformation = if (isPassword && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(CarbonInk),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .height(46.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isFocused) Color.White else SubtleFill)
                    .border(
                        width = if (isFocused) 1.2.dp else 0.8.dp,
                        color = if (isFocused) CarbonInk else Color.Transparent,
                        shape = RoundedCornerShape(12.dp)
                    )
                    .padding(horizontal = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The text area takes all free width, leaving room for the eye icon on the right
                // when it is shown.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The placeholder is drawn only while the value is empty. It sits in the same
                    // Box under the text field, so the cursor appears over it.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = SlateMuted,
                            fontSize = 13.3.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The decoration box must call innerTextField exactly once; that call is what
                    // draws the editable text and its cursor.
                    innerTextField()
                }

                // 密码可见性切换
                if (isPassword && onTogglePasswordVisible != null) {
                    // The eye icon appears only for password fields that have a toggle callback.
                    // It shows Visibility while the text is revealed and VisibilityOff while it is
                    // masked, and a tap only calls the callback, so the caller owns the flag.
                    Icon(
                        imageVector = if (passwordVisible) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                        contentDescription = null,
                        tint = SlateSecondary,
                        modifier = Modifier
                            .size(19.dp)
                            .clickable { onTogglePasswordVisible() }
                    )
                }
            }
        }
    )
}
