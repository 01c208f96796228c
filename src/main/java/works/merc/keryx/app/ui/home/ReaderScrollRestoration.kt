/*
 * Persists the reader's scroll position across saved state and supplies the keys and timestamps
 * that go with it. The saver writes a two-item list of document key and fraction, and its restore
 * step checks that same shape. Document keys come from the HTML's hash, so identical HTML always
 * gets the same key. Timestamps are monotonic milliseconds measured from one origin.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.saveable.Saver
import kotlin.time.TimeSource
import works.merc.keryx.app.presentation.article.ReaderScrollRestoration
import works.merc.keryx.app.presentation.article.SavedReaderScroll

/**
 * Saves the reader's scroll position as a primitive list of document key and fraction,
 * restoring nothing when the saved value doesn't have that shape.
 */
internal val ReaderScrollRestorationSaver: Saver<ReaderScrollRestoration, Any> =
  Saver(
    save = { restoration ->
      restoration.saved?.let { listOf(it.documentKey, it.fraction.toDouble()) }
    },
    restore = { raw ->
      val parts = raw as? List<*>
      val documentKey = parts?.getOrNull(0) as? String
      val fraction = parts?.getOrNull(1) as? Double
      ReaderScrollRestoration(
        restored =
          if (documentKey != null && fraction != null) {
            // Both items must be present and of these exact types, so a fraction stored as any
            // other number type is dropped.
            SavedReaderScroll(documentKey = documentKey, fraction = fraction)
          } else {
            // Missing or wrongly typed parts give an empty restoration rather than an exception.
            null
          }
      )
    },
  )

/** Monotonic origin for the reader's scroll timestamps. */
private val readerClockOrigin = TimeSource.Monotonic.markNow()

/** Stable document identity derived from the HTML. */
internal fun readerDocumentKey(html: String): String = html.hashCode().toString()

/**
 * Monotonic elapsed time ignores wall-clock changes, and its values are only comparable within one
 * process run.
 */
internal fun readerScrollNowMillis(): Long = readerClockOrigin.elapsedNow().inWholeMilliseconds
