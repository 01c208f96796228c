/*
 * Makes the PKCE pair: the caller keeps the verifier for the token exchange and sends only its
 * challenge in the authorize URL.
 */
package works.merc.keryx.app.data.cloud

import kotlin.io.encoding.Base64
import works.merc.keryx.app.platform.Sha256
import works.merc.keryx.app.platform.secureRandomBytes

/** PKCE helper: S256 challenges using base64url-without-padding. */
object Pkce {
    private val base64UrlNoPad =
        Base64.Default.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)

    /** Generate a URL-safe random verifier of ~86 characters (64 random bytes). */
    fun generateVerifier(): String = base64UrlNoPad.encode(secureRandomBytes(64))

    fun challengeS256(verifier: String): String {
        // SHA-256 gives 32 bytes, which encode to 43 characters without padding.
        val digest = Sha256.digest(verifier.encodeToByteArray())
        return base64UrlNoPad.encode(digest)
    }
}
