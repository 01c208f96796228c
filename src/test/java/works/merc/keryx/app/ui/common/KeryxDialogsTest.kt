/*
 * Renders the shared confirm and tab dialogs in Compose and drives them with clicks. Callbacks are
 * recorded in a list for the confirm dialog and in a Compose state variable for the tab dialog.
 */
package works.merc.keryx.app.ui.common

import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getString
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.common_cancel

@RunWith(RobolectricTestRunner::class)
class KeryxDialogsTest {
    @get:Rule val rule = createComposeRule()


    @Test
    fun confirmDialogConfirmsAndDismisses() {
        val events = mutableListOf<String>()
        rule.setContent {
            // Each lambda records which button fired it, so the list shows both the calls and
            // their order.
            KeryxConfirmDialog("Remove feed?", "It goes for good.", "Remove", { events += "confirm" }, { events += "dismiss" })
        }
        rule.onNodeWithText("It goes for good.").assertExists()
        rule.onNodeWithText("Remove").performClick()
        // The cancel label is read from the string resource, so the lookup matches whatever locale
        // the resources resolve to.
        rule.onNodeWithText(runBlocking { getString(Res.string.common_cancel) }).performClick()
        // Exactly one confirm followed by exactly one dismiss must have been recorded.
        assertEquals(listOf("confirm", "dismiss"), events)
    }

    @Test
    fun tabDialogOpensATabFromTheListAndSwitchesTabs() {
        // Kept in Compose state so that setting it from the dialog's callback recomposes the
        // dialog with the new selection.
        var selected by mutableStateOf<String?>(null)
        val tabs = listOf(KeryxDialogTab("a", "Alpha", KeryxIcons.tune), KeryxDialogTab("b", "Beta", KeryxIcons.info))
        rule.setContent {
            // The selection starts as null, and the content lambda receives the id of the selected
            // tab.
            KeryxTabDialog({}, tabs, selected, { selected = it }, "Settings") { Text("content of $it") }
        }
        rule.onNodeWithText("Beta").performClick()
        rule.onNodeWithText("content of b").assertExists()
        rule.onNodeWithText("Alpha").performClick()
        rule.onNodeWithText("content of a").assertExists()
    }
}
