package com.daltetix.qipao.service

import android.graphics.Color
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EdgeWaterDropGestureViewTest {
    private val calls = mutableListOf<String>()

    // Built with the controller's eleven callbacks, docked right.
    private val strip = EdgeWaterDropGestureView(
        RuntimeEnvironment.getApplication(),
        { "译为英语" to Color.parseColor("#10B981") },
        { x, _, right, hint, _ -> calls += "wave:${x.toInt()},$right,$hint" },
        { calls += "swipe" },
        { x, y -> calls += "drag:${x.toInt()},${y.toInt()}" },
        { x, y -> calls += "release:${x.toInt()},${y.toInt()}" },
        { calls += "cancel" },
        { calls += "reply" },
        { calls += "lang" },
        { calls += "long" },
        { calls += "down" }
    ).apply { setDockRight(true) }

    // One gesture: (x, y, ms after down) points, the first is the down, the last the up.
    private fun gesture(vararg points: Triple<Float, Float, Long>) {
        points.forEachIndexed { i, (x, y, t) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            strip.dispatchTouchEvent(MotionEvent.obtain(1000, 1000 + t, action, x, y, 0))
        }
    }

    @Test fun swipeDragAndLongPressReachTheirCallbacks() {
        // A quick pull inward shows the drop with the hint, clears it on release and fires the swipe.
        gesture(Triple(1070f, 500f, 0), Triple(1030f, 505f, 60), Triple(1020f, 505f, 100))
        assertEquals(listOf("down", "wave:40,true,译为英语", "wave:0,true,", "swipe"), calls)

        calls.clear(); gesture(Triple(1070f, 500f, 0), Triple(1070f, 500f, 90))
        assertEquals(listOf("down", "swipe"), calls)

        calls.clear(); gesture(Triple(1070f, 500f, 0), Triple(1070f, 500f, 400))
        assertEquals(listOf("down", "long"), calls)

        // Hold, then drag inward: the aim point is 48 dp above the finger.
        calls.clear(); gesture(Triple(1070f, 500f, 0), Triple(900f, 700f, 300), Triple(800f, 720f, 400))
        assertEquals(listOf("down", "drag:900,652", "release:800,672"), calls)

        calls.clear(); gesture(Triple(1070f, 500f, 0), Triple(900f, 700f, 300), Triple(1065f, 700f, 400))
        assertEquals(listOf("down", "drag:900,652", "cancel"), calls)

        calls.clear(); gesture(Triple(1070f, 500f, 0), Triple(1068f, 440f, 60), Triple(1068f, 420f, 90))
        gesture(Triple(1070f, 500f, 0), Triple(1068f, 560f, 60), Triple(1068f, 580f, 90))
        assertEquals(listOf("down", "reply", "down", "lang"), calls)
    }
}
