/*
 * Holds the same components as a transport file name except the hash, and writes them out as
 * metadata rows; mapOf keeps insertion order, which gives the rows their fixed order. fileName
 * adds a hash to produce the matching name.
 */
package works.merc.keryx.app.domain

/** The metadata of a generation's transport file, written out as [rows]. */
data class TransportMeta(
    val generation: String,
    val kind: TransportFileKind,
    val device: String,
    val number: Long,
    val createdAt: Long,
) {
    init {
        require(TransportFileName.isSyncId(generation)) { "Not a generation id" }
        require(TransportFileName.isSyncId(device)) { "Not a device id" }
        // Only lower bounds are checked here, so a number or time longer than eighteen digits is
        // accepted until fileName builds a TransportFileName, whose constructor throws
        // IllegalArgumentException.
        require(number >= 1) { "File number out of range" }
        require(createdAt >= 0) { "Negative creation time" }
    }

    /** The rows in order. All values are bare tokens. */
    val rows: Map<String, String>
        get() =
            mapOf(
                "format" to "3",
                "generation" to generation,
                "device" to device,
                "created_at" to createdAt.toString(),
                "kind" to kind.metaValue,
                "number" to number.toString(),
            )

    /** Builds the transport file name for these components and [hash12]. */
    fun fileName(hash12: String): TransportFileName =
        TransportFileName(generation, kind, device, number, createdAt, hash12)
}
