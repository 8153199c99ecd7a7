/*
 * Renders an animated, self-running demo of how one overlay control style is used, followed by a
 * three-line cheat sheet for that style. Two clocks drive it. A coroutine advances the active
 * scene (0, 1, 2) every 3.6 s until the user taps a scene chip. An infinite transition runs its
 * progress from 0 to 1 every 2.6 s, and thresholds on that progress decide what each element
 * shows. The mock chat screen, the style-specific control and a Canvas crosshair drawn on top all
 * read the same scene index and progress, while getControlStyleGuideSpec supplies the text that
 * ControlStyleCheatSheetRows lays out through CheatLine.
 */
package com.daltetix.qipao.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltetix.qipao.model.OverlayControlStyle
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.delay

/**
 * Animated teaching preview of an overlay control style: cycles through instant translate,
 * single-sentence AI refine and input AI polish, followed by the style's cheat sheet.
 */
@Composable
internal fun InteractiveTactileTeachingTheater(
    controlStyle: OverlayControlStyle,
    rightHand: Boolean,
    translucency: Float,
    modifier: Modifier = Modifier,
) {
    // Starts on scene 1 rather than 0. Because remember is keyed on controlStyle, switching style
    // resets both the scene and the pin, so a newly chosen style always begins auto-playing.
    var activeScene by remember(controlStyle) { mutableIntStateOf(1) }
    // Set to true only by a chip tap; since this is local state, only a style change clears it
    // again, after which auto-advance resumes.
    var userPinnedScene by remember(controlStyle) { mutableStateOf(false) }

    // Auto-advance the demo scene until the user picks one.
    LaunchedEffect(controlStyle, userPinnedScene) {
        // The effect restarts whenever userPinnedScene changes, so pinning cancels the running
        // loop and this early return stops a new one from starting.
        if (userPinnedScene) return@LaunchedEffect
        while (true) {
            delay(3_600)
            // Wraps modulo 3, so from the initial 1 the order is 1, 2, 0, 1, with each scene held
            // for 3.6 s.
            activeScene = (activeScene + 1) % 3
        }
    }

    val phase = rememberInfiniteTransition(label = "tactileTeach")
    // Progress repeats with Restart, jumping from 1 back to 0 every 2.6 s; it is not tied to the
    // 3.6 s scene timer, so a scene change can land anywhere in the cycle.
    val sceneProgress by phase.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2_600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "sceneProg",
    )

    // Cached per style so the spec is only rebuilt when the style changes; the cheat sheet at the
    // bottom reads it.
    val spec = remember(controlStyle) { getControlStyleGuideSpec(controlStyle) }

    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF080D17))
                .border(0.9.dp, Color(0x4D10B981), RoundedCornerShape(16.dp))
                .padding(11.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title the leftover width and lets it ellipsize on one line, so
            // the three chips keep their full size.
            Text(
                "动态教学演示 · ${controlStyle.title}",
                modifier = Modifier.weight(1f),
                color = Color(0xFF6EE7B7),
                fontSize = 11.4.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Chip indices match the values activeScene cycles through, so the highlighted
                // chip follows the auto-advance as well as taps.
                listOf(0 to "①秒译", 1 to "②AI精翻", 2 to "③AI润色").forEach { (idx, label) ->
                    val picked = activeScene == idx
                    Box(
                        modifier =
                            Modifier
                                .clip(RoundedCornerShape(7.dp))
                                .background(if (picked) Color(0xFF10B981) else Color(0xFF162033))
                                .clickable {
                                    activeScene = idx
                                    // Pinning stops the auto-advance effect; the picked scene then
                                    // stays on screen while the progress keeps looping.
                                    userPinnedScene = true
                                }.padding(horizontal = 7.dp, vertical = 3.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            label,
                            color = if (picked) Color(0xFF04070E) else Color(0xFFCBD5E1),
                            fontSize = 9.8.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(7.dp))

        // Horizontal shake offset in pixels while the shake style is being demonstrated.
        val shakeTilt =
            if (
                controlStyle == OverlayControlStyle.PURE_SHAKE_STEALTH &&
                        sceneProgress in 0.08f..0.28f
            ) {
                (sin(sceneProgress * 55f) * 5f).roundToInt()
            } else 0

        // From 0.52 onward, roughly the last 1.25 s of each 2.6 s cycle, the demo shows the
        // action's result: the translated text in scene 0, the refine card in scene 1 and the
        // polished draft in scene 2.
        val triggerPulse = sceneProgress >= 0.52f

        // Mock chat screen. The offset moves the whole box sideways by shakeTilt pixels. For the
        // shake style at progress 0.1, sin(5.5) × 5 ≈ -3.53, which rounds to -4 px, so the box
        // jitters within ±5 px between 0.08 and 0.28 and sits still otherwise.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(126.dp)
                    .offset { IntOffset(shakeTilt, 0) }
                    .clip(RoundedCornerShape(11.dp))
                    .background(Color(0xFFEAE5DC))
                    .padding(horizontal = 9.dp, vertical = 7.dp),
        ) {
            // SpaceBetween spreads the header, message area and input box across the fixed 126 dp
            // height.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Demo Buyer (+000 00)",
                        color = Color(0xFF111B21),
                        fontSize = 10.2.sp,
                        fontWeight = FontWeight.Bold,
                    )

                    // In scene 1 after the pulse the refine popup is showing, so the capsule is
                    // hidden to show it getting out of the way.
                    val refinePopupShown = activeScene == 1 && triggerPulse
                    // && binds tighter than ||. The capsule therefore shows for the top-capsule
                    // style in every other case, and for the shake style only once its shake
                    // window ends at 0.28; the side bar and orb styles never draw it.
                    if (
                        !refinePopupShown &&
                        (
                            controlStyle == OverlayControlStyle.TOP_DYNAMIC_CAPSULE ||
                                controlStyle == OverlayControlStyle.PURE_SHAKE_STEALTH && sceneProgress >= 0.28f
                        )
                    ) {
                        // The amber accent appears only while the polished draft is shown in scene
                        // 2.
                        val glow = activeScene == 2 && triggerPulse
                        Row(
                            modifier =
                                Modifier
                                    .alpha(translucency)
                                    .clip(CircleShape)
                                    .background(Color(0xF20A0D14))
                                    .border(
                                        0.8.dp,
                                        if (glow) Color(0xFFF59E0B) else Color(0xFF10B981),
                                        CircleShape,
                                    ).padding(horizontal = 6.5.dp, vertical = 2.5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                Modifier
                                    .size(4.5.dp)
                                    .clip(CircleShape)
                                    .background(if (glow) Color(0xFFF59E0B) else Color(0xFF10B981)),
                            )
                            Spacer(Modifier.width(3.dp))
                            // The left label picks undo while the draft is polished, the
                            // translate-to-English prompt before that in scene 2, and the
                            // translate-screen prompt in scene 0 before the pulse. It shows
                            // view-original otherwise, which covers scene 0 after translation and
                            // scene 1 before the popup.
                            Text(
                                if (activeScene == 2 && triggerPulse) {
                                    "↩撤回 │ "
                                } else if (activeScene == 2) {
                                    "译英语 │ "
                                } else if (activeScene == 0 && !triggerPulse) {
                                    "译本屏 │ "
                                } else {
                                    "看原文 │ "
                                },
                                color = if (glow) Color(0xFFFDE68A) else Color.White,
                                fontSize = 8.6.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            // The action button switches from refine to AI polish in scene 2,
                            // matching the typing case described in the cheat sheet.
                            Text(
                                text = if (activeScene == 2) "✦AI润色" else "✦精翻",
                                color = if (activeScene == 2) Color(0xFFC4B5FD) else Color(0xFF6EE7B7),
                                fontSize = 8.8.sp,
                                fontWeight = FontWeight.Black,
                            )
                            Text(
                                " │ 英语▾ │ 帮回 │ ›",
                                color = Color(0xFFCBD5E1),
                                fontSize = 8.4.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    } else if (refinePopupShown) {
                        // During the scene 1 popup this note takes the capsule's place, saying the
                        // capsule has stepped aside.
                        Text(
                            "精翻弹窗打开 · 胶囊自动隐退0遮挡",
                            color = Color(0xFF6D28D9),
                            fontSize = 8.8.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    } else {
                        // Reached by the shake style before 0.28, where it prompts a shake. The
                        // side bar and orb styles also land here, but their text is empty, so the
                        // row holds only the contact name.
                        Text(
                            text = if (controlStyle == OverlayControlStyle.PURE_SHAKE_STEALTH) "0 悬浮窗遮挡 · 请摇一摇" else "",
                            color = Color(0xFF059669),
                            fontSize = 9.2.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }

                // The message area has three mutually exclusive states: the refine card (scene 1
                // after the pulse), the polish back-translation card (scene 2 after the pulse),
                // and the plain incoming message otherwise.
                if (activeScene == 1 && triggerPulse) {
                    val refineCardModifier =
                        Modifier
                            .fillMaxWidth(0.92f)
                            .clip(RoundedCornerShape(9.dp))
                            .background(Color.White)
                            .border(1.2.dp, Color(0xFF8B5CF6), RoundedCornerShape(9.dp))
                            .padding(horizontal = 8.dp, vertical = 5.dp)
                    Column(refineCardModifier) {
                        Text(
                            "✦ AI语境精翻：兄弟样品测过了，报500件实盘底价！",
                            color = Color(0xFF0F172A),
                            fontSize = 10.4.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Text(
                            "意图：样品过关准备下大单 │ 建议：报阶梯批发价促成交",
                            color = Color(0xFF6D28D9),
                            fontSize = 9.2.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                } else if (activeScene == 2 && triggerPulse) {
                    // A dark card with a translucent violet border, matching the violet polish
                    // border on the input row below.
                    val polishCardModifier =
                        Modifier
                            .fillMaxWidth(0.96f)
                            .clip(RoundedCornerShape(9.dp))
                            .background(Color(0xF20A0D14))
                            .border(0.9.dp, Color(0x998B5CF6), RoundedCornerShape(9.dp))
                            .padding(horizontal = 8.dp, vertical = 5.dp)
                    Row(polishCardModifier, verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier
                                .size(5.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF8B5CF6)),
                        )
                        Spacer(Modifier.width(5.dp))
                        Text(
                            "✦ AI润色回译：很高兴样品过关！附上500件最优惠底价（点撤回可还原）",
                            color = Color(0xFFF8FAFC),
                            fontSize = 9.3.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 12.6.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                    }
                } else {
                    // The gleam window 0.24–0.52 ends exactly at the pulse. In scene 1 the message
                    // is outlined while the crosshair travels, and the refine card replaces it at
                    // 0.52.
                    val gleam = activeScene == 1 && sceneProgress in 0.24f..0.52f
                    val bodyGlow =
                        Modifier
                            .fillMaxWidth(0.82f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.White)
                            .then(
                                if (gleam) {
                                    Modifier.border(1.3.dp, Color(0xFF10B981), RoundedCornerShape(8.dp))
                                } else {
                                    Modifier
                                },
                            ).padding(horizontal = 8.dp, vertical = 4.5f.dp)
                    Column(bodyGlow) {
                        // Scene 0 flips from the English original to its Chinese translation at
                        // the pulse. Scene 1 before the pulse and scene 2 both show the literal
                        // first-pass translation that the refine and polish steps improve on.
                        Text(
                            text =
                                if (activeScene == 0 && !triggerPulse) {
                                    "Bro sample ok, rock bottom 500pcs LCL?"
                                } else if (activeScene == 0 && triggerPulse) {
                                    "兄弟样品好，500件拼箱最低价多少？"
                                } else {
                                    "初译：兄弟样品好，摇滚底部500件拼箱？"
                                },
                            color = Color(0xFF111B21),
                            fontSize = 10.4.sp,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        if (gleam) {
                            Text(
                                "🎯 激光准星已锁定此句 · 松手即 AI 深度精翻",
                                color = Color(0xFF059669),
                                fontSize = 8.8.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }

                // Uses the same condition as the polish card above, so the input row and the
                // message area switch together.
                val polished = activeScene == 2 && triggerPulse
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth(0.94f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.White)
                            .border(
                                if (polished) 1.2.dp else 0.6.dp,
                                if (polished) Color(0xFF8B5CF6) else Color(0xFFCBD5E1),
                                RoundedCornerShape(14.dp),
                            ).padding(horizontal = 9.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The text is dark only in scene 2, where a draft exists; other scenes show
                    // the grey placeholder.
                    Text(
                        text =
                            when {
                                activeScene == 2 && triggerPulse -> "Glad sample passed! Best 500pcs CIF quote attached."
                                activeScene == 2 -> "很高兴样品满意，附上500件最优惠批发底价"
                                else -> "输入中文消息..."
                            },
                        modifier = Modifier.weight(1f),
                        color = if (activeScene == 2) Color(0xFF0F172A) else Color(0xFF94A3B8),
                        fontSize = 9.8.sp,
                        fontWeight = if (polished) FontWeight.Bold else FontWeight.Normal,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    if (polished) {
                        Text(
                            "✦已AI润色",
                            color = Color(0xFF7C3AED),
                            fontSize = 8.8.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            // Drawn after the Column inside the Box, so the bar sits over the chat content, and
            // rightHand decides which edge it hugs. The top-capsule and shake styles draw nothing
            // here because their control appears in the header row.
            if (controlStyle == OverlayControlStyle.SIDE_NO_SWIPE_BAR) {
                Box(
                    Modifier
                        .align(
                            if (rightHand) Alignment.CenterEnd else Alignment.CenterStart,
                        ).alpha(translucency)
                        .width(7.dp)
                        .height(44.dp)
                        .clip(CircleShape)
                        .background(Color(0xE60A0D14)),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        Modifier
                            .width(2.5.dp)
                            .height(16.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF10B981)),
                    )
                }
            } else if (controlStyle == OverlayControlStyle.CLASSIC_FLOATING_ORB) {
                // The orb uses the same edge rule as the bar, so the crosshair entry point
                // computed in the Canvas below lines up with it.
                Box(
                    Modifier
                        .align(if (rightHand) Alignment.CenterEnd else Alignment.CenterStart)
                        .alpha(translucency)
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF10B981))
                        .border(1.3.dp, Color.White, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("译", color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                }
            }

            // Animated crosshair moving from the control's entry point to the demo target.
            Canvas(Modifier.fillMaxSize()) {
                // The Canvas is the Box's last child, so the crosshair is drawn above everything.
                // All positions are fractions of the canvas size and scale with the width.
                val w = size.width
                val h = size.height
                // The entry point sits over the control. For the capsule and shake styles that is
                // the capsule's top-right spot; for the bar and orb it is the middle of the chosen
                // edge. The when is an expression over the enum, so a new style will not compile
                // until it gets a case.
                val entry =
                    when (controlStyle) {
                        OverlayControlStyle.TOP_DYNAMIC_CAPSULE -> Offset(w * 0.74f, h * 0.13f)
                        OverlayControlStyle.SIDE_NO_SWIPE_BAR,
                        OverlayControlStyle.CLASSIC_FLOATING_ORB,
                        -> Offset((if (rightHand) 0.95f else 0.05f) * w, 0.5f * h)
                        OverlayControlStyle.PURE_SHAKE_STEALTH -> Offset(w * 0.74f, h * 0.13f)
                    }
                // Scene 0 keeps the cursor on the control to show a tap, and scene 1 aims at the
                // message. Scene 2 aims at the capsule for the capsule and shake styles, and at
                // the input box for the bar and orb.
                val target =
                    when (activeScene) {
                        0 -> entry
                        1 -> Offset(w * 0.42f, h * 0.48f)
                        else ->
                            if (
                                controlStyle == OverlayControlStyle.TOP_DYNAMIC_CAPSULE ||
                                controlStyle == OverlayControlStyle.PURE_SHAKE_STEALTH
                            ) {
                                Offset(w * 0.74f, h * 0.13f)
                            } else {
                                Offset(w * 0.46f, h * 0.84f)
                            }
                    }
                // The crosshair appears only between 0.18 and 0.56, about 1 s per cycle,
                // overlapping the gleam window and ending just after the pulse.
                if (sceneProgress in 0.18f..0.56f) {
                    // Linear interpolation factor: at progress 0.37, t = 0.19 / 0.38 = 0.5, so the
                    // cursor is halfway from entry to target; coerceIn holds t within 0..1.
                    val t = ((sceneProgress - 0.18f) / 0.38f).coerceIn(0f, 1f)
                    val cursor =
                        Offset(
                            (target.x - entry.x) * t + entry.x,
                            (target.y - entry.y) * t + entry.y,
                        )
                    // && binds tighter than ||. Scene 1 always draws the drag line and ring, scene
                    // 2 only when the cursor actually travels (bar and orb), and scene 0 never,
                    // because its target equals its entry.
                    if (activeScene == 1 || activeScene == 2 && entry != target) {
                        drawLine(
                            color = Color(0x9910B981),
                            start = entry,
                            end = cursor,
                            strokeWidth = 1.5.dp.toPx(),
                        )
                        drawCircle(
                            color = Color(0xFF10B981),
                            radius = 9.dp.toPx(),
                            center = cursor,
                            style = Stroke(width = 1.8.dp.toPx()),
                        )
                    }
                    // The halo, black dot and green ring are drawn in every scene during the
                    // window, so scene 0 shows a stationary tap marker on the control.
                    drawCircle(color = Color(0x4410B981), radius = 12.dp.toPx(), center = cursor)
                    drawCircle(color = Color.Black, radius = 6.dp.toPx(), center = cursor)
                    drawCircle(
                        color = Color(0xFF10B981),
                        radius = 6.dp.toPx(),
                        center = cursor,
                        style = Stroke(width = 1.6.dp.toPx()),
                    )
                }
            }
        }

        Spacer(Modifier.height(7.dp))
        // The cheat sheet reads the same cached spec, so the text below always matches the
        // animated style.
        ControlStyleCheatSheetRows(spec = spec)
    }
}

/**
 * Public, so the cheat sheet can be shown without the animated demo. It lays out the three how-to
 * fields of a spec as colour-coded lines for instant translate, single-sentence refine and input
 * polish.
 */
@Composable
fun ControlStyleCheatSheetRows(
    spec: ControlStyleGuideSpec,
    modifier: Modifier = Modifier,
) {
    // The background passes RectangleShape, but the earlier clip has already rounded the corners,
    // so the card still appears rounded.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF0E1726), RectangleShape)
                .border(0.6.dp, Color(0x26FFFFFF), RoundedCornerShape(10.dp))
                .padding(horizontal = 9.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(3.5.dp),
    ) {
        // The label colours echo the demo: green for refine and violet for polish, as in the
        // capsule and polish cards.
        CheatLine("日常秒译", Color(0xFF38BDF8), spec.fastTranslateHow)
        CheatLine("单句精翻", Color(0xFF34D399), spec.singleAiRefineHow)
        CheatLine("打字润色", Color(0xFFC4B5FD), spec.inputAiPolishHow)
    }
}

/**
 * One cheat-sheet line: a bold, bracketed, coloured label followed by the instruction text.
 */
@Composable
private fun CheatLine(
    label: String,
    color: Color,
    text: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            "[$label]",
            color = color,
            fontSize = 10.2.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.width(5.dp))
        // weight(1f) gives the body the remaining width, so long instructions wrap beneath
        // themselves, while Alignment.Top keeps the label level with the first line.
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = Color(0xFFE2E8F0),
            fontSize = 10.3.sp,
            lineHeight = 14.2.sp,
        )
    }
}

/**
 * Maps each style to its guide text as four positional strings in constructor parameter order; the
 * cheat sheet reads fastTranslateHow, singleAiRefineHow and inputAiPolishHow. Used as an
 * expression body, the when must cover every enum value, so a new style needs a case here before
 * the code compiles.
 */
fun getControlStyleGuideSpec(style: OverlayControlStyle): ControlStyleGuideSpec =
    when (style) {
        // The capsule text offers a shake as an alternative trigger, but the demo only animates
        // the shake for PURE_SHAKE_STEALTH.
        OverlayControlStyle.TOP_DYNAMIC_CAPSULE ->
            ControlStyleGuideSpec(
                "顶栏四区胶囊 · 0%返回误触 · 可折叠&单手下移",
                "点左区「译本屏/译外语」或摇一摇秒译；点右端「›」可折叠防挡字，支持拖至输入框上方",
                "点胶囊「✦精翻」点选任意气泡，或按住「✦精翻」下拉准星指哪译哪（弹窗自动隐去胶囊）",
                "打字时自动变「✦AI润色」，点一下升级商务外语并在胶囊下方弹出多行中文回译核验卡",
            )
        OverlayControlStyle.SIDE_NO_SWIPE_BAR ->
            ControlStyleGuideSpec(
                "侧边隐形窄条 · 禁瞬时横划防返回",
                "轻点一下窄条（或摇一摇）即刻秒译全屏或草稿；上下滑呼出帮回/语种",
                "按住窄条 0.25s 松手进点选精翻；按住往屏幕内拖准星瞄准单句精翻",
                "打字时按住窄条 0.25s 松手（或把准星拖到输入框）即 AI 商务润色",
            )
        OverlayControlStyle.CLASSIC_FLOATING_ORB ->
            ControlStyleGuideSpec(
                "经典放大镜悬浮球 · 自由拖拽瞄准",
                "轻点一下「译」悬浮球（或摇一摇）即刻秒译全屏或草稿",
                "按住悬浮球拖到任意气泡上松手即单句 AI 精翻（长按原地松手=全屏点选）",
                "按住悬浮球拖到输入框上松手（或打字时长按圆球）即 AI 商务润色",
            )
        // The shake style has no resting control. Its text describes the micro bar that appears
        // for 4.5 s after a shake, which the demo draws as the capsule once progress passes 0.28.
        OverlayControlStyle.PURE_SHAKE_STEALTH ->
            ControlStyleGuideSpec(
                "日常 0 悬浮窗遮挡 · 摇后浮现 4.5s 精翻微条",
                "手腕轻轻一摇：看信时定格全屏中文，打字时秒译输入框草稿",
                "摇完右上角自动浮现 4.5s 微条，点「✦精翻」即可点选任意气泡精翻",
                "打字摇完点微条上的「✦AI润色」，即可将草稿升级为地道商务外语",
            )
    }
