package works.merc.keryx.app.core

/**
 * A self-update failed.
 *
 * @param stage which update phase failed.
 */
class UpdateException(val stage: UpdateStage, message: String) : KeryxException(message)
