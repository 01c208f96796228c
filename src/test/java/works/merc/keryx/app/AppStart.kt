package works.merc.keryx.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -q test -Dtest=AppStart`), not part of the test run: starts the
 * app in its host as a launcher does (the Application, then MainActivity with MAIN/LAUNCHER),
 * prints the text on screen, takes the "local only" choice on the first start's setup screen as a
 * new user would and prints Home, and saves a screenshot of it where the machine can draw one.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        printScreen("Start")
        val localOnly = rule.onAllNodesWithText("Use locally only")
        if (localOnly.fetchSemanticsNodes().isNotEmpty()) {
            localOnly[localOnly.fetchSemanticsNodes().size - 1].performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Use locally only").fetchSemanticsNodes().isEmpty() }
            printScreen("After \"Use locally only\"")
        }
        val shot = File("target/keryx-start.png")
        runCatching {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onSuccess { println("Screenshot: ${shot.absolutePath}") }
            .onFailure { println("No screenshot on this machine: ${it.message}") }
    }

    private fun printScreen(title: String) {
        rule.waitForIdle()
        println("== $title ==")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { print(it, 0) }
    }

    private fun print(node: SemanticsNode, depth: Int) {
        val words = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        val next = if (words.isEmpty()) depth else depth + 1
        if (words.isNotEmpty()) println("  ".repeat(depth) + words.joinToString(" | "))
        node.children.forEach { print(it, next) }
    }
}
