/*
 * Hashes a byte array with the JDK SHA-1 MessageDigest, returning the digest.
 */
package works.merc.keryx.app.platform

import java.security.MessageDigest

/** Platform SHA-1. */
object Sha1 {
    fun digest(input: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(input)
}
