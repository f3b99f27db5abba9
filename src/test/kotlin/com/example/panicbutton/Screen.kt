package com.example.panicbutton

import android.os.Looper
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Reads and drives the Compose windows on screen, as a user would. */
object Screen {
    fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Runs the main looper on until the condition holds, for work done on other threads too. */
    fun idleUntil(condition: () -> Boolean) {
        repeat(400) {
            if (condition()) return
            idle(5)
            Thread.sleep(10)
        }
        fail("condition not met")
    }

    private fun nodes(): List<SemanticsNode> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        val roots = views.flatMap { view -> generateSequence(listOf(view)) { level -> level.filterIsInstance<android.view.ViewGroup>().flatMap { g -> (0 until g.childCount).map { g.getChildAt(it) } }.ifEmpty { null } }.flatten() }
        return roots.filterIsInstance<RootForTest>().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    private fun find(text: String) = nodes().firstOrNull { node -> node.texts().any { it == text } }
        ?: throw AssertionError("no \"$text\" on screen: ${texts()}")

    fun click(text: String) {
        find(text).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun type(label: String, value: String) {
        find(label).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
