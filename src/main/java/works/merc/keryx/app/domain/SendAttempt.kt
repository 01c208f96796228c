/*
 * Records a resumable send attempt as a four-field pipe-separated string and reads it back. encode
 * writes the fields in a fixed order, with an empty third field when there is no mark. decode
 * checks the field count and each field's syntax, and requires the number to match the one parsed
 * from the file name. Any mismatch yields null instead of a partial record.
 */
package works.merc.keryx.app.domain

/**
 * A recorded send attempt, so a later run can pick it up again.
 *
 * [number] is the transport number of the file, [name] its transport file
 * name, [highWaterSeq] the local mark (null when there is none), [full] its
 * branch.
 */
data class SendAttempt(
    val number: Long,
    val name: TransportFileName,
    val highWaterSeq: Long?,
    val full: Boolean,
) {
    /** Encoding: `number|fileName|highWaterSeq|full`. */
    fun encode(): String = "$number|${name.fileName}|${highWaterSeq ?: ""}|${if (full) "1" else "0"}"

    companion object {
        /** Null for absent or malformed content - either way there's no attempt to resume. */
        fun decode(text: String?): SendAttempt? {
            if (text == null) return null
            // A file name containing '|' would add a field, which the size check below then
            // rejects.
            val parts = text.split('|')
            if (parts.size != 4) return null
            val number = parts[0].toLongOrNull() ?: return null
            val name = TransportFileName.parse(parts[1]) ?: return null
            // The number must agree with the file name it carries; otherwise
            // the record is corrupt.
            if (name.number != number) return null
            // Example: a third field of 42 gives 42 and an empty one gives null. Text like abc
            // makes the whole decode return null rather than dropping the mark.
            val highWaterSeq = if (parts[2].isEmpty()) null else parts[2].toLongOrNull() ?: return null
            // Only the exact strings 1 and 0 are accepted, matching what encode writes.
            val full = when (parts[3]) {
                "1" -> true
                "0" -> false
                else -> return null
            }
            return SendAttempt(number, name, highWaterSeq, full)
        }
    }
}
