/*
 * Builds a compact outlined text input from BasicTextField plus Material3's outlined decoration,
 * so the height floor and horizontal padding come from KeryxTextFieldDefaults instead of
 * OutlinedTextField's larger defaults. One MutableInteractionSource is shared by the field, the
 * decoration box and the outline container. That sharing is what lets focus move the label and
 * recolour the outline. The field is always enabled and never transforms its visible text.
 */
package works.merc.keryx.app.ui.common

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.VisualTransformation

/**
 * A small outlined text input ([KeryxTextFieldDefaults] sizes). [label] names the field;
 * [supportingText] shows under it, in the error colour when [isError].
 */
@Composable
fun KeryxTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    singleLine: Boolean = false,
    isError: Boolean = false,
    supportingText: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // Remembered so the same source survives recomposition. If the field, the DecorationBox and
    // the Container each had their own source, the outline and label would not react to focus.
    val interactionSource = remember { MutableInteractionSource() }
    // The DecorationBox repeats value, singleLine and the visual transformation. These must match
    // what BasicTextField itself uses, or the label placement and placeholder logic disagree with
    // the shown text.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.heightIn(min = KeryxTextFieldDefaults.MinHeight),
        textStyle = LocalTextStyle.current.copy(color = MaterialTheme.colorScheme.onSurface),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
    ) { innerTextField ->
        OutlinedTextFieldDefaults.DecorationBox(
            value = value,
            innerTextField = innerTextField,
            enabled = true,
            singleLine = singleLine,
            visualTransformation = VisualTransformation.None,
            interactionSource = interactionSource,
            isError = isError,
            label = label?.let { { Text(it) } },
            supportingText = supportingText?.let { { Text(it) } },
            contentPadding = PaddingValues(horizontal = KeryxTextFieldDefaults.HorizontalPadding),
            container = { OutlinedTextFieldDefaults.Container(enabled = true, isError = isError, interactionSource = interactionSource) },
        )
    }
}
