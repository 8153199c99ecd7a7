/*
 * Drives the snapshot overlay canvas through its render modes on a 1080 x 2400 px screen, checking
 * what it draws, whether its window takes touches and which service callbacks fire. setUp builds
 * the canvas through FloatingBallOverlayController, so the window params are the controller's own
 * and the four callbacks append to the shared calls list. Each test then calls show, update or
 * clear methods and reads the result back. drawn() renders the view into an intercepting Canvas,
 * text() joins the recorded strings, and tap() aims a touch at a recorded text box, so every tap
 * first needs a draw.
 */
package com.daltetix.qipao.service

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.daltetix.qipao.model.DetectedBubble
import com.daltetix.qipao.service.SnapshotOverlayView.RenderMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** A 1080 x 2400 px phone, with real text measurement. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class SnapshotOverlayViewTest {
    /**
     * Callback firings as short strings in firing order, so a test can assert both which actions
     * ran and their sequence; a test only appends to it.
     */
    private val calls = mutableListOf<String>()
    /**
     * Kept past setup because the toast test calls the controller directly rather than the canvas.
     */
    private lateinit var ball: FloatingBallOverlayController
    private lateinit var view: SnapshotOverlayView
    /** Whether the canvas window takes touches (its flags, as the controller sets them). */
    private val touchable get() = (view.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0

    // The canvas as FloatingBallOverlayController creates and attaches it, with the service's four callbacks recorded.
    @Before fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        // Only the snapshot canvas matters here, so the controller's other constructor callbacks
        // do nothing or return fixed values.
        ball = FloatingBallOverlayController(app, app.getSystemService(WindowManager::class.java)!!, { "" to 0 }, {}, {}, { _, _ -> }, { _, _ -> }, {}, {}, {})
        // Each recorded string names its callback, and the refine one carries the bubble key:
        // refining bubble b records "refine:b" and replying to a records "reply:src a".
        ball.ensureOverlaysAttached({ calls += "dismissed" }, { text -> calls += "reply:$text" }, { calls += "batch" }, { bubble -> calls += "refine:${bubble.key}" })
        view = ball.getSnapshotCanvas()!!
        // Exact 1080 x 2400 measure and layout put drawn text boxes in the same pixel space that
        // tap() sends its touch events to.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 2400)
    }

    /**
     * The bubble spans x 40..700 and 90 px down from top, and its source text is "src " plus the
     * key, which the reply callback passes back.
     */
    private fun item(key: String, top: Int, text: String, loading: Boolean = false) =
        SnapshotTranslatedItem(DetectedBubble(key, "src $key", Rect(40, top, 700, top + 90), false, "com.whatsapp"), text, isLoading = loading)

    // Every text the view draws, with the box it takes above its baseline.
    private fun drawn(): List<Pair<String, RectF>> {
        val out = mutableListOf<Pair<String, RectF>>()
        // A real bitmap-backed Canvas with only this drawText overload overridden, so other
        // drawing still lands in the bitmap while every string drawn this way is caught.
        view.draw(object : Canvas(Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888)) {
            // The box runs from y + ascent (ascent is negative) up to the baseline y, and is
            // measureText wide.
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { out += text to RectF(x, y + paint.ascent(), x + paint.measureText(text), y) }
        })
        return out
    }

    private fun text() = drawn().joinToString("") { it.first }

    /**
     * index picks the occurrence of label in draw order, so a label drawn once per card can be
     * aimed at a given card.
     */
    private fun tap(label: String, index: Int = 0) {
        val r = drawn().filter { it.first == label }[index].second
        // The down/up pair lands 2 px right of the text's left edge and 4 px above its baseline,
        // inside the recorded box.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, r.left + 2, r.bottom - 4, 0)) }
    }

    @Test fun liveTranslationsDrawnOverBubblesHiddenWhileScrollingAndCleared() {
        // Items are out of screen order, and the toolbar item sits at top 20.
        val items = listOf(item("b", 900, "晚上好"), item("a", 300, "早上好"), item("toolbar", 20, "标题栏"))
        // With bounds 200 and 2000, items a (top 300) and b (top 900) fall between them and the
        // toolbar item at top 20 does not.
        view.showOrUpdateLivePassthrough(items, 200, 2000)
        assertEquals(RenderMode.PASSTHROUGH_AUTO_LIVE, view.mode)
        assertEquals(View.VISIBLE, view.visibility)
        // The passthrough window is flagged not touchable, so touches go to the app underneath.
        assertEquals(false, touchable)
        // In screen order, and nothing above the toolbar boundary.
        assertEquals("早上好晚上好", text())

        // Hiding for scrolling draws nothing; unhiding brings back the same two items without
        // resending them.
        view.setLiveScrollingHidden(true)
        assertEquals("", text())
        assertFalse(view.isActivelyRenderingTranslations)
        view.setLiveScrollingHidden(false)
        assertEquals("早上好晚上好", text())
        assertTrue(view.isActivelyRenderingTranslations())

        view.clearLivePassthrough()
        assertEquals(RenderMode.HIDDEN, view.getMode())
        assertEquals(View.GONE, view.visibility)
        assertEquals("", text())
    }

    @Test fun staticFreezeShownUpdatedOnlyWhileActiveAndClosed() {
        // A loading placeholder item shown as a static freeze.
        view.showStaticFreezePassthrough(listOf(item("a", 300, "翻译中...", loading = true)), 200, 2000)
        assertEquals(RenderMode.STATIC_FREEZE, view.mode)
        assertTrue(view.isActivelyRenderingTranslations)
        assertEquals("翻译中...", text())

        // While the freeze is active an update replaces the drawn text.
        view.updateStaticFreezeItemsIfActive(listOf(item("a", 300, "你好朋友")))
        assertEquals("你好朋友", text())

        view.clearStaticFreeze()
        assertEquals(RenderMode.HIDDEN, view.mode)
        assertEquals(View.GONE, view.visibility)
        // After clearing, a late update is ignored: the mode stays HIDDEN and nothing is drawn.
        view.updateStaticFreezeItemsIfActive(listOf(item("a", 300, "迟到的译文")))
        assertEquals(RenderMode.HIDDEN, view.mode)
        assertEquals("", text())
    }

    @Test fun fullSnapshotCardsActionsDismissalAndTouchability() {
        // The live layer is shown first so the reply later can prove it comes back.
        view.showOrUpdateLivePassthrough(listOf(item("live", 300, "实时")), 200, 2000)
        // Full snapshot replaces the live layer and makes the window touchable.
        view.showFullSnapshot(listOf(item("b", 800, "翻译中...", loading = true), item("a", 400, "翻译中...", loading = true)))
        assertEquals(RenderMode.FULL_SNAPSHOT, view.mode)
        assertEquals(true, touchable)

        // The update arrives in a different item order from the show call.
        view.updateFullSnapshotItems(listOf(item("a", 400, "第一句"), item("b", 800, "第二句")))
        assertTrue(text().contains("第一句") && text().contains("第二句"))
        // Index 1 picks the second "✦精翻" drawn, which the calls list shows belongs to bubble b.
        tap("✦精翻", 1)
        tap("✦ AI 语境精翻全部")
        // In the refining state the batch button reads "AI 精翻中..." and tapping it records nothing
        // more, leaving exactly two calls.
        view.setBatchRefiningState(true)
        tap("AI 精翻中...")
        assertEquals(listOf("refine:b", "batch"), calls)

        // Refined results end the refining state; reply closes the cards and the live layer returns.
        view.updateFullSnapshotItems(listOf(item("a", 400, "✦精修一"), item("b", 800, "✦精修二")), false)
        assertTrue(text().contains("✦ AI 语境精翻全部") && text().contains("✦精修一"))
        // Replying on the first card passes bubble a's source text, closes the cards and returns
        // to the untouchable live mode.
        tap("回应这句", 0)
        assertEquals("reply:src a", calls.last())
        assertEquals(RenderMode.PASSTHROUGH_AUTO_LIVE, view.mode)
        assertEquals(false, touchable)

        // Clearing the live layer first is why dismissing below ends in HIDDEN rather than live.
        view.clearLivePassthrough()
        view.showFullSnapshot(listOf(item("a", 400, "第一句")))
        tap("×")
        assertEquals("dismissed", calls.last())
        assertEquals(RenderMode.HIDDEN, view.mode)
        assertEquals(View.GONE, view.visibility)
        assertEquals(false, touchable)
    }

    @Test fun pinnedCardLensAndToastShowTheirTexts() {
        // The pinned card takes only the bubble from item(); intent and strategy are drawn with
        // their own labels.
        view.showPinnedSingleCard(SnapshotTranslatedItem(item("a", 400, "").bubble, "精翻结果", customerIntent = "想要折扣", salesStrategy = "先报阶梯价"))
        assertEquals(RenderMode.SINGLE_PINNED, view.mode)
        assertEquals(true, touchable)
        assertTrue(text().let { it.contains("精翻结果") && it.contains("客户意图：想要折扣") && it.contains("应对策略：先报阶梯价") })

        // A magnifier drag with a hint is drawn with an untouchable window.
        view.updateMagnifierDrag(500f, 1400f, Rect(40, 1300, 900, 1380), true, "✦ 松手即 AI 商务精翻润色为英语", null)
        assertEquals(RenderMode.MAGNIFIER_DRAGGING, view.mode)
        assertEquals(false, touchable)
        assertTrue(text().contains("✦ 松手即 AI 商务精翻润色为英语"))
        // A second drag update without a hint but with a loading preview item draws the preview
        // text.
        view.updateMagnifierDrag(500f, 700f, Rect(40, 600, 900, 680), false, "", item("a", 600, "初译预览加载中...", loading = true))
        assertTrue(text().contains("初译预览加载中..."))
        // No live layer is shown in this test, so dismissing leaves the view gone.
        view.dismissInteractiveAndResumeLiveIfAny()
        assertEquals(View.GONE, view.visibility)

        val tip = "摇一摇：已定格全屏中文（滑动即散）（可在设置调力度）"
        ball.setBallVisible(true)
        ball.showFeedbackToast(tip)
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(tip, text())
        // More than one drawText call shows the tip was wrapped; 36 px is 12 dp at the xxhdpi
        // density of 3.
        assertTrue("wrapped inside the pill", drawn().size > 1 && drawn().all { (_, r) -> r.left >= 12 * 3 && r.right <= 1080 - 12 * 3 })
        // Advancing the main looper 1250 ms runs the toast's pending hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1250))
        assertEquals("", text())
        assertEquals(View.GONE, view.visibility)
    }
}
