package works.merc.keryx.app.core

/**
 * Strip the control characters from untrusted [text] and truncate the result to [maxLength]
 * characters, so it can be embedded into a message safely.
 */
internal fun untrustedText(text: String, maxLength: Int): String =
    text.asSequence()
        // `Char.isISOControl()` covers the C0 controls, DEL and the C1 range (0x80-0x9F).
        .filterNot { it.isISOControl() }
        .take(maxLength)
        .joinToString("")
