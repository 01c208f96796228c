/*
 * Formats epoch-millisecond timestamps for display as "yyyy-MM-dd HH:mm" in a time zone, and
 * joins an article's byline parts into one meta line.
 */
package works.merc.keryx.app.presentation

import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** This instant as "yyyy-MM-dd HH:mm" in [zone]. */
fun Long.formatTimestamp(zone: TimeZone = TimeZone.currentSystemDefault()): String {
    val time = Instant.fromEpochMilliseconds(this).toLocalDateTime(zone)
    fun two(value: Int) = value.toString().padStart(2, '0')
    return "${time.year}-${two(time.month.ordinal + 1)}-${two(time.day)} ${two(time.hour)}:${two(time.minute)}"
}

/** As [formatTimestamp], with an empty string for a missing time. */
@JvmName("formatOptionalTimestamp")
fun Long?.formatTimestamp(zone: TimeZone): String = this?.formatTimestamp(zone).orEmpty()

/** The reader's meta line: feed name, author and publication time, each only when known. */
fun articleMetaText(author: String?, publishedAt: Long?, feedName: String?): String =
    listOfNotNull(
        feedName?.takeIf { it.isNotBlank() },
        author?.takeIf { it.isNotBlank() },
        publishedAt?.formatTimestamp(),
    ).joinToString(" · ")
