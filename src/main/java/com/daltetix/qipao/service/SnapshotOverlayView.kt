/*
 * The full-screen translation canvas that FloatingBallOverlayController adds as one overlay
 * window at 0,0, so view coordinates are screen pixels. It draws one layer at a time (mode): live
 * translations over the bubbles, the pinned static freeze, the interactive snapshot cards, one
 * pinned AI card or the magnifier lens; the edge water-drop hint and a short toast go on top of
 * any of them. The window is added GONE: the view turns itself VISIBLE while it shows something
 * and GONE when it shows nothing, and reports through onTouchableChanged when it needs touches
 * (snapshot cards and pinned card only; every other layer lets touches reach the chat).
 */
package com.daltetix.qipao.service

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.daltetix.qipao.model.BubbleDisplayMode
import com.daltetix.qipao.model.DetectedBubble
import com.daltetix.qipao.storage.PrefsStore

class SnapshotOverlayView(
    context: Context,
    private val onDismissed: () -> Unit,
    private val onReplyWithText: (String) -> Unit,
    private val onBatchRefine: () -> Unit,
    private val onRefineBubble: (DetectedBubble) -> Unit,
    private val onTouchableChanged: (Boolean) -> Unit
) : View(context) {

    enum class RenderMode { HIDDEN, PASSTHROUGH_AUTO_LIVE, STATIC_FREEZE, FULL_SNAPSHOT, SINGLE_PINNED, MAGNIFIER_DRAGGING }

    var mode: RenderMode = RenderMode.HIDDEN
        private set

    // The controller calls the function form; Kotlin callers read the property.
    @JvmName("currentMode")
    fun getMode(): RenderMode = mode

    // True while live or frozen translations are on screen; a live layer hidden for a scroll does
    // not count.
    val isActivelyRenderingTranslations: Boolean
        get() = mode == RenderMode.STATIC_FREEZE || (mode == RenderMode.PASSTHROUGH_AUTO_LIVE && !liveHidden)

    @JvmName("isActivelyRenderingTranslationsNow")
    fun isActivelyRenderingTranslations(): Boolean = isActivelyRenderingTranslations

    private val density = context.resources.displayMetrics.density
    private val scaledDensity = context.resources.displayMetrics.scaledDensity
    private val mainHandler = Handler(Looper.getMainLooper())
    private val hideToastRunnable = Runnable { toastText = ""; refresh() }

    // The live layer survives the interactive layers, so closing a snapshot can bring it back.
    private var liveItems: List<SnapshotTranslatedItem> = emptyList()
    private var liveHidden = false
    private var liveTop = 0
    private var liveBottom = 0
    private var freezeItems: List<SnapshotTranslatedItem> = emptyList()
    private var freezeTop = 0
    private var freezeBottom = 0
    private var snapshotItems: List<SnapshotTranslatedItem> = emptyList()
    private var batchRefining = false
    private var pinnedItem: SnapshotTranslatedItem? = null

    private var lensX = 0f
    private var lensY = 0f
    private var lensBubble: Rect? = null
    private var lensHovering = false
    private var lensStatus = ""
    private var lensItem: SnapshotTranslatedItem? = null

    // An empty waveHint or toastText means that layer is off.
    private var waveX = 0f
    private var waveY = 0f
    private var waveRight = true
    private var waveHint = ""
    private var waveColor = 0
    private var toastText = ""
    private var toastColor = 0
    private var toastTopY = 0f

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL) }

    fun setLiveScrollingHidden(hidden: Boolean) {
        if (liveHidden == hidden) return
        liveHidden = hidden; refresh()
    }

    // Also shows a layer hidden for a scroll: the service only calls this once positions settled.
    fun showOrUpdateLivePassthrough(items: List<SnapshotTranslatedItem>, topBoundaryPx: Int, bottomBoundaryPx: Int) {
        if (items.isEmpty()) { clearLivePassthrough(); return }
        liveItems = items.sortedWith(ShowOrUpdateLivePassthroughTopComparator())
        liveTop = topBoundaryPx; liveBottom = bottomBoundaryPx; liveHidden = false
        // A freeze, snapshot, card or lens on screen stays; the live layer returns when it closes.
        if (mode == RenderMode.HIDDEN || mode == RenderMode.PASSTHROUGH_AUTO_LIVE) enter(RenderMode.PASSTHROUGH_AUTO_LIVE) else refresh()
    }

    fun clearLivePassthrough() {
        liveItems = emptyList()
        if (mode == RenderMode.PASSTHROUGH_AUTO_LIVE) enter(RenderMode.HIDDEN) else refresh()
    }

    fun showStaticFreezePassthrough(items: List<SnapshotTranslatedItem>, topBoundaryPx: Int, bottomBoundaryPx: Int) {
        freezeItems = items.sortedWith(ShowStaticFreezePassthroughTopComparator())
        freezeTop = topBoundaryPx; freezeBottom = bottomBoundaryPx
        enter(RenderMode.STATIC_FREEZE)
    }

    // Late translations land only while the freeze they were fetched for is still shown.
    fun updateStaticFreezeItemsIfActive(items: List<SnapshotTranslatedItem>) {
        if (mode != RenderMode.STATIC_FREEZE) return
        freezeItems = items.sortedWith(UpdateStaticFreezeItemsIfActiveTopComparator()); invalidate()
    }

    fun clearStaticFreeze() {
        freezeItems = emptyList()
        if (mode == RenderMode.STATIC_FREEZE) enter(baseMode())
    }

    fun showFullSnapshot(items: List<SnapshotTranslatedItem>) {
        snapshotItems = items.sortedWith(ShowFullSnapshotTopComparator()); batchRefining = false
        enter(RenderMode.FULL_SNAPSHOT)
    }

    // stillRefining: the AI refine is still running. Results arriving after the snapshot closed are
    // dropped.
    fun updateFullSnapshotItems(items: List<SnapshotTranslatedItem>, stillRefining: Boolean = false) {
        if (mode != RenderMode.FULL_SNAPSHOT) return
        snapshotItems = items.sortedWith(UpdateFullSnapshotItemsTopComparator()); batchRefining = stillRefining; invalidate()
    }

    fun setBatchRefiningState(refining: Boolean) {
        batchRefining = refining; invalidate()
    }

    fun showPinnedSingleCard(item: SnapshotTranslatedItem) {
        pinnedItem = item; enter(RenderMode.SINGLE_PINNED)
    }

    fun moveMagnifierCrosshairOnly(x: Float, y: Float) {
        lensX = x; lensY = y
        if (mode != RenderMode.MAGNIFIER_DRAGGING) enter(RenderMode.MAGNIFIER_DRAGGING) else invalidate()
    }

    fun updateMagnifierDrag(fingerX: Float, fingerY: Float, bubble: Rect?, isHovering: Boolean, statusText: String, activeTranslatedItem: SnapshotTranslatedItem?) {
        lensX = fingerX; lensY = fingerY; lensBubble = bubble; lensHovering = isHovering; lensStatus = statusText; lensItem = activeTranslatedItem
        if (mode != RenderMode.MAGNIFIER_DRAGGING) enter(RenderMode.MAGNIFIER_DRAGGING) else invalidate()
    }

    // x is how far the drop reaches in from the fromRight edge; y is its screen centre. A blank
    // hint or colour 0 clears it.
    fun updateWaterDropWave(x: Float, y: Float, fromRight: Boolean, hint: String, color: Int) {
        if (hint.isBlank() || color == 0) waveHint = "" else { waveX = x; waveY = y; waveRight = fromRight; waveHint = hint; waveColor = color }
        refresh()
    }

    fun showEphemeralToast(text: String, color: Int, durationMs: Long, topY: Float = 0f) {
        toastText = text; toastColor = color; toastTopY = topY
        mainHandler.removeCallbacks(hideToastRunnable); mainHandler.postDelayed(hideToastRunnable, durationMs)
        refresh()
    }

    fun clearAll() {
        mainHandler.removeCallbacks(hideToastRunnable)
        liveItems = emptyList(); liveHidden = false; freezeItems = emptyList(); snapshotItems = emptyList(); batchRefining = false
        pinnedItem = null; lensBubble = null; lensItem = null; lensStatus = ""; waveHint = ""; toastText = ""
        enter(RenderMode.HIDDEN)
    }

    // A freeze is no interactive layer and stays; the snapshot, pinned card and lens close.
    fun dismissInteractiveAndResumeLiveIfAny() {
        snapshotItems = emptyList(); batchRefining = false; pinnedItem = null; lensBubble = null; lensItem = null; lensStatus = ""
        val interactive = mode == RenderMode.FULL_SNAPSHOT || mode == RenderMode.SINGLE_PINNED || mode == RenderMode.MAGNIFIER_DRAGGING
        enter(if (interactive) baseMode() else mode)
    }

    private fun baseMode() = if (liveItems.isNotEmpty()) RenderMode.PASSTHROUGH_AUTO_LIVE else RenderMode.HIDDEN

    private fun enter(next: RenderMode) {
        mode = next
        onTouchableChanged(next == RenderMode.FULL_SNAPSHOT || next == RenderMode.SINGLE_PINNED)
        refresh()
    }

    private fun refresh() {
        val showing = mode != RenderMode.HIDDEN || waveHint.isNotEmpty() || toastText.isNotEmpty()
        visibility = if (showing) VISIBLE else GONE
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (mode != RenderMode.FULL_SNAPSHOT && mode != RenderMode.SINGLE_PINNED) return false
        if (event.actionMasked != MotionEvent.ACTION_UP) return true
        val x = event.x; val y = event.y
        // A tap on no card and no button closes the layer, like its close button.
        if (mode == RenderMode.SINGLE_PINNED) {
            val slot = pinnedSlot()
            when {
                slot == null || slot.close.contains(x, y) || !slot.card.contains(x, y) -> onDismissed()
                slot.reply.contains(x, y) -> onReplyWithText(slot.item.bubble.text.trim())
            }
            return true
        }
        val header = headerRects()
        val slot = snapshotSlots().firstOrNull { it.card.contains(x, y) }
        when {
            header.second.contains(x, y) -> onDismissed()
            header.first.contains(x, y) -> if (!batchRefining) onBatchRefine()
            slot == null -> onDismissed()
            slot.refine.contains(x, y) -> onRefineBubble(slot.item.bubble)
            slot.reply.contains(x, y) -> onReplyWithText(slot.item.bubble.text.trim())
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        when (mode) {
            RenderMode.PASSTHROUGH_AUTO_LIVE -> if (!liveHidden) drawOverBubbles(canvas, liveItems, liveTop, liveBottom)
            RenderMode.STATIC_FREEZE -> drawOverBubbles(canvas, freezeItems, freezeTop, freezeBottom)
            RenderMode.FULL_SNAPSHOT -> drawFullSnapshot(canvas)
            RenderMode.SINGLE_PINNED -> pinnedSlot()?.let { drawCard(canvas, it) }
            RenderMode.MAGNIFIER_DRAGGING -> drawMagnifier(canvas)
            RenderMode.HIDDEN -> {}
        }
        if (waveHint.isNotEmpty()) drawWaterDrop(canvas)
        if (toastText.isNotEmpty()) drawToast(canvas)
    }

    // Each translation covers its bubble in the bubble's own colour (IN_PLACE_CARD: dark ink;
    // BOTTOM_SUBTITLE: emerald), grown downward when the text needs more room, and clipped
    // between the toolbar and the input box.
    private fun drawOverBubbles(canvas: Canvas, items: List<SnapshotTranslatedItem>, top: Int, bottom: Int) {
        val subtitle = PrefsStore.bubbleDisplayMode == BubbleDisplayMode.BOTTOM_SUBTITLE
        textPaint.textSize = 14.5f.sp() * PrefsStore.bubbleFontSize.scale
        val pad = 8f.dp(); val lineH = textPaint.fontSpacing
        canvas.save(); canvas.clipRect(0, top, width, bottom)
        for (item in items) {
            val b = item.bubble.bounds
            if (b.bottom <= top || b.top >= bottom) continue
            val w = b.width().toFloat().coerceAtLeast(72f.dp())
            val lines = wrap(item.translatedText, w - 2 * pad)
            val h = (lines.size * lineH + 2 * pad).coerceAtLeast(b.height().toFloat())
            fillPaint.color = if (item.bubble.isOutgoing) OUTGOING_FILL else INCOMING_FILL
            canvas.drawRoundRect(RectF(b.left.toFloat(), b.top.toFloat(), b.left + w, b.top + h), 8f.dp(), 8f.dp(), fillPaint)
            textPaint.color = if (item.isLoading) MUTED else if (subtitle) EMERALD else INK
            drawLines(canvas, lines, b.left + pad, b.top + pad)
        }
        canvas.restore()
    }

    private fun drawFullSnapshot(canvas: Canvas) {
        canvas.drawColor(SCRIM)
        val (batch, close) = headerRects()
        drawPill(canvas, batch, if (batchRefining) "AI 精翻中..." else "✦ AI 语境精翻全部", if (batchRefining) MUTED else VIOLET)
        drawPill(canvas, close, "×", INK)
        snapshotSlots().forEach { drawCard(canvas, it) }
    }

    private fun drawCard(canvas: Canvas, slot: CardSlot) {
        fillPaint.color = Color.WHITE
        canvas.drawRoundRect(slot.card, 12f.dp(), 12f.dp(), fillPaint)
        textPaint.textSize = CARD_TEXT_SP.sp()
        var y = slot.card.top + 10f.dp()
        for ((i, block) in slot.blocks.withIndex()) {
            textPaint.color = if (slot.item.isLoading) MUTED else if (i == 0) INK else SLATE
            drawLines(canvas, block, slot.card.left + 12f.dp(), y)
            y += block.size * textPaint.fontSpacing + 4f.dp()
        }
        if (!slot.refine.isEmpty) drawPill(canvas, slot.refine, "✦精翻", VIOLET)
        drawPill(canvas, slot.reply, "回应这句", EMERALD)
        if (!slot.close.isEmpty) drawPill(canvas, slot.close, "×", SLATE)
    }

    private fun drawMagnifier(canvas: Canvas) {
        lensBubble?.let { b ->
            val r = RectF(b)
            fillPaint.color = HIGHLIGHT; canvas.drawRoundRect(r, 8f.dp(), 8f.dp(), fillPaint)
            strokePaint.color = EMERALD; strokePaint.strokeWidth = 2f.dp(); canvas.drawRoundRect(r, 8f.dp(), 8f.dp(), strokePaint)
        }
        val radius = 30f.dp()
        strokePaint.color = Color.WHITE; strokePaint.strokeWidth = 3f.dp(); canvas.drawCircle(lensX, lensY, radius, strokePaint)
        strokePaint.color = EMERALD; strokePaint.strokeWidth = 1.5f.dp(); canvas.drawCircle(lensX, lensY, radius, strokePaint)
        canvas.drawLine(lensX - 8f.dp(), lensY, lensX + 8f.dp(), lensY, strokePaint); canvas.drawLine(lensX, lensY - 8f.dp(), lensX, lensY + 8f.dp(), strokePaint)
        // Over the input box the status line shows; over a bubble its translation; else the lens only.
        val text = if (lensHovering) lensStatus else lensItem?.translatedText ?: return
        if (text.isBlank()) return
        textPaint.textSize = CARD_TEXT_SP.sp()
        val w = (width - 24f.dp()).coerceAtMost(320f.dp())
        val lines = wrap(text, w - 24f.dp())
        val h = lines.size * textPaint.fontSpacing + 20f.dp()
        val left = (lensX - w / 2).coerceIn(12f.dp(), (width - 12f.dp() - w).coerceAtLeast(12f.dp()))
        val above = lensY - radius - 12f.dp() - h
        val top = if (above >= 12f.dp()) above else lensY + radius + 12f.dp()
        fillPaint.color = Color.WHITE; canvas.drawRoundRect(RectF(left, top, left + w, top + h), 12f.dp(), 12f.dp(), fillPaint)
        textPaint.color = if (lensHovering) VIOLET else if (lensItem?.isLoading == true) MUTED else INK
        drawLines(canvas, lines, left + 12f.dp(), top + 10f.dp())
    }

    // A drop swelling out of the edge, its tip waveX inside, with the hint label beyond the tip.
    private fun drawWaterDrop(canvas: Canvas) {
        val edge = if (waveRight) width.toFloat() else 0f
        val s = if (waveRight) -1f else 1f
        val tip = edge + s * waveX.coerceIn(0f, 120f.dp())
        val path = Path().apply {
            moveTo(edge, waveY - 56f.dp())
            cubicTo(edge, waveY - 22f.dp(), tip, waveY - 26f.dp(), tip, waveY)
            cubicTo(tip, waveY + 26f.dp(), edge, waveY + 22f.dp(), edge, waveY + 56f.dp())
            close()
        }
        fillPaint.color = (waveColor and 0x00FFFFFF) or 0xCC000000.toInt(); canvas.drawPath(path, fillPaint)
        textPaint.textSize = 13f.sp()
        val w = textPaint.measureText(waveHint) + 20f.dp()
        val left = if (waveRight) tip - 10f.dp() - w else tip + 10f.dp()
        val r = RectF(left, waveY - 15f.dp(), left + w, waveY + 15f.dp())
        fillPaint.color = Color.WHITE; canvas.drawRoundRect(r, 15f.dp(), 15f.dp(), fillPaint)
        textPaint.color = waveColor; drawCentered(canvas, waveHint, r)
    }

    private fun drawToast(canvas: Canvas) {
        textPaint.textSize = 13.5f.sp()
        // Wrapped to the pill's widest text (the screen width less 24 dp), the pill growing a line at a time.
        val lines = wrap(toastText, width - 56f.dp())
        val w = lines.maxOf { textPaint.measureText(it) } + 32f.dp()
        val top = if (toastTopY > 0f) toastTopY else height * 0.16f
        val r = RectF((width - w) / 2, top, (width + w) / 2, top + 36f.dp() + (lines.size - 1) * textPaint.fontSpacing)
        fillPaint.color = toastColor; canvas.drawRoundRect(r, 18f.dp(), 18f.dp(), fillPaint)
        textPaint.color = Color.WHITE
        lines.forEachIndexed { i, line ->
            val dy = (i - (lines.size - 1) / 2f) * textPaint.fontSpacing
            drawCentered(canvas, line, RectF(r.left, r.top + dy, r.right, r.bottom + dy))
        }
    }

    private class CardSlot(val item: SnapshotTranslatedItem, val card: RectF, val blocks: List<List<String>>, val refine: RectF, val reply: RectF, val close: RectF)

    // Batch refine and close, on one row under the status bar.
    private fun headerRects(): Pair<RectF, RectF> {
        val top = 40f.dp(); val bottom = top + 36f.dp(); val right = width - 12f.dp()
        return RectF(right - 200f.dp(), top, right - 48f.dp(), bottom) to RectF(right - 40f.dp(), top, right, bottom)
    }

    // The snapshot cards in reading order, each at its bubble's height but never over the header
    // or the card above it.
    private fun snapshotSlots(): List<CardSlot> {
        textPaint.textSize = CARD_TEXT_SP.sp()
        var floor = 84f.dp()
        return snapshotItems.map { item ->
            val blocks = listOf(wrap(item.translatedText, width - 48f.dp()))
            val top = maxOf(item.bubble.bounds.top.toFloat(), floor)
            val slot = layoutCard(item, blocks, 12f.dp(), top, width - 24f.dp(), withRefine = true)
            floor = slot.card.bottom + 8f.dp()
            slot
        }
    }

    // Below its bubble, or above it when there is no room under it.
    private fun pinnedSlot(): CardSlot? {
        val item = pinnedItem ?: return null
        textPaint.textSize = CARD_TEXT_SP.sp()
        val w = (width - 24f.dp()).coerceAtMost(340f.dp()); val textW = w - 56f.dp()
        val blocks = listOfNotNull(
            wrap(item.translatedText, textW),
            item.customerIntent?.let { wrap("客户意图：$it", textW) },
            item.salesStrategy?.let { wrap("应对策略：$it", textW) }
        )
        val b = item.bubble.bounds
        val left = b.left.toFloat().coerceIn(12f.dp(), (width - 12f.dp() - w).coerceAtLeast(12f.dp()))
        val probe = layoutCard(item, blocks, left, 0f, w, withRefine = false)
        val below = b.bottom + 8f.dp()
        val top = if (below + probe.card.height() <= height - 12f.dp()) below else (b.top - 8f.dp() - probe.card.height()).coerceAtLeast(12f.dp())
        return layoutCard(item, blocks, left, top, w, withRefine = false)
    }

    // Text blocks, then an action row: refine and reply on snapshot cards; reply plus a close
    // button in the corner on the pinned card.
    private fun layoutCard(item: SnapshotTranslatedItem, blocks: List<List<String>>, left: Float, top: Float, w: Float, withRefine: Boolean): CardSlot {
        val textH = blocks.sumOf { it.size.toDouble() }.toFloat() * textPaint.fontSpacing + blocks.size * 4f.dp()
        val rowTop = top + 10f.dp() + textH + 4f.dp()
        val card = RectF(left, top, left + w, rowTop + 28f.dp() + 10f.dp())
        val reply = RectF(card.right - 96f.dp(), rowTop, card.right - 12f.dp(), rowTop + 28f.dp())
        val refine = if (withRefine) RectF(reply.left - 80f.dp(), rowTop, reply.left - 8f.dp(), rowTop + 28f.dp()) else RectF()
        val close = if (withRefine) RectF() else RectF(card.right - 36f.dp(), top + 6f.dp(), card.right - 8f.dp(), top + 34f.dp())
        return CardSlot(item, card, blocks, refine, reply, close)
    }

    private fun wrap(text: String, maxWidth: Float): List<String> {
        val lines = mutableListOf<String>()
        for (para in text.split('\n')) {
            var start = 0
            if (para.isEmpty()) { lines.add(""); continue }
            while (start < para.length) {
                val n = textPaint.breakText(para, start, para.length, true, maxWidth.coerceAtLeast(1f), null).coerceAtLeast(1)
                lines.add(para.substring(start, start + n)); start += n
            }
        }
        return lines
    }

    private fun drawLines(canvas: Canvas, lines: List<String>, x: Float, top: Float) {
        var baseline = top - textPaint.ascent()
        for (line in lines) { canvas.drawText(line, x, baseline, textPaint); baseline += textPaint.fontSpacing }
    }

    private fun drawPill(canvas: Canvas, r: RectF, label: String, color: Int) {
        fillPaint.color = color; canvas.drawRoundRect(r, r.height() / 2, r.height() / 2, fillPaint)
        textPaint.textSize = 12.5f.sp(); textPaint.color = Color.WHITE; drawCentered(canvas, label, r)
    }

    private fun drawCentered(canvas: Canvas, text: String, r: RectF) {
        val x = r.centerX() - textPaint.measureText(text) / 2
        canvas.drawText(text, x, r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
    }

    private fun Float.dp(): Float = this * density
    private fun Float.sp(): Float = this * scaledDensity

    companion object {
        private const val CARD_TEXT_SP = 14.5f
        private val INK = Color.parseColor("#1E293B")
        private val SLATE = Color.parseColor("#475569")
        private val MUTED = Color.parseColor("#94A3B8")
        private val EMERALD = Color.parseColor("#047857")
        private val VIOLET = Color.parseColor("#7C3AED")
        private val INCOMING_FILL = Color.WHITE
        private val OUTGOING_FILL = Color.parseColor("#D9FDD3")
        private val HIGHLIGHT = Color.parseColor("#2610B981")
        private val SCRIM = Color.parseColor("#8C0F172A")
    }
}
