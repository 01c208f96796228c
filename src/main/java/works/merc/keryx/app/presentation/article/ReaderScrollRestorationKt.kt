@file:JvmName("ReaderScrollRestorationKt")

package works.merc.keryx.app.presentation.article

/**
 * How long after a document is first readable a restored position is reapplied as the
 * document's height grows.
 */
const val READER_SCROLL_SETTLE_WINDOW_MS: Long = 3_000L

/** The fraction that may be restored and persisted, clamped to 0..1, or null when it is not
 * finite or not past the top.
 *
 * Checked for finiteness before coercing because NaN survives the coercion. */
fun restorableScrollFraction(fraction: Double): Double? =
    fraction.takeIf { it.isFinite() }?.coerceIn(0.0, 1.0)?.takeIf { it > 0.0 }
