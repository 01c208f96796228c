/*
 * Carries an optional server URL into a connect; NONE is the shared request with no URL.
 */
package works.merc.keryx.app.domain

/**
 * Typed payload a caller supplies when starting a connect.
 */
class CloudConnectRequest(
    val serverUrl: String? = null,
) {
    companion object {
        val NONE: CloudConnectRequest = CloudConnectRequest()
    }
}
