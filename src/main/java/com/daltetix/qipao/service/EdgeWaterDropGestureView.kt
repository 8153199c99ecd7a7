/*
 * The narrow edge strip of the SIDE_NO_SWIPE_BAR style (14 × 104 dp, its own overlay window on
 * the docked side). It draws only a subtle glow and turns touches into the controller's callbacks:
 * a tap, or a pull inward that shows the water drop with its hint on the canvas, runs the short
 * swipe action; a vertical swipe opens the AI reply helper (up) or the language picker (down);
 * a hold of 0.25 s released in place is the long press, and a hold dragged away drives the
 * magnifier. A fast sideways flick is no gesture of its own, so the system back gesture keeps
 * the edge. Points passed on are screen pixels; the magnifier aims 48 dp above the finger.
 */
package com.daltetix.qipao.service

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

class EdgeWaterDropGestureView(
    context: Context,
    private val hintProvider: () -> Pair<String, Int>,
    private val onWave: (Float, Float, Boolean, String, Int) -> Unit,
    private val onShortSwipeInward: () -> Unit,
    private val onMagnifierDrag: (Float, Float) -> Unit,
    private val onMagnifierRelease: (Float, Float) -> Unit,
    private val onMagnifierCancel: () -> Unit,
    private val onOpenAiReplyHelper: () -> Unit,
    private val onOpenLanguagePicker: () -> Unit,
    private val onLongPress: () -> Unit,
    private val onTouchDown: () -> Unit
) : View(context) {

    // Mirrors the orb modes: reading, a Chinese draft ready to translate, a translation to undo.
    enum class EdgeGlowState { IDLE_READING, READY_CHINESE_DRAFT, CAN_UNDO_DRAFT }

    private enum class Gesture { NONE, PULL, VERTICAL, MAGNIFIER, IGNORED }

    private val density = context.resources.displayMetrics.density
    private var dockRight = true
    private var glowEnabled = true
    private var glowState = EdgeGlowState.IDLE_READING
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    private var downX = 0f
    private var downY = 0f
    private var gesture = Gesture.NONE
    private var pressed = false

    fun setDockRight(right: Boolean) {
        if (dockRight != right) { dockRight = right; invalidate() }
    }

    fun setSubtleGlowEnabled(enabled: Boolean) {
        if (glowEnabled != enabled) { glowEnabled = enabled; invalidate() }
    }

    fun setGlowState(state: EdgeGlowState) {
        if (glowState != state) { glowState = state; invalidate() }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Positive when the finger moved away from the docked edge.
        val inward = if (dockRight) downX - event.rawX else event.rawX - downX
        val dy = event.rawY - downY
        val held = event.eventTime - event.downTime >= HOLD_MS
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                onTouchDown()
                downX = event.rawX; downY = event.rawY; gesture = Gesture.NONE; pressed = true; invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                // The gesture is chosen once, when the finger leaves the 10 dp slop.
                if (gesture == Gesture.NONE && (abs(inward) > SLOP_DP * density || abs(dy) > SLOP_DP * density)) {
                    gesture = when {
                        held -> Gesture.MAGNIFIER
                        abs(dy) > abs(inward) -> Gesture.VERTICAL
                        inward > 0 -> Gesture.PULL
                        else -> Gesture.IGNORED
                    }
                }
                when (gesture) {
                    Gesture.MAGNIFIER -> onMagnifierDrag(event.rawX, event.rawY - AIM_DP * density)
                    Gesture.PULL -> {
                        val (hint, color) = hintProvider()
                        onWave(inward, event.rawY, dockRight, hint, color)
                    }
                    else -> {}
                }
            }
            MotionEvent.ACTION_UP -> {
                val far = TRIGGER_DP * density
                when (gesture) {
                    // Dragged back to the edge counts as a cancel.
                    Gesture.MAGNIFIER -> if (inward < far) onMagnifierCancel() else onMagnifierRelease(event.rawX, event.rawY - AIM_DP * density)
                    Gesture.PULL -> { clearWave(); if (inward >= far) onShortSwipeInward() }
                    Gesture.VERTICAL -> if (dy <= -far) onOpenAiReplyHelper() else if (dy >= far) onOpenLanguagePicker()
                    Gesture.NONE -> if (held) onLongPress() else onShortSwipeInward()
                    Gesture.IGNORED -> {}
                }
                endGesture()
            }
            MotionEvent.ACTION_CANCEL -> {
                if (gesture == Gesture.MAGNIFIER) onMagnifierCancel()
                if (gesture == Gesture.PULL) clearWave()
                endGesture()
            }
            else -> return false
        }
        return true
    }

    private fun clearWave() = onWave(0f, 0f, dockRight, "", 0)

    private fun endGesture() {
        gesture = Gesture.NONE; pressed = false; invalidate()
    }

    // A thin rounded bar on the screen edge, tinted by the glow state and brighter while pressed.
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!glowEnabled && !pressed) return
        val barW = 3f * density; val inset = 12f * density
        val left = if (dockRight) width - barW else 0f
        glowPaint.color = when (glowState) {
            EdgeGlowState.IDLE_READING -> Color.parseColor("#38BDF8")
            EdgeGlowState.READY_CHINESE_DRAFT -> Color.parseColor("#10B981")
            EdgeGlowState.CAN_UNDO_DRAFT -> Color.parseColor("#F59E0B")
        }
        glowPaint.alpha = if (pressed) 0xCC else 0x59
        canvas.drawRoundRect(RectF(left, inset, left + barW, height - inset), barW, barW, glowPaint)
    }

    companion object {
        private const val HOLD_MS = 250L
        private const val SLOP_DP = 10f
        private const val TRIGGER_DP = 24f
        private const val AIM_DP = 48f
    }
}
