/*
 * Serializable app-password credentials, the CloudCredentials variant chosen on decoding when the
 * appPassword key is present.
 */
package works.merc.keryx.app.data.cloud

import kotlinx.serialization.Serializable

/**
 * App-password credentials for a cloud server. [toString] masks the [appPassword].
 */
@Serializable
data class AppPasswordCredentials(
    val serverUrl: String,
    val userId: String,
    val loginName: String,
    val appPassword: String,
) : CloudCredentials {
    /**
     * Overridden so that logging these credentials never prints the password.
     */
    override fun toString() = "AppPasswordCredentials(" +
        "serverUrl=$serverUrl, userId=$userId, loginName=$loginName, appPassword=***)"
}
