/*
 * Moves focus to the given requester on every call, with no guard against repeats.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.ui.focus.FocusRequester

fun requestFocusOnce(focusRequester: FocusRequester) {
    focusRequester.requestFocus()
}
