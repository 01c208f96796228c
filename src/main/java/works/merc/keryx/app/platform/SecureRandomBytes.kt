package works.merc.keryx.app.platform

import java.security.SecureRandom

private val secureRandom = SecureRandom()

/** [size] bytes from the platform's cryptographically strong generator. */
fun secureRandomBytes(size: Int): ByteArray = ByteArray(size).also(secureRandom::nextBytes)
