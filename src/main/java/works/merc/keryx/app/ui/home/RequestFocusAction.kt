/*
 * Requests focus from a coroutine, although requestFocus itself does not suspend.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.ui.focus.FocusRequester

private class RequestFocusAction(private val focusRequester: FocusRequester) {
    suspend operator fun invoke() {
        focusRequester.requestFocus()
    }
}
