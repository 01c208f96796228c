package works.merc.keryx.app.core

/** The explanation shown for a local write that failed with [kind]. */
fun getInfoDialogText(kind: LocalWriteFailureKind): InfoDialogText = when (kind) {
    LocalWriteFailureKind.BUSY -> InfoDialogText.LOCAL_WRITE_FAILED_BUSY
    LocalWriteFailureKind.DISK_FULL -> InfoDialogText.LOCAL_WRITE_FAILED_DISK_FULL
    LocalWriteFailureKind.OTHER -> InfoDialogText.LOCAL_WRITE_FAILED_OTHER
}
