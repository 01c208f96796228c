/*
 * Names the self-update phase that an UpdateException carries when it fails.
 */
package works.merc.keryx.app.core

enum class UpdateStage { CHECK, DOWNLOAD, VERIFY, INSTALL }
