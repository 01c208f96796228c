package works.merc.keryx.app.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.presentation.home.inlineRenameValidation
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.common_cancel
import works.merc.keryx.app.resources.common_save
import works.merc.keryx.app.ui.common.KeryxAlertDialog
import works.merc.keryx.app.ui.common.KeryxTextField

/**
 * A single-line text-entry dialog with pre-validation through [blockingError].
 *
 * The entered text is trimmed before it is handed to [onConfirm]; confirming is only
 * possible while the validation allows it. [extraContent] is shown below the text field.
 */
@Composable
fun TextPromptDialog(
    title: String,
    hint: String,
    blockingError: (String) -> String? = { null },
    extraContent: @Composable () -> Unit = {},
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Not keyed, so the field starts empty each time the dialog is shown.
    var text by remember { mutableStateOf("") }
    val requester = remember { FocusRequester() }
    // Recomputed on every recomposition, so both confirm paths hand over the current text with
    // surrounding whitespace removed.
    val trimmed = text.trim()
    // The untrimmed text goes to validation; the error and confirm state are re-derived from it on
    // each keystroke.
    val (error, confirmEnabled) = inlineRenameValidation(
        text,
        false,
        blockingError,
    )
    KeryxAlertDialog(
        onDismissRequest = onDismiss,
        confirmEnabled = confirmEnabled,
        title = title,
        confirmLabel = stringResource(Res.string.common_save),
        dismissLabel = stringResource(Res.string.common_cancel),
        text = {
            Column {
                // The keyboard Done action rechecks confirmEnabled, so Enter cannot confirm while
                // the Save button is disabled.
                KeryxTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(requester),
                    label = hint,
                    singleLine = true,
                    isError = error != null,
                    supportingText = error,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = { if (confirmEnabled) onConfirm(trimmed) },
                    ),
                )
                // Runs once when the dialog enters composition; it sits after the text field so
                // the requester is already attached when focus is requested.
                LaunchedEffect(Unit) { requester.requestFocus() }
                extraContent()
            }
        },
        onConfirm = { if (confirmEnabled) onConfirm(trimmed) },
    )
}
