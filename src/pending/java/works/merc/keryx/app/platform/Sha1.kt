/*
 * Hashes a byte array with the JDK SHA-1 MessageDigest, returning the digest.
 */
package works.merc.keryx.app.platform

import java.security.MessageDigest

/** Platform SHA-1. */
actual object Sha1 {
    actual fun digest(input: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(input)
}
