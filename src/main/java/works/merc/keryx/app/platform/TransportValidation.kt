/*
 * Models the validator's verdict as a closed set, so a when over it must handle all four outcomes.
 * Corrupt and Undetermined carry a reason string, and TooNew carries the newer version number.
 */
package works.merc.keryx.app.platform

/**
 * The pre-delta structural validation verdict for a transport:
 * - [Valid]: the transport passed validation.
 * - [TooNew]: the transport's [TooNew.version] is newer than the local version.
 * - [Corrupt]: structurally corrupt / not a keryx store.
 * - [Undetermined]: the verdict could not be made this pass; this is not a
 *   corruption verdict.
 */
sealed interface TransportValidation {
    data object Valid : TransportValidation
    data class TooNew(val version: Long) : TransportValidation
    data class Corrupt(val reason: String) : TransportValidation
    data class Undetermined(val reason: String) : TransportValidation
}
