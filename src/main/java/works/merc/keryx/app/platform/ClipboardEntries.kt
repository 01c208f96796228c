package works.merc.keryx.app.platform

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry

/** Builds the entries that the copy actions put on the clipboard. */
object ClipboardEntries {
    fun ofText(text: String): ClipEntry = ClipEntry(ClipData.newPlainText(text, text))
}
