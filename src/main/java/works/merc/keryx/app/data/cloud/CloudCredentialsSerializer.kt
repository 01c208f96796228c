/*
 * Decodes the sealed CloudCredentials type by inspecting the JSON object's keys instead of a class
 * discriminator. It then delegates to the matching generated serializer.
 */
package works.merc.keryx.app.data.cloud

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Picks the [CloudCredentials] deserializer from the JSON content: an object carrying
 * `appPassword` is [AppPasswordCredentials], anything else is [OAuthTokens].
 */
object CloudCredentialsSerializer :
    JsonContentPolymorphicSerializer<CloudCredentials>(CloudCredentials::class) {

    private const val APP_PASSWORD_KEY = "appPassword"

    /**
     * jsonObject throws if the element is not an object. Any object lacking the key, including an
     * empty one, falls through to OAuthTokens.
     */
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<CloudCredentials> =
        if (APP_PASSWORD_KEY in element.jsonObject) {
            AppPasswordCredentials.serializer()
        } else {
            OAuthTokens.serializer()
        }
}
