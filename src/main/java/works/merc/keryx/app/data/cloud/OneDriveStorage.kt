/*
 * Holds the OneDrive provider name as a constant private to this file.
 */
package works.merc.keryx.app.data.cloud

private const val PROVIDER_NAME = "OneDrive"
