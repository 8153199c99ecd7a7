package com.daltetix.qipao.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** MainActivity as Robolectric creates and resumes it, read and driven through its Compose semantics tree. */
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
        root(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged)
    }

    /**
     * Robolectric clears the main looper between tests, which drops the loop that Compose starts once
     * to announce state writes; the writes are announced here instead, as Compose's own test rule does.
     */
    fun idle() = repeat(5) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17))
    }

    fun texts(): List<String> = nodes(false).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun has(text: String) = text in texts()

    /** Taps the clickable element whose merged texts include [text] (the first one, in tree order). */
    fun click(text: String) {
        val node = nodes(true).firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null &&
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        } ?: throw AssertionError("nothing to tap labelled '$text' in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the [index]-th text field of the screen. */
    fun type(index: Int, value: String) {
        nodes(false).filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Waits for a reply of the stand-in server to reach the screen. */
    fun await(text: String) {
        repeat(400) {
            if (has(text)) return
            Thread.sleep(25)
        }
        fail("'$text' never shown: ${texts()}")
    }

    companion object {
        private val open = mutableListOf<ActivityController<MainActivity>>()

        /**
         * Destroys the test's activities and runs their last frame: a frame still pending when
         * Robolectric resets the looper would leave the shared Choreographer waiting for it forever.
         */
        fun closeAll() {
            open.forEach { runCatching { it.pause().stop().destroy() } }
            open.clear()
            repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17)) }
        }
    }
}
