/*
 * Checks the generated Compose resources. It confirms that strings and plurals resolve in the
 * default and Japanese locales, and that each string or plural item points at exactly one whole
 * line of its packaged file. It also checks that every drawable KeryxIcons exposes loads with a
 * real size. The line check reaches library-internal getters through reflection.
 */
package works.merc.keryx.app.resources

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import works.merc.keryx.app.ui.common.KeryxIcons

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @get:Rule val rule = createComposeRule()


    @Test
    fun showsEnglishTexts() = showsTexts(
        "Cancel", "Last synced: today", "Welcome to Keryx", "General", "3 new articles", "1 minute ago",
    )

    @Test
    @Config(qualifiers = "ja")
    fun showsJapaneseTexts() = showsTexts("キャンセル", "最終同期: today", "Keryxへようこそ", "一般", "新着3件", "1分前")

    /**
     * Renders one Text per resource and checks that each expected string exists somewhere in the
     * tree, so the order of the expected strings does not matter.
     */
    private fun showsTexts(vararg expected: String) {
        rule.setContent {
            Column {
                Text(stringResource(Res.string.common_cancel))
                Text(stringResource(Res.string.settings_last_synced, "today"))
                Text(stringResource(Res.string.setup_title))
                Text(stringResource(Res.string.settings_tab_general))
                // The first 3 selects the plural form and the second fills the format argument.
                Text(pluralStringResource(Res.plurals.home_new_articles, 3, 3))
                Text(pluralStringResource(Res.plurals.time_minutes_ago, 1, 1))
            }
        }
        expected.forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun everySliceIsALineOfItsOwnKey() {
        // Each key becomes the prefix its line must start with; for example, key common_cancel
        // gives "string|common_cancel|".
        val resources = Res.allStringResources.mapKeys { "string|${it.key}|" } +
            Res.allPluralStringResources.mapKeys { "plurals|${it.key}|" }
        val files = mutableMapOf<String, ByteArray>()
        for ((prefix, resource) in resources) {
            // Each item gives the file path and the byte offset and size of its slice.
            val items = resource.internal("getItems") as Set<*>
            val paths = items.map { item ->
                val path = item!!.internal("getPath") as String
                val offset = (item.internal("getOffset") as Long).toInt()
                val size = (item.internal("getSize") as Long).toInt()
                // Each file is read from the classpath once and cached by path for later items.
                val bytes = files.getOrPut(path) { javaClass.classLoader!!.getResourceAsStream(path).readBytes() }
                val line = bytes.decodeToString(offset, offset + size)
                // The bytes just before and just after the slice must be newlines, so the slice is
                // exactly one whole line.
                assertEquals("$prefix in $path", '\n'.code.toByte(), bytes[offset - 1])
                assertEquals("$prefix in $path", '\n'.code.toByte(), bytes[offset + size])
                assertTrue("$prefix in $path: $line", line.startsWith(prefix) && '\n' !in line)
                // Yields the item's directory name, for example values-ja for a file under a
                // values-ja directory.
                path.substringBeforeLast('/').substringAfterLast('/')
            }
            // Each resource must have items in exactly the default and Japanese directories, with
            // none missing and no other directory.
            assertEquals(prefix, setOf("values", "values-ja"), paths.toSet())
        }
    }

    @Test
    fun everyIconLoads() {
        // Collects every public KeryxIcons method that returns DrawableResource and invokes it on
        // the object.
        val icons = KeryxIcons::class.java.methods
            .filter { it.returnType == DrawableResource::class.java }
            .map { it.invoke(KeryxIcons) as DrawableResource }
        val painters = mutableListOf<Painter>()
        rule.setContent { icons.forEach { painters += painterResource(it) } }
        rule.waitForIdle()
        assertEquals(icons.size, painters.size)
        // isNotEmpty keeps the check from passing when reflection finds no icons; a positive
        // intrinsic width shows that each drawable decoded.
        assertTrue(icons.isNotEmpty() && painters.all { it.intrinsicSize.width > 0f })
    }

    /** Reads a library-internal member by its JVM name. */
    private fun Any.internal(getter: String): Any? = javaClass.getMethod("$getter\$library_release").invoke(this)
}
