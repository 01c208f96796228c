/*
 * Maps each transport file kind to its one-letter file-name token and its metadata value;
 * fromToken returns null for any unknown token.
 */
package works.merc.keryx.app.domain

/** The kind token carried in a transport file name and the `kind` row of the transport metadata. */
enum class TransportFileKind(val token: String, val metaValue: String) {
    DELTA(token = "d", metaValue = "delta"),
    BASE(token = "b", metaValue = "base");

    companion object {
        /** Resolves the single kind token used in a transport file name. */
        fun fromToken(token: String): TransportFileKind? = entries.firstOrNull { it.token == token }
    }
}
