package works.merc.keryx.app.platform

import works.merc.keryx.app.domain.TransportFileName

/**
 * The database the pre-delta validator checks: the local snapshot or a
 * named transport file.
 */
sealed interface ValidationTarget {
    /** The local snapshot, at [localSchemaVersion]. */
    data class PreDelta(val localSchemaVersion: Long) : ValidationTarget

    /** A named transport file. */
    data class Transport(val name: TransportFileName) : ValidationTarget
}
