package com.daltetix.qipao.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.lifecycleScope
import com.daltetix.qipao.network.QipaoApiClient
import com.daltetix.qipao.network.waitFor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import kotlinx.coroutines.job

/** MainActivity as Robolectric creates and resumes it, read and driven through its Compose semantics trees (its dialogs' first). */
class Screen(intent: Intent? = null) {
    // Frames run only when the test advances the clock, so endless animations cannot keep idle() busy.
    init { ShadowChoreographer.setPaused(true) }
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { open += it }
    val activity: MainActivity get() = controller.get()

    private fun root(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { root(v.getChildAt(it)) }
        else -> null
    }

    private fun nodes(merged: Boolean) = idle().let {
        (ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView } + activity.window.decorView)
            .mapNotNull { root(it) }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged) }
    }

    private fun SemanticsNode.ownTexts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)
    private fun SemanticsNode.allTexts(): List<String> = ownTexts() + children.flatMap { it.allTexts() }

    /**
     * Robolectric clears the main looper between tests, which drops the loop that Compose starts once
     * to announce state writes; the writes are announced here instead, as Compose's own test rule does.
     */
    fun idle() = repeat(5) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17))
    }

    fun texts(): List<String> = nodes(false).flatMap { it.ownTexts() }

    /** Whether a text on the screen contains [part]. */
    fun has(part: String) = texts().any { part in it }

    /** Taps the clickable element whose merged texts include [text] (the first one, in tree order). */
    fun click(text: String) {
        val node = nodes(true).firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null &&
                text in n.ownTexts()
        } ?: throw AssertionError("nothing to tap labelled '$text' in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the [index]-th text field of the screen. */
    fun type(index: Int, value: String) = type(nodes(false).filter { SemanticsActions.SetText in it.config }[index], value)

    /** Types into the text field showing [hint] (as its placeholder or its current text). */
    fun type(hint: String, value: String) = type(nodes(false).first { SemanticsActions.SetText in it.config && hint in it.allTexts() }, value)

    private fun type(field: SemanticsNode, value: String) {
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Waits for a reply of the stand-in server to reach the screen. */
    fun await(text: String) = waitFor("'$text' shown") { has(text) }

    companion object {
        private val open = mutableListOf<ActivityController<MainActivity>>()

        /**
         * Waits until the activities' own coroutines (the resume sync) have ended and no call to the
         * stand-in has run for a few steps, their replies handled on the main thread.
         */
        fun settle() {
            var quiet = 0
            waitFor("calls done") {
                val busy = QipaoApiClient.http.dispatcher.runningCallsCount() > 0 ||
                    open.any { c -> c.get().lifecycleScope.coroutineContext.job.children.any { !it.isCompleted } }
                if (busy) quiet = 0 else quiet++
                quiet > 5
            }
        }

        /**
         * Destroys the test's activities, lets their calls end and runs their last frame: a frame or a
         * reply posted to Compose's main dispatcher when Robolectric resets the looper would leave that
         * dispatcher, shared by all later tests, waiting for it forever.
         */
        fun closeAll() {
            open.forEach { runCatching { it.pause().stop().destroy() } }
            settle()
            open.clear()
            repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17)) }
        }
    }
}
