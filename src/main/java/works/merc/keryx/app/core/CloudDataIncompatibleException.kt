package works.merc.keryx.app.core

/**
 * The cloud data was written in a form this version of the app can't use.
 */
class CloudDataIncompatibleException(message: String) : KeryxException(message)
