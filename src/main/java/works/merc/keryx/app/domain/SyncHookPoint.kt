package works.merc.keryx.app.domain

/** The steps of a sync round at which [DeltaSync.testHook] is called, with the file it concerns. */
enum class SyncHookPoint {
    AFTER_POINTER_CREATE,
    BEFORE_SEND_UPLOAD,
    AFTER_SEND_UPLOAD,
    AFTER_SEND_COMMIT,
    BEFORE_BASE_UPLOAD,
    BEFORE_GC_DELETE,
    AFTER_LEGACY_MERGE,
    BEFORE_STUB_UPLOAD,
    AFTER_STUB_UPLOAD,
    BEFORE_LEGACY_BACKUP,
}
