/*
 * The name of a feed-list row, or while it is renamed inline, a one-line field holding the stored
 * name: Enter commits a valid name, Escape cancels.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import works.merc.keryx.app.presentation.home.inlineRenameValidation
import works.merc.keryx.app.ui.common.KeryxTextField

/**
 * Shows [title], passed through [name] (which may recolour it), or while [editing] a field that
 * starts from [original]. The trimmed text goes to [onCommit] when [nameError] allows it;
 * [supportingText] labels the field. With [fill] the name takes the row's free width.
 */
@Composable
internal fun RowScope.EditableRowName(
    editing: Boolean,
    title: String,
    original: String,
    onCommit: (String) -> Unit,
    onCancel: () -> Unit,
    supportingText: String? = null,
    fill: Boolean = false,
    nameError: (String) -> String? = { null },
    name: @Composable (text: @Composable () -> Unit) -> Unit = { it() },
) {
    val modifier = if (fill) Modifier.weight(1f) else Modifier
    if (!editing) {
        name { Text(title, modifier, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        return
    }
    var text by remember(original) { mutableStateOf(original) }
    val validation = inlineRenameValidation(text, allowBlank = false, blockingError = nameError)
    val requester = remember { FocusRequester() }
    KeryxTextField(
        value = text,
        onValueChange = { text = it },
        modifier = modifier
            .focusRequester(requester)
            .onPreviewKeyEvent { event ->
                (event.type == KeyEventType.KeyDown && event.key == Key.Escape).also { if (it) onCancel() }
            },
        label = supportingText,
        singleLine = true,
        isError = validation.error != null,
        supportingText = validation.error,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { if (validation.canCommit) onCommit(text.trim()) }),
    )
    LaunchedEffect(Unit) { requester.requestFocus() }
}
