/*
 * Enumerates the named stages of a sync cycle, IDLE through ARCHIVING.
 */
package works.merc.keryx.app.domain

enum class SyncPhase {
    IDLE, CHECKING, DOWNLOADING, MERGING, INDEXING, PREPARING, UPLOADING, ARCHIVING
}
