/*
 * Builds and parses transport file names, checking every component in the constructor so that any
 * instance, whether built directly or through parse, formats to a name that the same pattern
 * accepts. parse matches the whole string against one pattern, then sends the captured pieces
 * through those constructor checks. prefixOf gives the prefix shared by all files of one
 * generation.
 */
package works.merc.keryx.app.domain

/**
 * A transport file name and the components it encodes.
 *
 * ```
 * ks-<generation>-<kind>-<device>-<number>-<created-at>-<hash12>.db.gz
 * ```
 *
 * All files of one generation share the `ks-<generation>-` prefix ([prefixOf]).
 */
data class TransportFileName(
    val generation: String,
    val kind: TransportFileKind,
    val device: String,
    val number: Long,
    val createdAt: Long,
    /** Lowercase twelve hex digits. */
    val hash12: String,
) {
    /** The bare file name, without any directory. */
    val fileName: String
        get() =
            "ks-$generation-${kind.token}-$device-$number-$createdAt-$hash12.db.gz"

    init {
        require(isSyncId(generation)) { "Not a generation id" }
        require(isSyncId(device)) { "Not a device id" }
        // The number must be at least 1, while the creation time may be 0; this matches the name
        // pattern, which forbids a leading zero and allows a lone 0 only for created-at.
        require(number in 1..MAX_NUMBER) { "File number out of range" }
        require(createdAt in 0..MAX_NUMBER) { "Creation time out of range" }
        require(hash12.matches(HASH12)) { "Not a 12-digit lowercase hex hash" }
    }

    override fun toString(): String = fileName

    companion object {
        /**
         * Eighteen nines is the largest value an 18-digit field can hold, so every parsed value
         * fits in a Long and every valid instance formats back within the pattern.
         */
        private const val MAX_NUMBER = 999_999_999_999_999_999L

        private const val UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"

        private val SYNC_ID = Regex("^$UUID$")

        private val HASH12 = Regex("^[0-9a-f]{12}$")

        /**
         * The groups capture generation, kind token, device, number, creation time and hash in
         * that order, and the destructuring in parse depends on that order.
         */
        private val NAME =
            Regex(
                "^ks-($UUID)-([db])-($UUID)-([1-9][0-9]{0,17})-(0|[1-9][0-9]{0,17})-([0-9a-f]{12})\\.db\\.gz$",
            )

        /** Whether [value] is a lowercase UUID as used for generation and device ids. */
        fun isSyncId(value: String): Boolean = SYNC_ID.matches(value)

        /** The prefix every transport file of [generation] carries — `ks-<generation>-`. */
        fun prefixOf(generation: String): String {
            require(isSyncId(generation)) { "Not a generation id" }
            return "ks-$generation-"
        }

        /** Parses a full transport file name, or returns `null` when it is not one. */
        fun parse(name: String): TransportFileName? {
            val match = NAME.matchEntire(name) ?: return null
            val (generation, token, device, number, createdAt, hash) = match.destructured
            return TransportFileName(
                generation = generation,
                kind = TransportFileKind.fromToken(token) ?: return null,
                device = device,
                // Bounded by the 18-digit name pattern, so these cannot overflow Long.
                number = number.toLongOrNull() ?: return null,
                createdAt = createdAt.toLongOrNull() ?: return null,
                hash12 = hash,
            )
        }
    }
}
