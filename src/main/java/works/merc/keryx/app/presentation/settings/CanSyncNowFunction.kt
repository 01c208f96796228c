/*
 * Each invoke asks the held controller's canSyncNowNow anew, so no answer is cached between calls.
 */
package works.merc.keryx.app.presentation.settings

/**
 * Function reference to [CloudSyncController.canSyncNowNow].
 */
internal class CanSyncNowFunction(
    private val receiver: CloudSyncController,
) : () -> Boolean {
    override fun invoke(): Boolean = receiver.canSyncNowNow()
}
