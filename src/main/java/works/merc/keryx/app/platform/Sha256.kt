/*
 * Hashes a byte array with the JDK SHA-256 MessageDigest, returning the digest.
 */
package works.merc.keryx.app.platform

import java.security.MessageDigest

/** Platform SHA-256. */
object Sha256 {
    fun digest(input: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(input)
}
