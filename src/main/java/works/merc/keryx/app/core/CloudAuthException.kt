package works.merc.keryx.app.core

/** The cloud provider refused the stored credentials; the user has to sign in again. */
class CloudAuthException(message: String) : KeryxException(message)
