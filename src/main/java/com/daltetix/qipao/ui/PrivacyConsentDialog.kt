/*
 * Shows a privacy consent gate: a scrolling white card on a solid background, holding a shield
 * badge with a heading and version chip, three numbered consent points, two links that open web
 * pages, and an exit button and an agree button. What happens after agreeing or exiting is decided
 * entirely by the caller's callbacks.
 */
package com.daltetix.qipao.ui

import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltetix.qipao.ui.theme.CarbonInk
import com.daltetix.qipao.ui.theme.EmeraldPrimary
import com.daltetix.qipao.ui.theme.HairlineBorder
import com.daltetix.qipao.ui.theme.SlateSecondary
import com.daltetix.qipao.ui.theme.SubtleFill

/**
 * Composes the whole consent gate and keeps no state of its own apart from the card's scroll
 * position. Each tap on exit or agree calls the matching callback directly, with no flag here that
 * stops a second call, so any one-time handling has to live in the caller.
 */
@Composable
fun PrivacyConsentGateScreen(
    onAgree: () -> Unit,
    onExit: () -> Unit,
) {
    // The context is read once during composition because a composition local cannot be read
    // inside the click lambdas; the link rows capture it to start their view intents.
    val context = LocalContext.current
    // The outer box fills the screen with a fixed background color, and its 20 dp padding keeps
    // the card off the screen edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF090C12))
            .padding(20.dp)
    ) {
        // Modifier order matters here: clip comes before background so the white fill gets the 24
        // dp rounded corners, and padding comes before verticalScroll so the 24 dp inset stays
        // fixed while the content scrolls inside it when the card is taller than the screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .border(0.8.dp, HairlineBorder, RoundedCornerShape(24.dp))
                .background(Color.White)
                .padding(24.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 38 dp badge holds a 20 dp icon centered, which leaves 9 dp on each side.
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(CarbonInk),
                    contentAlignment = Alignment.Center
                ) {
                    // With a null content description the shield is treated as decoration, and
                    // screen readers skip it.
                    Icon(
                        imageVector = Icons.Rounded.VerifiedUser,
                        contentDescription = null,
                        tint = EmeraldPrimary,
                        modifier = Modifier.size(20.dp)
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("隐私与安全声明", color = CarbonInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.width(8.dp))
                        // The version chip puts padding after background, so the fill also covers
                        // the 6 by 2 dp padding around the text. The label is a fixed literal and
                        // is not read from any stored value.
                        Text(
                            "V1.0",
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(SubtleFill)
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            color = SlateSecondary,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    // This subtitle line sits under the heading row inside the same column, so it
                    // lines up with the heading and not with the badge.
                    Text("星帆译通 · 跨境实时同传引擎", color = SlateSecondary, fontSize = 12.sp)
                }
            }

            Spacer(modifier = Modifier.height(18.dp))
            // Three numbered consent points, 12 dp apart.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each pair is a title and its description, and forEachIndexed destructures them.
                // The index is used only to build the two-digit number.
                listOf(
                    "无障碍与悬浮交互" to "仅在您开启服务后识别当前外贸会话文本与输入框中文草稿，用于原地自动秒译，绝不读取密码框、支付页面或无关应用。",
                    "账号核验与 30 天试用" to "所有同传与 AI 能力需登录星帆账号后启用；仅采用不可逆加密摘要核验首月 30 天免费试用资格，不采集通讯录、短信或定位。",
                    "端到端加密传输" to "待译文本经 TLS 加密通道实时翻译并返回，不做无关留存。"
                ).forEachIndexed { i, (title, desc) ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(SubtleFill)
                            .padding(13.dp)
                    ) {
                        // The number is "0" followed by the one-based index, so i = 0 gives "01 ·
                        // " plus the title, and the third item gives "03". This pattern stays two
                        // digits only up to the ninth item; a tenth would show "010".
                        Text("0${i + 1} · $title", color = CarbonInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.height(3.dp))
                        // An 18 sp line height on 12.2 sp text spreads out the wrapped description
                        // lines.
                        Text(desc, color = SlateSecondary, fontSize = 12.2.sp, lineHeight = 18.sp)
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            // Each link opens its page in the browser; any Throwable, such as no app handling the
            // link, is ignored, so the tap then does nothing.
            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each pair is a visible label and the address it opens. The string is parsed into
                // a Uri only when the row is tapped.
                listOf(
                    "隐私政策" to "https://www.xingfan.example/app/privacy",
                    "服务协议" to "https://www.xingfan.example/app/terms"
                ).forEach { (name, url) ->
                    Row(
                        modifier = Modifier.clickable {
                            try {
                                // ACTION_VIEW with an http(s) Uri lets the system pick a browser.
                                // No task flag is added, and the context from LocalContext is used
                                // as it is.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            } catch (_: Throwable) {
                            }
                        },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(name, color = CarbonInk, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(modifier = Modifier.width(2.dp))
                        // The chevron is decorative with a null description, at 13 dp so it
                        // matches the 12.5 sp label.
                        Icon(
                            imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                            contentDescription = null,
                            tint = SlateSecondary,
                            modifier = Modifier.size(13.dp)
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(22.dp))
            // Exit takes weight 1 and agree 1.6 of the width left after the 10 dp gap.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // For example, if the card's inner width is 300 dp, the 10 dp gap leaves 290 dp.
                // The exit box then gets 290 / 2.6 ≈ 111.5 dp and the agree box about 178.5 dp.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(SubtleFill)
                        .clickable { onExit() },
                    contentAlignment = Alignment.Center
                ) {
                    Text("退出", color = SlateSecondary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                // The agree box is the wider and darker of the two, and it is the only path to
                // onAgree.
                Box(
                    modifier = Modifier
                        .weight(1.6f)
                        .height(48.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(CarbonInk)
                        .clickable { onAgree() },
                    contentAlignment = Alignment.Center
                ) {
                    Text("同意并进入", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
