package works.merc.keryx.app.data.cloud.nextcloud

import works.merc.keryx.app.platform.platformOsName

/**
 * The client name Keryx reports to Nextcloud, including the platform's
 * OS name.
 */
internal fun nextcloudClientName(): String = "Keryx ($platformOsName)"
