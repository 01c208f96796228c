package works.merc.keryx.app.core

import works.merc.keryx.app.data.cloud.GoogleDriveBackend
import works.merc.keryx.stubs.google.StandInGoogleAuthorization

/** Google Drive on Android: the backend this build offers, or null where it has none. */
object AndroidGoogleDriveSupport {
    val backend: GoogleDriveBackend? = GoogleDriveBackend(StandInGoogleAuthorization)
}
