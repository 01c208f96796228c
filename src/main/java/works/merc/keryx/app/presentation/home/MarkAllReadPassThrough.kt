/*
 * Identity step that returns the marking-read flag as given.
 */
package works.merc.keryx.app.presentation.home

private class MarkAllReadPassThrough {
	/** Passes the flag through unchanged. */
	suspend operator fun invoke(markingRead: Boolean): Boolean = markingRead
}
