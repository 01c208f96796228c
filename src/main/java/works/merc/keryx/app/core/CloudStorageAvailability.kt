package works.merc.keryx.app.core

/**
 * The cloud storage providers whose availability flag is set.
 *
 * The result keeps the order of [CloudStorageType.entries], since it filters the
 * enum entries.
 */
fun availableCloudStorageTypes(
    dropbox: Boolean,
    googleDrive: Boolean,
    oneDrive: Boolean,
): List<CloudStorageType> {
    return CloudStorageType.entries.filter { type ->
        when (type) {
            // No else branch, so adding a CloudStorageType entry stops compiling until it is
            // mapped to a flag here.
            CloudStorageType.DROPBOX -> dropbox
            CloudStorageType.ONEDRIVE -> oneDrive
            CloudStorageType.GOOGLE_DRIVE -> googleDrive
            // A Nextcloud server is named by the user and needs no app registration.
            CloudStorageType.NEXTCLOUD -> true
        }
    }
}

/** The cloud stores this build offers, for setup and the Cloud sync tab. */
object CloudStorageAvailability {
    /** Google Drive needs Google's authorization service, which the Android Drive backend uses. */
    val googleDriveAvailable: Boolean = AndroidGoogleDriveSupport.backend != null

    val available: List<CloudStorageType> = availableCloudStorageTypes(
        dropbox = true,
        googleDrive = googleDriveAvailable,
        oneDrive = true,
    )
}
