/*
 * Checks the platform helpers that hand work to other apps. BrowserOpener starts a VIEW intent for
 * a URL, and ShareSheet wraps a SEND intent with text and subject in a chooser. Robolectric's
 * application shadow records both started activities. A compose rule checks that an entry from
 * ClipboardEntries.ofText lands on the system clipboard.
 */
package works.merc.keryx.app.platform

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExternalIntentsTest {
    @get:Rule val rule = createComposeRule()

    private val application get() = RuntimeEnvironment.getApplication()

    @Test
    fun opensUrlsInTheBrowserAndSharesThroughTheChooser() {
        // Points AndroidAppContext at the Robolectric application whose shadow records the
        // activities started below.
        AndroidAppContext.application = application
        val shadow = shadowOf(application)

        BrowserOpener.open("https://example.org/a")
        // nextStartedActivity takes the oldest recorded intent off the queue, so the two reads see
        // the view intent, then the chooser.
        val view = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/a", view.dataString)

        ShareSheet.shareText("https://example.org/b", "Title", "Share via")
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the SEND intent as EXTRA_INTENT; the untyped getter used here is
        // deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://example.org/b", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun copyingPutsTheTextOnTheClipboard() {
        rule.setContent {
            val clipboard = LocalClipboard.current
            // The clip is set from inside composition, where LocalClipboard is available, and
            // waitForIdle lets the effect run before the system clipboard is read.
            LaunchedEffect(Unit) { clipboard.setClipEntry(ClipboardEntries.ofText("https://example.org/c")) }
        }
        rule.waitForIdle()
        val manager = application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://example.org/c", manager.primaryClip!!.getItemAt(0).text)
    }
}
